;; JSON files and strings for the analysis results: object keys are read as keywords.
(ns ixravan.util.json
  (:require [clojure.data.json :as json]
            [clojure.java.io :as io]))

(defn read-when-exists
  "The parsed content of `file`, or nil when there is no such file."
  [file]
  (when (.exists (io/file file))
    (with-open [r (io/reader file)]
      (json/read r :key-fn keyword))))

(defn write
  [data file]
  (with-open [w (io/writer file)]
    (json/write data w)))

(defn generate-string
  [data]
  (json/write-str data))
