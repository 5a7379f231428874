;; Parses a log that is already in the engine's own format: a CSV with one row per file changed in
;; a commit, its header naming the keys of the commit maps (entity,rev,date,author,loc-added,
;; loc-deleted). The line counts are read as numbers, everything else stays as written.
(ns evolutionary-metrics.parsers.identity
  (:require [semantic-csv.core :as sc]))

(defn parse-log
  [log-file _options]
  (sc/cast-with {:loc-added parse-long :loc-deleted parse-long}
                (sc/slurp-csv log-file)))
