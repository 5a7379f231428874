;; Looks up a project's analyses in the database: one analysis by its id, and whether a given
;; analysis is the project's most recent one.
(ns lorvanor.features.analysis.analysis-feature
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [lorvanor.database.db :as db]))

;; Column labels come back lower-cased and hyphenated, so ANALYSIS_TIME becomes the key
;; :analysis-time.
(def ^:private identifiers
  {:identifiers #(-> % str/lower-case (str/replace "_" "-"))})

;; Ids from a route come as strings; one that is no number finds no analysis.
(defn get-analysis-by-id [db-spec project-id analysis-id]
  (first (jdbc/query db-spec ["SELECT id, project_id, analysis_time, dir FROM analyses WHERE project_id = ? AND id = ?"
                              (parse-long (str project-id)) (parse-long (str analysis-id))]
                     identifiers)))

(defn latest-analysis-in-project? [project-id analysis-id]
  ;; The latest analysis has the newest analysis_time, with the higher id winning a tie. A project
  ;; without analyses gives nil here, so the answer is false. This query uses the persistent
  ;; connection, not a passed db-spec.
  (= (parse-long (str analysis-id))
     (:id (first (jdbc/query (db/persistent-connection)
                             ["SELECT id FROM analyses WHERE project_id = ? ORDER BY analysis_time DESC, id DESC LIMIT 1"
                              (parse-long (str project-id))])))))
