;; Filters the system map by project-management issues: the issues CSV has an `id` column, and the
;; resolved log maps each changed file (`entity`) to the issue `id` of its commit.
(ns ixravan.features.system-map-filtering
  (:require [clojure.string :as str]
            [ixravan.features.util.csv :as csv]))

(def issues-per-automplete-request 10)

(defn autocomplete-pm-ids-by-query
  "The issue ids that contain `query`, ignoring case; every id for an empty query."
  [issues query]
  (let [q (str/lower-case (or query ""))]
    (->> issues
         (map :id)
         (filter #(str/includes? (str/lower-case %) q)))))

(defn invalid-body-json?
  "An error message unless the body is `{\"ids\": [\"id\", ...]}`."
  [{:keys [ids]}]
  (when-not (and (sequential? ids) (every? string? ids))
    "expected {\"ids\": [string]}"))

(defn files-for-ids
  "The files changed under the given issue ids, sorted."
  [pm-log-file {:keys [ids]}]
  (let [wanted (set ids)]
    (->> (when pm-log-file (csv/read-csv pm-log-file))
         (filter (comp wanted :id))
         (map :entity)
         distinct
         sort)))
