;; Reads a CSV file into memory as rows of strings, the header row first.
(ns ixravan.util.csv-conversions
  (:require [clojure.data.csv :as csv]
            [clojure.java.io :as io]))

(defn read-csv-from
  [file]
  (with-open [r (io/reader file)]
    (mapv vec (csv/read-csv r))))
