;; Computes technical-debt metrics (accumulation and friction) for the whole codebase, for each
;; team and for each architectural component, at three sample points: last year, last month and
;; now. calculate! reads the commit log, code-health statistics, full-scan CSV, team ownership and
;; architectural mapping from the analysis directory. It passes them to the side-effect free
;; calculate, then writes the KPIs as JSON and the per-file friction as CSV. Friction for each
;; sample point pairs that point's code-health snapshot with hotspots recomputed over a sliding
;; commit window ending at that time. The sample points are kept in oldest-to-now order, and
;; friction-trends-by-file reads them by position.
(ns ixravan.td.td-metrics
  (:require [clojure.data.json :as json]
            [clojure.java.io :as io]
            [ixravan.analysis.paths :as paths]
            [ixravan.code-health.queries :as q]
            [ixravan.presentation.health :as health]
            [ixravan.td.td-metrics-filtering :as td-metrics-filtering]
            [ixravan.util.file-based-filtering :as filtering]
            [evolutionary-metrics.parsers.identity :as identity-parser]
            [ixravan.analysis.closed-maat-proxy :as maat]
            [ixravan.sliding-window.hotspots :as sliding-window]
            [ixravan.mining.historic-snapshots :as snapshotter]
            [evolutionary-metrics.trends.dates :as dates]
            [ixravan.td.details.calculate-td-acc :as td-acc-details]
            [ixravan.td.details.calculate-friction :as td-friction-details]
            [semantic-csv.core :as sc]
            [clj-time.core :as tc]
            [taoensso.timbre :as log]))

;; Keeps only what the friction calculation needs from each hotspot row and drops lines of code,
;; e.g. ["a.clj" 12 300] becomes {:module "a.clj" :revisions 12}.
(defn- parsed-hotspots->friction-format
  [raw-spots]
  ; Turn each hotspot row into a map with :module and :revisions:
  (map (fn [[module revisions _loc]]
         {:module module
          :revisions revisions})
       raw-spots))

(defn- hotspots-at-point-in-time
  "Typically, we don't want to include the full history for hotspots. Instead, we use a
   sliding window (e.g. 3 months, 1 year) based on the time of the last commit.
   That way, all hotspots stay relevant to recent activity."
  [project
   {:keys [code-maat-params] :as context}
   commits-filtered-by-end-date]

  ;; With no commits the analysis is skipped and nil is returned, so the hotspots for that sample
  ;; key are nil.
  (if (seq commits-filtered-by-end-date)
    ;; The window width is derived from the context, so a context whose :age-time-now was moved
    ;; back by historic-hotspots measures the window from that earlier time.
    (let [window-width-options (sliding-window/->analysis-options project context)]
      (log/debug "Calculating hotspots with sliding window = " window-width-options
                 ", commit range: " (:date (first commits-filtered-by-end-date)) " => " (:date (last commits-filtered-by-end-date)))
      (let [revisions-result (maat/run-side-effect-free-closed-maat commits-filtered-by-end-date
                                                                    maat/hotspots-analysis-by-revisions
                                                                    ;; With merge, the window options override any key of
                                                                    ;; the same name in code-maat-params.
                                                                    (merge code-maat-params window-width-options))]
        ;; Only the :analysis-result-values rows of the closed-maat result are used.
        (parsed-hotspots->friction-format (:analysis-result-values revisions-result))))))

(defn historic-hotspots
  "To calculate friction trends, we need to know what the hotspots looked like historically."
  [project
   context
   {:keys [commits] :as _commits-with-thresholds}]

  ;; Replaces :age-time-now in the context with the first :date after sorting the snapshot's
  ;; commits by :date. For an empty snapshot, some->> yields nil. That does no harm, because
  ;; hotspots-at-point-in-time returns nil for empty commits without reading the context.
  (let [historic-age-time-reference-from (fn [old-commits] ; This is so that the sliding window starts taking historic snapshots into account
                                           ; E.g. three months of data *from that point in time*.
                                           (some->> old-commits
                                                    (sort-by :date)
                                                    first
                                                    :date
                                                    (dates/string->date)
                                                    (assoc context :age-time-now)))
        spots-from (fn [snapshotter-fn commits] ; For example, "one year window from last year" 
                     (let [commit-snapshot (snapshotter-fn context commits)]
                       (hotspots-at-point-in-time project (historic-age-time-reference-from commit-snapshot) commit-snapshot)))]

    {:now (hotspots-at-point-in-time project context commits)
     :last-month (spots-from snapshotter/one-year-window-from-last-month commits)
     :last-year  (spots-from snapshotter/one-year-window-from-last-year commits)}))

