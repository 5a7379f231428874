;; Technical-debt friction: how much the unhealthy code gets in the way of the work on it. A file's
;; friction is its hotness (revisions relative to the most revised file) times its unhealthiness
;; ((10 - Code Health) / 9), so it lies between 0 and 1. The friction KPI is the lines-of-code
;; weighted average of the files' friction, in percent, with the hotness rounded up to
;; :td-metrics-hotspotness-steps-for-friction steps.
(ns ixravan.td.details.calculate-friction
  (:require [ixravan.code-health.queries :as q]))

(defn- file-frictions
  [->hotness {:keys [full-code-health-values hotspots]}]
  (let [revisions-by-file (into {} (map (juxt :module :revisions)) hotspots)
        most-revisions (reduce max 1 (vals revisions-by-file))]
    (for [{:keys [file-name code-health loc]} full-code-health-values
          :when (q/valid-score? code-health)]
      {:file-name file-name
       :loc loc
       :friction (* (->hotness (/ (double (get revisions-by-file file-name 0)) most-revisions))
                    (/ (- 10.0 code-health) 9.0))})))

(defn td-friction-is-hotspots*code-health
  [{:keys [td-metrics-hotspotness-steps-for-friction]}
   {:keys [hotspots] :as analysis-results}]
  (let [steps td-metrics-hotspotness-steps-for-friction
        in-steps (fn [hotness] (/ (Math/ceil (* hotness steps)) steps))
        frictions (file-frictions in-steps analysis-results)
        total-loc (reduce + (map :loc frictions))]
    (cond
      (empty? hotspots)
      {:missing-value "Friction needs hotspots from the version-control history."}

      (zero? total-loc)
      {:missing-value "Friction needs files with a Code Health score."}

      :else
      {:value (* 100.0 (/ (reduce + (map (fn [{:keys [friction loc]}] (* friction loc)) frictions))
                          total-loc))})))

(defn friction-by-file
  [analysis-results]
  (mapv #(select-keys % [:file-name :friction])
        (file-frictions identity analysis-results)))
