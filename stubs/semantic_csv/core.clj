;; Stand-in for semantic-csv.core, which no registry here serves: CSV files as maps keyed by the
;; header's keywords, and back, on clojure.data.csv.
(ns semantic-csv.core
  (:require [clojure.data.csv :as csv]
            [clojure.java.io :as io]))

(defn slurp-csv
  [file]
  (with-open [r (io/reader file)]
    (let [[header & rows] (csv/read-csv r)
          ks (map keyword header)]
      (doall (map #(zipmap ks %) rows)))))

(defn spit-csv
  [file rows]
  (let [ks (keys (first rows))]
    (with-open [w (io/writer file)]
      (csv/write-csv w (cons (map name ks) (map #(map % ks) rows))))))

(defn cast-with
  [casts rows]
  (map (fn [row]
         (reduce-kv (fn [r k f] (if (contains? r k) (update r k f) r)) row casts))
       rows))

(defn ->double
  [x]
  (if (string? x) (Double/parseDouble x) (double x)))
