;; Shared by the project pages: access to a project, its tabs, the form's fields and the project's
;; presentation for the configuration template. Only admins may see projects.
(ns lorvanor.views.project-helpers
  (:require [lorvanor.auth.utils :as auth-utils]
            [lorvanor.database.db :as db]
            [lorvanor.features.project.project-feature :as project-feature]
            [lorvanor.views.rendering.context-aware-view :as view]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [ring.util.response :as response]))

;; The request being handled; wrap-accessible-project binds it.
(def ^:dynamic *request* nil)

;; The admin check runs before the nil check, so a non-admin gets 403 even for a project that does
;; not exist. The project is still looked up first on every call.
(defn execute-with-accessible-project
  "Calls f with the project when the request's user may see it, else refuses."
  [project-id f]
  ;; Reads *request*, so callers must be inside wrap-accessible-project's binding; outside it
  ;; *request* is nil.
  (let [project (project-feature/get-project-by-id (db/persistent-connection) project-id)]
    (cond
      (not (auth-utils/admin? *request*)) (-> (response/response "You may not see this project.") (response/status 403))
      (nil? project) (response/not-found "No such project.")
      :else (f project))))

(defn wrap-accessible-project
  "Lets only requests for a project that the user may see reach the handler."
  [project-id handler]
  (fn [request]
    ;; The binding is thread-local and lasts only for this call. The handler gets the original
    ;; request, and the project that f receives is dropped.
    (binding [*request* request]
      (execute-with-accessible-project project-id (fn [_] (handler request))))))

(def ^:private tabs
  [["configuration" "Configuration" "/configuration"]])

;; The href joins the context path, "/projects/", the project's id and the tab path; for id 7 it
;; ends in "/projects/7/configuration".
(defn project-tabs [{:keys [id]} _request active]
  (for [[tab title path] tabs]
    {:title title :href (view/as-content-path (str "/projects/" id path)) :active (= tab active)}))

;; The empty-string id stands for "no group" in the group choices.
(def no-group {:id "" :name "No group"})

;; str first lets both numbers and strings through: 5 and "5" give 5, while "" and nil (which
;; becomes "") give nil.
(defn as-group-id [group-id]
  (parse-long (str group-id)))

;; Every group is listed whatever the user. :selected uses =, so group-id must have the same type
;; as the id column (a Long does not equal the string "5").
(defn groups-for-config-ui [{:keys [group-id]} _user]
  (for [group (jdbc/query (db/persistent-connection) ["SELECT id, name FROM project_groups ORDER BY id"])]
    (assoc group :selected (= (:id group) group-id))))

;; The user's request is not used; every developer configuration comes back, ordered by id.
(defn accessible-developer-configurations [db-spec _request]
  (jdbc/query db-spec ["SELECT id, name FROM developer_configurations ORDER BY id"]))

;; Only the strings "on" and "true" count as ticked; a missing key gives nil and so false.
(defn checkbox-ticked? [params k]
  (contains? #{"on" "true"} (get params k)))

(defn trim-filter-patterns
  "Filter patterns are separated by semicolons: \" *.md ;; test/** \" becomes \"*.md;test/**\"."
  [patterns]
  ;; str turns nil into "", which splits to [""] and is removed as blank, so nil gives "".
  (->> (str/split (str patterns) #";")
       (map str/trim)
       (remove str/blank?)
       (str/join ";")))

(defn project-repository-paths-from
  "The repositories of the form's repositories[n][repo-path] and repositories[n][branch] fields, in
  order, those without a path left out."
  [params]
  ;; The keys are keywords such as :0 and :10. name and parse-long sort them as numbers, so :10
  ;; comes after :2 rather than after :1.
  (->> (sort-by (comp parse-long name key) (:repositories params))
       ;; str makes a missing path or branch "" before trimming.
       (map (fn [[_ {:keys [repo-path branch]}]]
              {:repo-path (str/trim (str repo-path)) :branch (str/trim (str branch))}))
       ;; The blank check runs after trimming, so a path of only spaces is dropped as well.
       (remove (comp str/blank? :repo-path))))

;; Stored as 1 or 0 (or nil), shown as a ticked or unticked checkbox.
(def ^:private one-zero-flags
  [:selectdistinctcommits :auto-detect-text-files :xrayallrevisions :complete-history-for-social
   :exdevcontribenabled :lookup-copied-content :cache-vcs-data :cache-pm-data :cache-scoring-data :do_housekeeping])

;; Compared as keywords against the project's :status-badges.
(def ^:private badges ["code-health" "hotspots"])

;; Indexes from 0 by position after concatenation; each element must be a map.
(defn- indexed [xs]
  (map-indexed (fn [i x] (assoc x :index i)) xs))

(defn- options [values selected]
  (for [v values]
    {:value v :selected (= v selected)}))

;; The options' :selected is true only for the value equal to the project's stored strategy.
(defn project->presentation
  "The project as the configuration template shows it; an empty repository and filter row follow
  the stored ones."
  [{:keys [repo-paths temporal-coupling-filters code-comments-biomarker-config exclude-commits
           available-developer-configurations developer-configuration
           temporal-coupling-strategy delivery-performance-strategy] :as project}]
  ;; merge lets later maps win, so the flag booleans and the derived keys replace the raw stored
  ;; values. A nil exclude-commits joins to "".
  (merge project
         ;; A flag is true only when its value equals 1, so 0, nil or a missing key all show
         ;; unticked.
         (zipmap one-zero-flags (map #(= 1 (get project %)) one-zero-flags))
         {:repo-paths (indexed (concat repo-paths [{:repo-path "" :branch ""}]))
          :temporal-coupling-filters (indexed (concat temporal-coupling-filters [{:name "" :pattern-1 "" :pattern-2 ""}]))
          :code-comments-biomarker-config (indexed (map #(hash-map :pattern %) code-comments-biomarker-config))
          :exclude-commits (str/join ";" exclude-commits)
          :available-developer-configurations (map #(assoc % :selected (= (:id %) developer-configuration))
                                                   available-developer-configurations)
          :status-badge-options (for [badge badges]
                                  {:value badge :selected (some #{(keyword badge)} (:status-badges project))})
          :temporal-coupling-strategy-options (options ["by-commit" "by-ticket-id"] temporal-coupling-strategy)
          :delivery-performance-strategy-options (options ["" "release-tag"] delivery-performance-strategy)}))
