;; Paths scoped by their repository, as in "repo/src/a.clj".
(ns evolutionary-metrics.mining.file-patterns
  (:require [clojure.string :as string]))

(defn de-scope
  "Splits a scoped path, e.g. `repo/src/a.clj`, into [\"repo\" \"src/a.clj\"]."
  [scoped-path]
  (string/split scoped-path #"/" 2))
