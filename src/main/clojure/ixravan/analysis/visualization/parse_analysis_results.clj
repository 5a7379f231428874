;; Parses the analysis result files that the visualizations show.
(ns ixravan.analysis.visualization.parse-analysis-results
  (:require [clojure.data.csv :as csv]
            [clojure.java.io :as io]))

(defn knowledge
  "The team knowledge CSV (entity,owner,ownership) as a map of file to
  {:owner \"Team\" :ownership 0.8}."
  [file]
  (with-open [r (io/reader file)]
    (into {}
          (map (fn [[entity owner ownership]]
                 [entity {:owner owner :ownership (parse-double ownership)}]))
          ;; `rest` skips the header row.
          (rest (csv/read-csv r)))))
