;; CSV files of the analysis results as maps keyed by the header's keywords.
(ns ixravan.features.util.csv
  (:require [semantic-csv.core :as sc]))

(defn read-csv
  "The rows of `file`, or an empty list when there is no such file."
  [file]
  (if (.exists file)
    (sc/slurp-csv file)
    []))
