;; Runs the engine's evolutionary analyses in memory, over parsed commit maps, and returns their
;; rows as :analysis-result-values. The options' :min-date (yyyy-MM-dd) limits the commits to a
;; sliding window.
(ns ixravan.analysis.closed-maat-proxy)

(defn hotspots-analysis-by-revisions
  "Rows of [module revisions loc], most revised first. The lines of code are
  those added less those deleted in the analyzed commits."
  [commits _options]
  (->> (group-by :entity commits)
       (map (fn [[module changes]]
              [module
               (count (distinct (map :rev changes)))
               (reduce + (map (fn [{:keys [loc-added loc-deleted]}] (- loc-added loc-deleted)) changes))]))
       (sort-by (fn [[module revisions]] [(- revisions) module]))))

(defn run-side-effect-free-closed-maat
  [commits analysis {:keys [min-date] :as options}]
  (let [in-window (if min-date
                    (filter (fn [{:keys [date]}] (>= (compare date min-date) 0)) commits)
                    commits)]
    {:analysis-result-values (vec (analysis in-window options))}))
