;; Code Health scores: which are valid, and the full-scan rows with their numbers parsed. A file
;; that had no code at a point in time has empty cells there, read as nil.
(ns ixravan.code-health.queries)

(defn valid-score?
  [score]
  (and (number? score)
       (<= 1 score 10)))

(defn- parse-columns
  [row columns parse]
  (reduce (fn [r column] (update r column parse)) row columns))

(defn full-scan->all-values-converted
  "Rows of the full-scan CSV (name,now,month,year,loc-now,loc-month,loc-year)
  with the scores as doubles and the lines of code as longs."
  [rows]
  (map (fn [row]
         (-> (select-keys row [:name :now :month :year :loc-now :loc-month :loc-year])
             (parse-columns [:now :month :year] parse-double)
             (parse-columns [:loc-now :loc-month :loc-year] parse-long)))
       rows))
