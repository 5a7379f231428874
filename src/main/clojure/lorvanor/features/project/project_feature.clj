;; A project's analysis configuration, stored as EDN in projects.config over the defaults, with
;; the parsing and checks of a submitted configuration.
(ns lorvanor.features.project.project-feature
  (:require [lorvanor.database.db :as db]
            [lorvanor.features.project.project-defaults :as project-defaults]
            [lorvanor.features.vcs.git :as git]
            [clojure.edn :as edn]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]))

;; The strategies that validate-temporal-coupling-strategy accepts. For a blank value,
;; parse-temporal-coupling-strategy supplies "by-commit".
(def ^:private temporal-coupling-strategies #{"by-commit" "by-ticket-id"})

(defn get-project-by-id [db-spec project-id]
  ;; Gives nil when there is no such project. Otherwise later maps win in the merge, in this order:
  ;; defaults, then the stored EDN config, then id and name. So a stored config cannot replace id
  ;; or name, and a NULL config leaves the defaults.
  (when-let [{:keys [id name config]} (first (jdbc/query db-spec ["SELECT id, name, config FROM projects WHERE id = ?"
                                                                  (parse-long (str project-id))]))]
    (merge project-defaults/default-analysis-configuration
           (some-> config edn/read-string)
           {:id id :name name})))

;; Reads the whole project to return one key. Gives nil when the project doesn't exist or has no
;; developer configuration.
(defn developer-configuration-id-for [db-spec project-id]
  (:developer-configuration (get-project-by-id db-spec project-id)))

;; Only trims the pattern. Whether a blank pattern is acceptable is decided by
;; validate-temporal-coupling-strategy.
(defn parse-ticket-id-pattern [params]
  (str/trim (get params :ticketidpattern "")))

(defn parse-temporal-coupling-strategy [params]
  (let [strategy (str/trim (get params :temporal-coupling-strategy ""))]
    (if (str/blank? strategy) "by-commit" strategy)))

(defn validate-temporal-coupling-strategy
  [{:keys [temporal-coupling-strategy ticketidpattern]}]
  ;; When no branch matches, cond gives nil, which means no errors. For example, "by-ticket-id"
  ;; with a pattern of spaces gives the second message.
  (cond
    (not (temporal-coupling-strategies temporal-coupling-strategy))
    [(str "Unknown temporal coupling strategy: " temporal-coupling-strategy)]

    (and (= "by-ticket-id" temporal-coupling-strategy) (str/blank? ticketidpattern))
    ["Temporal coupling by ticket ID needs a ticket ID pattern."]))

(defn validate-pair-programming-regex
  [project-spec]
  ;; One message per pattern that fails to compile. The result is a lazy sequence, empty when both
  ;; patterns compile.
  (for [[k label] [[:pair-programming-pattern "pair programming pattern"]
                   [:pair-programming-author-message-pattern "pair programming commit message pattern"]]
        :let [error (try (re-pattern (get project-spec k "")) nil
                         (catch java.util.regex.PatternSyntaxException e (.getDescription e)))]
        :when error]
    (str "The " label " is no valid regular expression: " error)))

;; Form checkboxes send "on" and other clients may send "true". Any other value, or a missing key,
;; counts as off.
(defn uses-fixed-repo-roots? [params]
  (contains? #{"on" "true"} (get params :fixed_repo_roots)))

(defn uses-fixed-results-roots? [params]
  (contains? #{"on" "true"} (get params :fixed_results_root)))

(defn update-possible-remote-git-repos
  "Clones each remote repository that is not yet under local-path-for-remotes. Gives [ok? error]."
  [_db-spec _project-id repo-paths local-path-for-remotes git-client]
  ;; Only URL-like paths, as git/remote? decides, are cloned. Local paths need nothing here.
  (let [remotes (filter git/remote? repo-paths)]
    (cond
      (empty? remotes) [true nil]
      (str/blank? local-path-for-remotes) [false "Remote repositories need a local path to be cloned to."]
      :else (or (some (fn [url]
                        (let [dir (git/local-path local-path-for-remotes url)]
                          ;; An existing directory is taken to be the clone, without checking its
                          ;; contents.
                          (when-not (.exists (io/file dir))
                            (.mkdirs (io/file local-path-for-remotes))
                            (let [{:keys [exit err]} (git/git git-client local-path-for-remotes "clone" url dir)]
                              (when-not (zero? exit)
                                [false (str "Could not clone " url ": " (str/trim err))])))))
                      remotes)
                [true nil]))))

(defn validation-update-errors-in
  [db-spec {:keys [repo-paths local-path-for-remotes]}]
  (let [git-client (git/specified-git-client db-spec)]
    ;; For a remote, the directory checked is its clone under local-path-for-remotes, so the clone
    ;; must already exist. Each path where `git rev-parse` exits non-zero, a missing directory
    ;; included, gives one message.
    (if (empty? repo-paths)
      ["A project needs at least one repository."]
      (for [repo-path repo-paths
            :when (not (zero? (:exit (git/git git-client (git/local-path local-path-for-remotes repo-path) "rev-parse"))))]
        (str repo-path " is no git repository.")))))

;; Deletes and then inserts inside the caller's transaction, so a failure keeps the old set. Each
;; position is the row's 0-based index, which transformations-for orders by.
(defn- replace-transformations! [tx project-id transformations]
  (jdbc/execute! tx ["DELETE FROM architectural_transformations WHERE project_id = ?" project-id])
  (doseq [[position {:keys [pattern transformation]}] (map-indexed vector transformations)]
    (jdbc/insert! tx :architectural_transformations {:project_id project-id :position position
                                                     :pattern pattern :transformation transformation})))

(defn update-project!
  "Stores the configuration and an imported architecture. Gives [success failure-reason]; a failure
  without a reason leaves the reasons to validation-update-errors-in."
  [project-id project-spec]
  ;; select-keys keeps only keys known to the defaults, so the CSV import and any other extra field
  ;; never reach the stored config. The git validation runs before the transaction and outside it.
  (let [db-spec (db/persistent-connection)
        id (parse-long (str project-id))
        config (select-keys project-spec (keys project-defaults/default-analysis-configuration))
        transformations (get-in project-spec [:csv-architectural-import :transformations])]
    (if (seq (validation-update-errors-in db-spec project-spec))
      [false nil]
      (jdbc/with-db-transaction [tx db-spec]
        ;; execute! returns update counts, and [1] means exactly one project row changed. A
        ;; project-id that is no number parses to nil, matches no row, gives [0], and so returns
        ;; the "No project" failure.
        (if (= [1] (jdbc/execute! tx ["UPDATE projects SET config = ? WHERE id = ?" (pr-str config) id]))
          ;; Without an import, the existing transformations are kept. An import of zero rows, from
          ;; an empty CSV, is still truthy and clears them.
          (do (when transformations
                (replace-transformations! tx id transformations))
              [true nil])
          [false (str "No project " project-id ".")])))))
