;; The Code Health statistics of an analysis, as its averages file holds them.
(ns ixravan.presentation.health
  (:require [ixravan.analysis.paths :as paths]
            [ixravan.util.json :as json]))

(defn read-code-health-statistics
  "A map with :full-code-health-average-now, -last-month and -last-year and
  :hotspots-code-health-now-, -month- and -year-weighted-average; nil
  when the analysis has no statistics."
  [{:keys [analysis-path-fn]}]
  (json/read-when-exists (analysis-path-fn paths/code-health-statistics-json)))
