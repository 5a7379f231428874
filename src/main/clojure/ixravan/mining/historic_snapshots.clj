;; Snapshots of the commit history as it looked at an earlier time: the commits of a one-year
;; window that ends a month, or a year, before the context's :age-time-now.
(ns ixravan.mining.historic-snapshots
  (:require [clj-time.core :as tc]
            [evolutionary-metrics.trends.dates :as dates]))

(defn- one-year-window-ending
  [end commits]
  (let [after (dates/date-time->string (tc/minus end (tc/years 1)))
        until (dates/date-time->string end)]
    (filter (fn [{:keys [date]}]
              (and (pos? (compare date after))
                   (<= (compare date until) 0)))
            commits)))

(defn one-year-window-from-last-month
  [{:keys [age-time-now]} commits]
  (one-year-window-ending (tc/minus age-time-now (tc/months 1)) commits))

(defn one-year-window-from-last-year
  [{:keys [age-time-now]} commits]
  (one-year-window-ending (tc/minus age-time-now (tc/years 1)) commits))
