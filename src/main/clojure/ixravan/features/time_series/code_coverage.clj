;; The code-coverage summaries stored for a project, in the format that generate-time-series-json
;; writes, each with the time of its entry.
(ns ixravan.features.time-series.code-coverage
  (:require [clojure.data.json :as json]
            [clojure.java.jdbc :as jdbc]))

(defn entries-in-range-json
  "The entries between the optional start and end timestamps, both included, oldest first."
  [db-spec project-id {:keys [start-timestamp end-timestamp]}]
  (->> (jdbc/query db-spec [(str "SELECT entry_time, summary FROM code_coverage_time_series WHERE project_id = ?"
                                 " AND entry_time >= COALESCE(CAST(? AS TIMESTAMP), entry_time)"
                                 " AND entry_time <= COALESCE(CAST(? AS TIMESTAMP), entry_time) ORDER BY entry_time")
                            (parse-long (str project-id)) start-timestamp end-timestamp])
       (map (fn [{:keys [entry_time summary]}]
              (assoc (json/read-str summary :key-fn keyword) :timestamp (str (.toInstant entry_time)))))
       json/write-str))
