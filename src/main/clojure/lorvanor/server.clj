;; Starts the web application: opens the database (schema, then migrations), starts the token
;; cleanup and serves the routes with Jetty on the :http-port setting. Every request must carry
;; `Authorization: Bearer <token>`; the user and auth provider that the token gives are put on the
;; request as :identity. Only admins reach /configuration.
(ns lorvanor.server
  (:require [ixravan.features.delta.quality-gates]
            [lorvanor.auth.pat :as pat]
            [lorvanor.auth.store.caffeine :as caffeine]
            [lorvanor.auth.utils :as auth-utils]
            [lorvanor.config :refer [env]]
            [lorvanor.database.db :as db]
            [lorvanor.database.migrations.mig-de-258 :as mig-de-258]
            [lorvanor.views.analyses.code-coverage :as code-coverage]
            [lorvanor.views.analyses.system-map-filtering :as system-map-filtering]
            [lorvanor.views.configurations.settings-presets :as settings-presets]
            [lorvanor.views.project-helpers :as project]
            [lorvanor.views.projects.analysis-configuration :as analysis-configuration]
            [clojure.data.json :as json]
            [clojure.java.io :as io]
            [clojure.string :as str]
            [compojure.core :refer [context GET POST routes]]
            [compojure.route :as route]
            [ring.adapter.jetty :as jetty]
            [ring.middleware.keyword-params :refer [wrap-keyword-params]]
            [ring.middleware.multipart-params :refer [wrap-multipart-params]]
            [ring.middleware.nested-params :refer [wrap-nested-params]]
            [ring.middleware.params :refer [wrap-params]]
            [ring.middleware.session :refer [wrap-session]]
            [ring.util.response :as response]))

;; Each migration is a pair of an id and a function, handed as a whole to db/migrate!; the vector's
;; order is the order in which they are passed.
(def migrations
  [["DE-258" mig-de-258/execute]])

;; Schema first, then migrations, both on the one connection that db/persistent-connection returns.
(defn init-db! []
  (let [db-spec (db/persistent-connection)]
    (db/apply-schema! db-spec)
    (db/migrate! db-spec migrations)))

;; Writes the body to a JSON string itself. The 401 from wrap-token is built outside
;; wrap-json-response, so that wrapper never sees it.
(defn- json-response [status body]
  (-> (response/response (json/write-str body))
      (response/status status)
      (response/content-type "application/json")))

(defn wrap-token [handler]
  (fn [request]
    ;; Ring gives header names in lower case. A missing header falls back to "", so the regex finds
    ;; nothing and pat/validate gets nil. The match needs the exact prefix "Bearer " and a
    ;; non-empty rest.
    (let [token (second (re-find #"^Bearer (.+)$" (get-in request [:headers "authorization"] "")))
          identity (pat/validate token)]
      ;; A result holding :error becomes the 401 body as it is; any other result is taken as the
      ;; identity.
      (if (:error identity)
        (json-response 401 identity)
        ;; The token's use is recorded before the handler runs, so it counts even when the handler
        ;; later fails.
        (do (pat/update-used-at (get-in identity [:user :token-id]))
            (handler (assoc request :identity identity)))))))

;; Sits inside wrap-token (see app), so the request it checks already carries :identity.
(defn wrap-admin [handler]
  (fn [request]
    (if (auth-utils/admin? request)
      (handler request)
      (json-response 403 {:error "Admins only."}))))

(defn wrap-json-body [handler]
  (fn [request]
    ;; Only requests whose content type begins with application/json have their body parsed. Keys
    ;; become keywords under :body-params. The body stream is consumed, and a malformed body throws
    ;; from json/read.
    (handler (if (str/starts-with? (get-in request [:headers "content-type"] "") "application/json")
               (assoc request :body-params (json/read (io/reader (:body request)) :key-fn keyword))
               request))))

(defn wrap-json-response [handler]
  (fn [request]
    (let [response (handler request)]
      ;; Only map bodies are serialised; string bodies such as the not-found text pass through
      ;; unchanged.
      (cond-> response (map? (:body response)) (update :body json/write-str)))))

;; The last wrapper listed is the outermost, so a request passes through session, params,
;; multipart, nested and keyword params, then the JSON body, then the token check, and then the
;; JSON response wrapper before reaching the routes.
(defn app []
  (-> (routes
       ;; Everything under /configuration goes through wrap-admin, and non-admins get a 403 JSON
       ;; body.
       (context "/configuration" [] (wrap-admin settings-presets/admin-routes))
       ;; These analysis routes need only a valid token; no per-project access check is made here.
       (context "/projects/:project-id/analyses" [project-id]
         (system-map-filtering/sub-routes project-id)
         (GET "/:analysis-id/code-coverage" [analysis-id]
           (code-coverage/time-series-json-handler project-id analysis-id)))
       (context "/projects/:project-id/configuration" [project-id]
         ;; Both GET and POST on a project's configuration go through wrap-accessible-project,
         ;; which can answer 403 or 404 before the handler runs.
         (project/wrap-accessible-project
          project-id
          (routes (GET "/" request (analysis-configuration/configure-project project-id request))
                  (POST "/" request (analysis-configuration/update-project project-id request)))))
       ;; Any path that no route matches gets a plain-text 404.
       (route/not-found "Not found."))
      wrap-json-response
      wrap-token
      wrap-json-body
      wrap-keyword-params
      wrap-nested-params
      wrap-multipart-params
      wrap-params
      (wrap-session {:store (caffeine/caffeine-store 1800)})))

;; Order matters: the database is ready before token cleanup starts and before Jetty begins
;; serving. run-jetty blocks this thread by default.
(defn -main [& _]
  (init-db!)
  (pat/init-cleanup)
  (jetty/run-jetty (app) {:port (parse-long (env :http-port))}))