(defn- ->ch-snapshot
  "We extract different CH values depending on what trend point we want to calculate: now, month, year.
   By transforming the full CH scan results into an internal data structure, we can keep the rest of the 
   algorothms agnostic of the time span."
  [ch-key
   full-code-health-values]

  ;; Derives the lines-of-code key from the code-health key, e.g. :month gives :loc-month and :now
  ;; gives :loc-now.
  (let [loc-key (keyword (str "loc-" (name ch-key)))]
    ;; Each row becomes {:file-name :code-health :loc} for one point in time. If a row lacks either
    ;; key, the value is nil.
    (map (fn [file-with-ch]
           {:file-name   (:name file-with-ch)
            :code-health (get file-with-ch ch-key)
            :loc         (get file-with-ch loc-key)})
         full-code-health-values)))

;; Each entry ties together four values: the key into the historic hotspots and sample-dates, a
;; display name, the key passed to ->ch-snapshot, and the pre-computed weighted-average hotspot
;; code health for that point.
(defn- create-td-sample-points-from
  "We always want to show trends. In the implementation, we run the same algorithm three times with 
   different data representing the state of the codebase at that point in time."

  [{:keys [hotspots-code-health-now-weighted-average
           hotspots-code-health-month-weighted-average
           hotspots-code-health-year-weighted-average] :as _ch-trends}]
  ; The order is important as it determines the direction of the trend
  [{:sample-key :last-year
    :named-sample-point "Last Year"
    :ch-sample-key :year
    :hotspots-ch hotspots-code-health-year-weighted-average}
   {:sample-key :last-month
    :named-sample-point "Last Month"
    :ch-sample-key :month
    :hotspots-ch hotspots-code-health-month-weighted-average}
   {:sample-key :now
    :named-sample-point "Now"
    :ch-sample-key :now
    :hotspots-ch hotspots-code-health-now-weighted-average}])

(defn- friction-by-file-when-pre-req-met
  "If we have a Friction KPI, then we also want to break it down across all 
   files in the codebase. Note that we can only calculate Friction if certain 
   pre-requisites are met. Hence, if we don't have a Friction value, we shouldn't 
   attempt to calulcate the by-file metric."

  [friction-now
   analysis-results-now]

  ;; A nil or false :value means friction could not be calculated, and the function then returns
  ;; nil. In Clojure 0.0 is truthy, so a friction value of zero still produces the breakdown.
  (let [has-friction? (:value friction-now)]
    (when has-friction?
      {:friction-by-file (td-friction-details/friction-by-file analysis-results-now)})))

(defn- file-friction->historical-friction-lookup
  "We re-use the same calculation for historical friction values of individual files.
   To merge those values into the analysis results, we create a lookup from file-name -> friction."
  [friction-now
   analysis-results-now]

  ;; some->> stops at the first nil, so an unmet prerequisite yields a nil lookup. Callers then
  ;; fall back to their default via get. If a file name appears twice, into {} keeps the last
  ;; friction value.
  (some->> (friction-by-file-when-pre-req-met friction-now analysis-results-now)
           :friction-by-file
           (map (juxt :file-name :friction))
           (into {})))

;; Default historic friction for files with no value at that time. The log counts in
;; friction-trends-by-file also use it, so a real friction of exactly 0.0 is counted as missing.
(def ^:private lacks-friction-value 0.0)

(defn- friction-trends-by-file
  "If we have a Friction KPI, then we also want to break it down across all 
   files in the codebase. Note that we can only calculate Friction if certain 
   pre-requisites are met. Hence, if we don't have a Friction value, we shouldn't 
   attempt to calulcate the by-file metric."

  [friction-trend-oldest->now
   analysis-results-oldest->now]

  ;; Relies on the oldest-to-now order of create-td-sample-points-from: first is last year, second
  ;; is last month and last is now.
  (let [friction-year-ago (file-friction->historical-friction-lookup (first friction-trend-oldest->now)
                                                                     (first analysis-results-oldest->now))
        friction-month-ago (file-friction->historical-friction-lookup (second friction-trend-oldest->now)
                                                                      (second analysis-results-oldest->now))
        friction-now (friction-by-file-when-pre-req-met (last friction-trend-oldest->now)
                                                        (last analysis-results-oldest->now))
        by-file-with-trends (->> (:friction-by-file friction-now)
                                 (map (fn [f]
                                        (let [file-name (:file-name f)]
                                          (assoc f
                                                 :friction-last-month (get friction-month-ago file-name lacks-friction-value)
                                                 :friction-last-year (get friction-year-ago file-name lacks-friction-value))))))]
    ;; Returns nil when there is no current per-file friction, so the merge in
    ;; td-friction-with-trends adds no :friction-by-file key.
    (when (seq by-file-with-trends)
      ;; Counts non-default historic values; it is used only for the debug log.
      (let [count-friction-for (fn [lookup-series]
                                 (->> (vals lookup-series)
                                      (remove (partial = lacks-friction-value))
                                      (count)))]
        (log/debug "Calculated friction by file for " (count by-file-with-trends) " files. Got "
                   (count-friction-for friction-month-ago) " historical values from Last Month, and "
                   (count-friction-for friction-year-ago) " historical values from Last Year.")
        {:friction-by-file by-file-with-trends}))))

