;; Stand-in for babashka.fs, which no registry here serves: the two file operations that the code
;; calls.
(ns babashka.fs
  (:require [clojure.java.io :as io]))

(defn exists?
  [path]
  (.exists (io/file path)))

(defn delete-tree
  [path]
  (let [root (io/file path)]
    (when (.exists root)
      (doseq [f (reverse (file-seq root))]
        (io/delete-file f)))))
