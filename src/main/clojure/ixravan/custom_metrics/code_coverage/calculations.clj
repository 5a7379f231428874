;; Computes average code coverage over metric scores: entries missing covered or total are dropped,
;; the rest are summed element-wise into [covered total], and the ratio of the sums is returned.
(ns ixravan.custom-metrics.code-coverage.calculations)

(defn- safe-metric-scores?
  [{:keys [covered total]}]
  (and covered total))

;; Reducing function that sums [covered total] tuples element-wise.
(defn tuple-sum
  ([] [0 0])
  ;; Completion arity that transduce calls on the final accumulator, returning it unchanged.
  ([[c d]] [c d])
  ([[a b] [c d]]
   [(+ a c) (+ b d)]))

(def ^{:doc "Transducer that removes any nil values and then transforms the scores
  into two-item tuples containing [covered total]. These can then be
  reduced to produce an average.
  This is extracted out here to allow reuse."}
  coverage-average-score-transducers
  [(filter safe-metric-scores?)
   (map (juxt :covered :total))])

(defn coverage-average-score
  "Note: can return nil."
  [metric-scores]
  ;; For example, {:covered 3 :total 4} and {:covered 1 :total 4} sum to [4 8], giving the Clojure
  ;; ratio 1/2.
  (let [[covered total] (transduce (apply comp coverage-average-score-transducers) tuple-sum
                                   [0 0]
                                   metric-scores)]
    ;; Yields nil when there are no usable entries or all totals are zero, which avoids dividing by
    ;; zero.
    (when (pos? total)
      (/ covered total))))