(defn- td-friction-with-trends
  "Trends are actionable and key to the IxraVan experience; a climbing Friction trend should 
   work as a call to action. We also want these trends to be present the first time a customer runs an analysis, eg. trial.
   To pull this off, we need both code health values and hotspots for each historical sample time. This means we need to 
   re-calculate the hotspots on the fly."
  [project
   context
   commits-with-thresholds
   {:keys [full-code-health-values ch-trends sample-dates] :as _analysis-results}]

  ;; Recomputes hotspots for all three sample points from the commit list, which means three
  ;; closed-maat runs per call.
  (let [spot-trends (historic-hotspots project context commits-with-thresholds)
        ->sample-point (fn [a-date a-value] (merge {:date a-date} a-value))
        sample-point-retrievers (create-td-sample-points-from ch-trends)

        retreive-analysis-results-for (fn [retriever]
                                        ;; Builds the friction input for one sample point: a
                                        ;; code-health snapshot for that time, the hotspots for
                                        ;; that time and the pre-computed hotspot code health.
                                        (let [sample-key (:sample-key retriever)
                                              ch-sample-key (:ch-sample-key retriever)]
                                          {:sample-point                      (:named-sample-point retriever)
                                           ; We only need the CH values at this point in time
                                           :full-code-health-values           (->ch-snapshot ch-sample-key full-code-health-values)
                                           ; We only need the hotspots at this point in time:
                                           :hotspots                          (get spot-trends sample-key)
                                           ; Re-use the pre-calculated code health for hotspots
                                           :hotspots-ch-at-this-point-in-time (:hotspots-ch retriever)}))

        friction-kpis (mapv (fn [retriever]
                              ;; The sample date comes from :sample-dates in the analysis results.
                              ;; Without it the :date of each KPI is nil.
                              (let [sample-key (:sample-key retriever)
                                    sample-date (get sample-dates sample-key)
                                    results-at-this-date (retreive-analysis-results-for retriever)
                                    friction-at-this-date (td-friction-details/td-friction-is-hotspots*code-health commits-with-thresholds
                                                                                                                   results-at-this-date)]
                                ;; Each KPI is the friction result with :date merged in, e.g.
                                ;; {:date <last-year date> :value ...}. The vector keeps the
                                ;; oldest-to-now order.
                                (->sample-point sample-date friction-at-this-date)))
                            sample-point-retrievers)

        analysis-results-oldest->now (map retreive-analysis-results-for sample-point-retrievers)
        by-file-if-possible (friction-trends-by-file friction-kpis analysis-results-oldest->now)]
    ;; Returns {:kpis [last-year last-month now]}, plus :friction-by-file when a current breakdown
    ;; exists.
    (merge {:kpis friction-kpis}
           by-file-if-possible)))

(defn- td-accumulation-for-teams
  [{:keys [team-file-ownership full-code-health-values]}
   sample-dates]
  ;; For each team, restricts the code-health trends to files the team owns and computes
  ;; accumulation with the same sample dates as the codebase total. Output order follows
  ;; teams-from.
  (mapv (fn [team]
          (let [belongs-to-team? (filtering/team-ownership-pred team-file-ownership team)
                team-ch-trends (td-metrics-filtering/filtered-ch-trends full-code-health-values belongs-to-team?)]
            {:team team
             :td-accumulation (td-acc-details/td-accumulation-is-based-on team-ch-trends sample-dates)}))
        (filtering/teams-from team-file-ownership)))

