;; Computes the lines-of-code weighted average code health for now, last month and last year, over
;; the files that belongs-to? selects. filtered-ch-trends keys the code health records by :name. It
;; passes them to filtering/calculate-filtered-files with belongs-to? as the file predicate and
;; ch-trends-reducer as the reducer. It then divides each period's weighted score total by that
;; period's line total.
(ns ixravan.td.td-metrics-filtering
  (:require [ixravan.util.file-based-filtering :as filtering]
            [ixravan.code-health.queries :as q]))

(defn- ch-trends-reducer
  "Reducer for calculating the raw totals necessary for calculating the
  weighted average code health trends. Ignores invalid scores."
  ([]
   {:file-count 0
    :total-now 0
    :total-month 0
    :total-year 0
    :loc-now-total 0
    :loc-month-total 0
    :loc-year-total 0
    :files []})
  ([acc]
   acc)
  ;; Each period's score is weighted by that period's own line count. For example, now 8.0 with
  ;; loc-now 100 adds 800 to :total-now and 100 to :loc-now-total.
  ([acc {:keys [now
                month
                year
                loc-now]
         loc-last-month :loc-month
         loc-last-year :loc-year}]
   (let [multiply-if-valid (fn [score loc]
                             (if (q/valid-score? score)
                               (* score loc)
                               0))
         loc-if-valid-score (fn [score loc]
                              (if (q/valid-score? score)
                                loc
                                0))]
     (-> acc
         (update :total-now + (multiply-if-valid now loc-now))
         (update :total-month + (multiply-if-valid month loc-last-month))
         (update :total-year + (multiply-if-valid year loc-last-year))
         ;if invalid score, we don't want to count either for loc
         (update :loc-now-total + (loc-if-valid-score now loc-now))
         (update :loc-month-total + (loc-if-valid-score month loc-last-month))
         (update :loc-year-total + (loc-if-valid-score year loc-last-year))))))

(defn filtered-ch-trends
  [full-code-health-values belongs-to?]
  ;; If two records share a :name, the later one wins.
  (let [files->ch-values (into {} (map (juxt :name identity) full-code-health-values))
        avg-ch-trends (filtering/calculate-filtered-files files->ch-values
                                                         {:file-pred belongs-to?
                                                          :reducer ch-trends-reducer})
        weighted-avg-fn (fn [total-kw loc-kw]
                          (let [total-weighted (get avg-ch-trends total-kw 0)
                                total-loc (get avg-ch-trends loc-kw 0)]
                            ;; When no file has a valid score, the average is 0.0 instead of a
                            ;; division by zero.
                            (if (pos? total-loc) ;prevent creation of NaN
                              (/ total-weighted total-loc)
                              0.0)))]
    {:full-code-health-average-now (weighted-avg-fn :total-now :loc-now-total)
     :full-code-health-average-last-month (weighted-avg-fn :total-month :loc-month-total)
     :full-code-health-average-last-year (weighted-avg-fn :total-year :loc-year-total)}))
