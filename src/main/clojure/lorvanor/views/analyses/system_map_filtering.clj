;; Serves per-analysis HTTP endpoints that filter the system map by project-management issues. Both
;; routes load the analysis for the given project and analysis ids and read a file from its result
;; directory. Autocomplete matches a query against the issues CSV, and the files route maps posted
;; issue ids to files through the resolved log. Invalid bodies get 400, and a missing analysis gets
;; 404.
(ns lorvanor.views.analyses.system-map-filtering
  (:require [compojure.core :refer [routes GET POST context]]
            [lorvanor.config :as config]
            [lorvanor.database.db :as db]
            [ixravan.analysis.paths :as paths]
            [lorvanor.features.analysis.analysis-feature :as analysis-feature]
            [clojure.java.io :as io]
            [ixravan.features.util.csv :as csv]
            [ixravan.util.json :as json]
            [ixravan.features.system-map-filtering :as filtering]
            [ring.util.response :as response]))

(defn ^:private pm-issue-autocomplete [project-id analysis-id query]
  ;; some-> stops at a missing analysis or :dir and leaves all-issues nil, so the response then has
  ;; an empty issue list and a count of 0.
  (let [all-issues (some-> (analysis-feature/get-analysis-by-id (db/persistent-connection) project-id analysis-id)
                           :dir
                           (io/file paths/pm-issues-csv)
                           csv/read-csv
                           (filtering/autocomplete-pm-ids-by-query query))]
    ;; Only the first issues-per-automplete-request matches are returned, but :count reports every
    ;; match, so the caller can tell the list was cut short.
    (-> {:issues (take filtering/issues-per-automplete-request all-issues)
         :count (count all-issues)}
        response/response
        (response/content-type "application/json"))))

(defn ^:private get-pm-log-file
  [analysis]
  ;; Returns nil when the analysis has no :dir.
  (some-> analysis
          :dir
          (io/file paths/pm-resolved-log)))

(defn ^:private error-response [status message]
  (-> (response/response {:error message})
      (response/content-type "application/json")
      (response/status status)))

(defn ^:private json-response [body]
  (-> body
      response/response
      (response/content-type "application/json")))

(defn ^:private pm-issue->files-handler
  [project-id analysis-id body-params]
  ;; A truthy result is the error message itself, and nil means the body is valid. Validation runs
  ;; before any database lookup.
  (let [validation-error-message (filtering/invalid-body-json? body-params)]
    (cond
      validation-error-message (error-response 400 (str "Invalid data: " validation-error-message))
      :else (let [analysis (analysis-feature/get-analysis-by-id (db/persistent-connection) project-id analysis-id)]
              (if-not analysis
                (error-response 404 "Project or analysis not found")
                (-> (get-pm-log-file analysis)
                    (filtering/files-for-ids body-params)
                    json/generate-string
                    json-response))))))

(defn sub-routes [project-id]
  (context "/:analysis-id" [analysis-id]
           (routes (GET "/pm-autocomplete" [query]
                        (pm-issue-autocomplete project-id analysis-id query))
                   (POST "/pm-files" {:keys [body-params]}
                         (pm-issue->files-handler project-id analysis-id body-params)))))
