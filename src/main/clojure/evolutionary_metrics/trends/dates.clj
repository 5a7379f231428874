;; Commit dates as the engine writes them (yyyy-MM-dd), to and from clj-time date-times.
(ns evolutionary-metrics.trends.dates
  (:require [clj-time.format :as tf]))

(def ^:private date-format (tf/formatter "yyyy-MM-dd"))

(defn string->date
  [s]
  (tf/parse date-format s))

(defn date-time->string
  [date-time]
  (tf/unparse date-format date-time))