(defn- td-accumulation-for-components
  [{:keys [architectural-mapper full-code-health-values]}
   sample-dates]
  ;; Same as the team version, but a file is included when the architectural mapper places it in
  ;; the component.
  (mapv (fn [component]
          (let [belongs-to-component? (filtering/architectural-component-pred architectural-mapper component)
                component-ch-trends (td-metrics-filtering/filtered-ch-trends full-code-health-values belongs-to-component?)]
            {:component component
             :td-accumulation (td-acc-details/td-accumulation-is-based-on component-ch-trends sample-dates)}))
        (filtering/components-from architectural-mapper)))

(defn- td-friction-for
  "Calculate the td friction for a single team or architectural component."

  [belongs? ; fn that takes a row {:name <file-name>} for a codebase file and returns true if this file should be included in the results.
   {:keys [project context commits-with-thresholds]}
   {:keys [full-code-health-values] :as analysis-results}]

  ;; Only the code-health rows are filtered, keeping those for which belongs? returns truthy on the
  ;; row's :name. The commits are left whole, so hotspots are recomputed from the full commit list
  ;; for every team or component.
  (let [filtered-full-code-health (filter (comp belongs? :name) full-code-health-values)]
    (td-friction-with-trends project
                             context
                             commits-with-thresholds
                             (assoc analysis-results :full-code-health-values filtered-full-code-health))))

(defn td-friction-for-teams
  [project
   context
   commits-with-thresholds
   {:keys [team-file-ownership] :as analysis-results}]

  ;; Keeps only the friction KPIs; the per-file breakdown produced by td-friction-for is discarded
  ;; for teams.
  (mapv (fn [team]
          (let [belongs-to-team? (filtering/team-ownership-pred team-file-ownership team)]
            {:team team
             :td-friction (:kpis (td-friction-for belongs-to-team?
                                                  {:project project
                                                   :context context
                                                   :commits-with-thresholds commits-with-thresholds}
                                                  analysis-results))}))
        (filtering/teams-from team-file-ownership)))

(defn td-friction-for-components
  [project
   context
   commits-with-thresholds
   {:keys [architectural-mapper] :as analysis-results}]

  ;; Mirrors td-friction-for-teams, using the component predicate from the architectural mapper.
  (mapv (fn [component]
          (let [belongs-to-component? (filtering/architectural-component-pred architectural-mapper component)]
            {:component component
             :td-friction (:kpis (td-friction-for belongs-to-component?
                                                  {:project project
                                                   :context context
                                                   :commits-with-thresholds commits-with-thresholds}
                                                  analysis-results))}))
        (filtering/components-from architectural-mapper)))

(defn- merge-filtered-scores
  "We built our accumulation and friction lists separately to keep those
  functions simple. Now it's time to combine them. `entity-kw` is either
 `:team` or `:component`."

  [entity-kw
   td-accumulation
   td-friction]

  ;; zipmap keeps the last entry when an entity appears twice in the same list.
  (let [accumulation-lookup (zipmap (map entity-kw td-accumulation)
                                    td-accumulation)
        friction-lookup (zipmap (map entity-kw td-friction)
                                td-friction)
        ->td-scores (fn [entity]
                      ;; Merges friction first, so on a shared key such as :team the accumulation
                      ;; map wins. If an entity is missing from one list, get returns nil and merge
                      ;; keeps only the other map.
                      (merge (get friction-lookup entity)
                             (get accumulation-lookup entity)))]
    ;; Accumulation entities come first in their own order, followed by friction-only entities.
    ;; E.g. accumulation [{:team "A"}] and friction [{:team "A"} {:team "B"}] give two entries, A
    ;; (combined) and then B.
    (mapv ->td-scores (->> (concat (map entity-kw td-accumulation)
                                   (map entity-kw td-friction))
                           (distinct)))))

