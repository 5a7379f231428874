;; Turns the project's Code Health averages for last year, last month and now into technical-debt
;; accumulation points, each tagged with its sample date, or a missing-value message when the score
;; is not valid.
(ns ixravan.td.details.calculate-td-acc
  (:require [ixravan.code-health.queries :as q]))

(defn td-accumulation-is-based-on [ch-trends sample-dates]
  (let [ch->td-accumulation (fn [ch-value sample-date]
                              (merge
                               {:date sample-date}
                               (if (q/valid-score? ch-value)
                                 {:value (* 10. (- 10. ch-value))}
                                 {:missing-value "The project must have an average Code Health score."})))]
    [(ch->td-accumulation (:full-code-health-average-last-year ch-trends) (:last-year sample-dates))
     (ch->td-accumulation (:full-code-health-average-last-month ch-trends) (:last-month sample-dates))
     (ch->td-accumulation (:full-code-health-average-now ch-trends) (:now sample-dates))]))
