;; Project-management data: issues from a PM system that the analyses join to commits.
(ns lorvanor.features.pm-data.core
  (:require [clojure.java.jdbc :as jdbc]))

(defn pm-data-enabled? [db-spec project-id]
  (boolean (seq (jdbc/query db-spec ["SELECT type FROM pm_data_providers WHERE project_id = ?"
                                     (parse-long (str project-id))]))))