(defn calculate
  "The side-effect free encapsulation of the logic for calculate!"
  [project
   {:keys [age-time-now] :as context}
   commits-with-thresholds
   {:keys [ch-trends] :as analysis-results}]
  ;; age-time-now must be a clj-time date-time. The three sample dates are formatted as strings and
  ;; shared by accumulation and friction, under the same keys as the :sample-key values in
  ;; create-td-sample-points-from.
  (let [;; Sample dates: now, one month back and one year back from age-time-now.
        ->sample-date (fn [time-unit-fn] (dates/date-time->string (tc/minus age-time-now (time-unit-fn 1))))
        sample-dates {:now        (dates/date-time->string age-time-now)
                      :last-month (->sample-date tc/months)
                      :last-year  (->sample-date tc/years)}
        td-accumulation (td-acc-details/td-accumulation-is-based-on ch-trends sample-dates)
        td-friction (td-friction-with-trends project context commits-with-thresholds (assoc analysis-results
                                                                                            :sample-dates sample-dates))
        ;; Below: the friction calculation requires information about the current
        ;;        sample date:
        analysis-results-with-sample-dates (assoc analysis-results :sample-dates sample-dates)
        team-td-accumulation (td-accumulation-for-teams analysis-results sample-dates)
        team-td-friction (td-friction-for-teams project context commits-with-thresholds analysis-results-with-sample-dates)
        component-td-accumulation (td-accumulation-for-components analysis-results sample-dates)
        component-td-friction (td-friction-for-components project context commits-with-thresholds analysis-results-with-sample-dates)]

    {:kpis {:total {:td-accumulation td-accumulation
                    :td-friction (:kpis td-friction)}
            :teams (merge-filtered-scores :team
                                          team-td-accumulation
                                          team-td-friction)

            :components (merge-filtered-scores :component
                                               component-td-accumulation
                                               component-td-friction)}
     :friction-by-file (or (:friction-by-file td-friction) [])}))

(defn calculate!
  "Creates a JSON doc which contains the TD Extent and Friction metrics together with their
   historical trends. We use the trends to indicate things like '+5% Friction / year'.

   This analysis step relies on the full code health scan as well as the aggregated
   code health scores being completed. We use those as the basis for the TD metrics."

  [{:keys [feature-flag-td-metrics-analysis td-metrics-hotspotness-steps-for-friction] :as project}
   {:keys [analysis-path-fn] :as context}
   td-output-file]

  ;; When the feature flag is off, nothing is read or written and nil is returned.
  (when feature-flag-td-metrics-analysis
    ;; The commit log is parsed with an empty options map. The hotspotness steps for friction
    ;; default to 10 when the project does not set them.
    (let [commits (identity-parser/parse-log (analysis-path-fn paths/technical-vcs-log) {})
          commits-with-thresholds {:commits commits
                                   :td-metrics-hotspotness-steps-for-friction (or td-metrics-hotspotness-steps-for-friction 10)}
          ch-trends (health/read-code-health-statistics context)
          ch-values (q/full-scan->all-values-converted (sc/slurp-csv (analysis-path-fn paths/full-scan-code-health-csv)))
          team-file-ownership (filtering/read-team-file analysis-path-fn)
          architectural-mapper (filtering/architectural-mapper analysis-path-fn)

          result (calculate project
                            context
                            commits-with-thresholds
                            {:full-code-health-values ch-values
                             :ch-trends ch-trends
                             :team-file-ownership team-file-ownership
                             :architectural-mapper architectural-mapper})
          kpis (:kpis result)
          friction-by-file (:friction-by-file result)]

      ;; Only logged after calculate has finished, so the counts refer to the inputs actually used.
      (log/infof "Calculated TD Metrics for %s commits and %s files with code health values" (count commits) (count ch-values))
      ;; with-open closes the writer even if JSON writing throws. The JSON holds only the KPIs, and
      ;; per-file friction goes to a separate CSV.
      (with-open [out-details (io/writer (analysis-path-fn td-output-file))]
        (json/write kpis out-details))

      ;; Friction by file is written as CSV so that other analysis stages
      ;; (eg. the system map) can read it.

      (when friction-by-file
        ;; calculate returns [] rather than nil when there is no breakdown, so this branch runs and
        ;; the CSV is written in either case.
        (log/info "Friction by file present -- writing it to the analysis for inclusion in the system map")
        (sc/spit-csv (analysis-path-fn paths/td-friction-by-file-csv) friction-by-file)))))

(defn ->file-friction-from-analysis-result
  "Parses the friction-by-file values from the analysis results file.
   Typically used for the system map visualization."

  [{:keys [feature-flag-td-metrics-analysis] :as _project}
   {:keys [analysis-path-fn] :as _context}]

  ;; Returns nil when the feature flag is off; otherwise it expects the CSV written by calculate!
  ;; to be present.
  (when feature-flag-td-metrics-analysis
    (log/info "TD Metrics enabled: calculating friction by file.")
    (->> (sc/slurp-csv (analysis-path-fn paths/td-friction-by-file-csv))
         ;; CSV values are read as strings, so friction is cast to double. The other columns,
         ;; including :file-name, stay strings.
         (sc/cast-with {:friction sc/->double})
         (map (juxt :file-name :friction))
         ;; Builds a file-name to friction map; if a file name is repeated, the last row wins.
         (into {}))))
