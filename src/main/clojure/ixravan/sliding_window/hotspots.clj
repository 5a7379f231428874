;; The sliding window over which hotspots are calculated: the project's
;; :hotspots-sliding-window-months, counted back from the context's :age-time-now.
(ns ixravan.sliding-window.hotspots
  (:require [clj-time.core :as tc]
            [evolutionary-metrics.trends.dates :as dates]))

(defn ->analysis-options
  "Options for the analysis, e.g. {:min-date \"2023-06-01\"}; none when the
  project sets no window."
  [{:keys [hotspots-sliding-window-months]} {:keys [age-time-now]}]
  (when hotspots-sliding-window-months
    {:min-date (dates/date-time->string (tc/minus age-time-now (tc/months hotspots-sliding-window-months)))}))
