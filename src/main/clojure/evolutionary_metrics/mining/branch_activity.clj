;; Branch activity: how far back branches are looked at.
(ns evolutionary-metrics.mining.branch-activity)

(def default-lookback-weeks 4)
