;; Builds the code-coverage summary written as code-coverage-summary.json after an analysis. The
;; per-file coverage scores, the hotspot list, team ownership and architectural-component patterns
;; are each read once in `time-series-item`, then passed as predicates and maps to helpers that
;; compute the same figures for every scope: the whole project, each team and each component. Those
;; figures are an average percentage (`value`), the same average restricted to hotspots, a summary
;; of counts (`coverage-status`) and a per-category file count (`file-breakdown`). Line coverage is
;; the headline metric, and every other metric found in the scores is reported under `:sub-kpis`.
(ns ixravan.custom-metrics.code-coverage.time-series
  (:require [ixravan.util.json :as json]
            [ixravan.util.csv-conversions :as csv]
            [ixravan.util.file-based-filtering :as file-based-filtering]
            [clojure.java.io :as io]
            [ixravan.analysis.paths :as paths]
            [ixravan.analysis.visualization.default-values :as default-values]
            [ixravan.biomarkers.candidate-selection :as candidate-selection]
            [ixravan.custom-metrics.code-coverage.calculations :as calculations]
            [evolutionary-metrics.app.architectural-mapper :as arch-mapper]))

;; Returns a map from each file (the record's `:module`) to its map of per-metric scores. If the
;; reader yields nothing, the result is an empty map.
(defn read-custom-metrics-coverage-file
  [analysis-path-fn]
  (into {}
        (map (juxt :module :scores)
             (json/read-when-exists (io/file (analysis-path-fn (paths/custom-metrics-scores-json "code-coverage")))))))

;; Percentage (0–100) of covered units across the files accepted by `file-pred`, summed as a
;; [covered total] tuple before dividing.
(defn- average-coverage-by-metric
  ([metric-kw coverage-by-file]
   (average-coverage-by-metric metric-kw coverage-by-file (constantly true)))
  ([metric-kw coverage-by-file file-pred]
   (let [[covered total] (file-based-filtering/calculate-filtered-files coverage-by-file
                                                                        {:file-pred file-pred
                                                                         :prep-xfs (concat [(keep (fn [v] (get v metric-kw)))] calculations/coverage-average-score-transducers)
                                                                         :reducer calculations/tuple-sum
                                                                         :init-reduce [0 0]})]
     ;; Guards against dividing by zero: with no total units the average is 0.0. For example,
     ;; covered 30 and total 40 gives 30/40 = 0.75, reported as 75.0.
     (if (pos? total)
       (* (double (/ covered total)) 100)
       0.0))))

;; Line coverage percentage for the files in `coverage-by-file`,
;; optionally only for the files matching `filter-file-pred`.
(defn- average-line-coverage
  ([coverage-by-file]
   (average-coverage-by-metric :line-coverage coverage-by-file))
  ([coverage-by-file filter-file-pred]
   (average-coverage-by-metric :line-coverage coverage-by-file filter-file-pred)))

;; Fraction (0–1) of covered units for one file. `fnil` turns a nil total into 0, so a missing
;; total or a total of zero yields 0 instead of throwing, and a nil covered count is read as 0.
(defn- safe-percentage
  [covered total]
  (if ((fnil pos? 0) total)
    (/ (or covered 0) total)
    0))

;; Places one file in a coverage category for `metric-kw`. A file absent from `coverage-by-file`,
;; or one whose metric has no `cc-data?`, counts as `:no-data`. For example, 3/10 gives 0.3 →
;; `:low`, 6/10 gives `:mid` and 8/10 gives `:high`.
(defn- breakdown-category-from
  [metric-kw coverage-by-file file]
  (if-let [coverage-data-for-file (get coverage-by-file file)]
    (let [{:keys [covered total cc-data? valid?]} (metric-kw coverage-data-for-file)
          percentage (safe-percentage covered total)]
      (cond
        ;; No coverage data for this metric
        (not cc-data?)        :no-data
        ;; Nothing is covered
        (zero? covered)       :none
        ;; Less than 40% is covered
        (> 0.4 percentage)    :low
        ;; Between 40% and 80% covered
        (> 0.8 percentage)    :mid
        ;; 80% coverage or more
        (<= 0.8 percentage)   :high
        ;; Cannot determine score
        :else                 :unknown))
    ;; No coverage data for file
    :no-data))

;; Counts how many of `files` fall into each category of `breakdown-category-from`. `files` is
;; counted as given, so callers pass a list already narrowed to their scope.
(defn- file-breakdown-counts
  [metric-kw coverage-by-file files]
  (reduce (fn [acc file]
            (let [breakdown-category (breakdown-category-from metric-kw coverage-by-file file)]
              (update acc breakdown-category inc)))
          ;; All counters start at zero so that every category is present
          {:high 0, :mid 0, :low 0, :none 0, :no-data 0}
          files))

;; Starting accumulator for the score-summary reductions, with each of the nine counters set to
;; zero.
(def ^:private empty-score-summary
  (let [fields [:covered-loc :total-loc :total-files :out-of-date-files :files-with-data :loc-with-coverage-data :total-loc-valid-files :valid-files :invalid-files]]
    (zipmap fields (repeat 0))))

;; Summarizes the scores in `line-coverage-scores`; combine the result
;; with `score-summary-details` for a complete summary.
(defn score-summary-counts
  [line-coverage-scores]
  ;; For example, scores {covered 5, total 10, valid, with data} and {covered 0, total 4, not
  ;; valid, no data} give covered-loc 5, total-loc 14, total-files 2, files-with-data 1,
  ;; loc-with-coverage-data 10, valid-files 1 and out-of-date-files 1.
  (reduce (fn [acc {:keys [covered total valid? cc-data?] :as _score}]
            (cond-> acc
              true (update :covered-loc (partial + covered))
              true (update :total-loc (partial + total))
              true (update :total-files inc)
              cc-data? (update :files-with-data inc)
              cc-data? (update :loc-with-coverage-data (partial + total))
              valid? (update :total-loc-valid-files (partial + total))
              valid? (update :valid-files inc)
              ;; Files that aren't valid are counted as out of date
              (not valid?) (update :out-of-date-files inc)))
          empty-score-summary line-coverage-scores))

;; Reducing-function version of `score-summary-counts`, for use with transducers.
(defn- score-summary-reducer
  ;; With no input, `transduce` calls this arity and gets the zeroed summary.
  ([] ;; init arity
   empty-score-summary)
  ;; The summary needs no final step, so completion returns the accumulator unchanged.
  ([acc] ;; completion arity
   acc)
  ([acc {:keys [covered total valid? cc-data?]}] ;; reduction arity
   ;; Uses the same counting rules as `score-summary-counts`, one score map per step.
   (cond-> acc
     true (update :covered-loc (partial + covered))
     true (update :total-loc (partial + total))
     true (update :total-files inc)
     cc-data? (update :files-with-data inc)
     cc-data? (update :loc-with-coverage-data (partial + total))
     valid? (update :total-loc-valid-files (partial + total))
     valid? (update :valid-files inc)
     ;; Files that aren't valid are counted as out of date
     (not valid?) (update :out-of-date-files inc))))

;; `missing-data-for-files` is derived here: 10 files with 7 that have data gives 3.
(defn- score-summary-details
  "Takes the output from the reduction using `score-summary-reducer` and
  formats it for the time series."
  [{:keys [covered-loc total-loc loc-with-coverage-data files-with-data out-of-date-files total-files] :as _score-summary}]
  {:details {:files-in-project total-files
             :files-with-coverage-data files-with-data
             :total-loc total-loc
             :missing-data-for-files (- total-files files-with-data)
             :covered-loc covered-loc
             :loc-with-coverage-data loc-with-coverage-data
             :out-of-date-files out-of-date-files}})

;; Summary counts for one metric over the files accepted by `file-pred`. By default every file is
;; accepted. Files without that metric are left out, as in `average-coverage-by-metric`.
(defn- coverage-status
  ([metric-kw coverage-by-file]
   (coverage-status metric-kw coverage-by-file (constantly true)))
  ([metric-kw coverage-by-file file-pred]
   (let [score-summary (file-based-filtering/calculate-filtered-files coverage-by-file
                                                                      {:file-pred file-pred
                                                                       :prep-xfs [(keep metric-kw)]
                                                                       :reducer score-summary-reducer
                                                                       :init-reduce empty-score-summary})]
     (score-summary-details score-summary))))

;; Turns a CSV cell into a number. An empty cell becomes 0, "12" parses as an integer, and "1.5"
;; fails integer parsing and falls back to the double 1.5.
(defn- coerce-csv-number-to-number
  [x]
  (cond (empty? x) 0
        (number? x) x
        :else (try (Integer/parseInt x)
                   (catch NumberFormatException _nfe
                     (Double/parseDouble x)))))

(defn- coerce-hotspot-scores
  [hotspots]
  (map (fn [[f revisions code]]
         [f (coerce-csv-number-to-number revisions) (coerce-csv-number-to-number code)])
       ;; `rest` skips the CSV header row before the revision and code columns are converted.
       (rest hotspots)))

(defn- hotspots-with-scores
  "Returns the contents of augmented_hotspots.csv as a vector of
  vectors. Each subvector is a tuple: [file revisions code]."
  [analysis-path-fn]
  (coerce-hotspot-scores (csv/read-csv-from (analysis-path-fn paths/augmented-hotspots-csv))))

;; Keeps only `:total` and `:covered` of each metric's score.
(defn- simplified-score
  [scores]
  ;; Trims each metric's score to its counts for the hotspot listing, e.g. {:line-coverage {:total
  ;; 10 :covered 6}}.
  (into {}
        (map (fn [[k v]]
               [k (select-keys v [:total :covered])])
             scores)))

(defn- hotspots-with-metadata
  "Includes only the hotspots that are present in the code coverage
  data. Hotspots that are excluded from the code coverage won't show
  up here. "
  [coverage-by-file hotspot? team-by-file architectural-component-patterns]
  ;; Builds one entry for each hotspot file found in the coverage data, with its component name and
  ;; owning team. Files without a team entry are owned by "_unmodified_".
  (map (fn [[file]]
         {:file file
          :scores (simplified-score (get coverage-by-file file {}))
          :architectural-component (arch-mapper/entity->architectural-name file
                                                                           architectural-component-patterns)
          :team (:owner (get team-by-file file {:owner "_unmodified_" :ownership 1.0}))})
       ;; Iterating `coverage-by-file` instead of the hotspot list is what keeps hotspots without
       ;; coverage data out of the result.
       (filter (fn [[k _]]
                 (hotspot? k))
               coverage-by-file)))

;; For example, files with metric keys {:line-coverage :branch-coverage} and {:line-coverage
;; :statement-coverage} give #{:branch-coverage :statement-coverage}. A metric appears if any
;; single file has it.
(defn- all-non-line-metrics
  [coverage-by-file]
  ;; Every metric found in the scores, except `:line-coverage`
  (disj (reduce (fn [found-metrics scores]
                  (apply conj found-metrics (keys scores)))
                #{}
                (vals coverage-by-file))
        :line-coverage))

;; Combines two predicates with `and`
(defn- pred-comp
  [p1 p2]
  ;; Lets a scope predicate be narrowed to hotspots without building a new filter at each call
  ;; site.
  (fn [x]
    (and (p1 x)
         (p2 x))))

(defn- alternative-metrics
  "`scoped-file?` is a predicate that determines whether a file belongs
  in the current scope. The scope could be either all files, for the
  top-level metrics, or files belonging to a particular team or a
  particular architectural component."
  ([coverage-by-file hotspot? files]
   (alternative-metrics coverage-by-file hotspot? files (constantly true)))
  ;; Builds the same set of figures as the headline metric for each non-line metric, restricted to
  ;; `scoped-file?`. `:file-breakdown` uses `files` directly, so `files` must already match the
  ;; scope.
  ([coverage-by-file hotspot? files scoped-file?]
   (let [scoped-hotspot? (pred-comp hotspot? scoped-file?)]
     (mapv (fn [metric-kw]
             {:name metric-kw
              :value (average-coverage-by-metric metric-kw coverage-by-file scoped-file?)
              :hotspot-coverage-kpi (average-coverage-by-metric metric-kw coverage-by-file scoped-hotspot?)
              :coverage-status (coverage-status metric-kw coverage-by-file scoped-file?)
              :hotspot-coverage-status (coverage-status metric-kw coverage-by-file scoped-hotspot?)
              :file-breakdown (file-breakdown-counts metric-kw coverage-by-file files)})
           (all-non-line-metrics coverage-by-file)))))

(defn- time-series-team-item
  [metric-kw {:keys [coverage-by-file team-by-file files hotspot? team-name]}]
  ;; A file's owner comes from `team-by-file`. Unlisted files count as owned by "_unmodified_", so
  ;; that team gathers all files with no recorded owner. The set lookup returns the owner when it
  ;; matches and nil otherwise.
  (let [owned-by-team?         (fn [x]
                                 (let [{:keys [owner]} (get team-by-file x {:owner "_unmodified_" :ownership 1.0})]
                                   (#{team-name} owner)))
        team-files             (filter owned-by-team? files)
        hotspot-and-owned-by-team? (pred-comp hotspot? owned-by-team?)]
    {:name team-name
     :value (average-line-coverage coverage-by-file owned-by-team?)
     :hotspot-coverage-kpi (average-line-coverage coverage-by-file hotspot-and-owned-by-team?)
     :coverage-status (coverage-status metric-kw coverage-by-file owned-by-team?)
     :hotspot-coverage-status (coverage-status metric-kw coverage-by-file hotspot-and-owned-by-team?)
     :file-breakdown (file-breakdown-counts metric-kw coverage-by-file team-files)
     :sub-kpis (alternative-metrics coverage-by-file hotspot? team-files
                                    owned-by-team?)}))

;; Builds one team item per known team, with line coverage as the headline metric.
(defn- time-series-teams
  [{:keys [coverage-by-file files hotspot? team-by-file]}]
  (let [teams            (file-based-filtering/teams-from team-by-file)
        teams-with-default (if (seq teams)
                             ;; Adds the "_unmodified_" owner as an extra team only when real teams
                             ;; exist, so that files without an owner still appear in the team
                             ;; view.
                             (conj teams "_unmodified_")
                             teams)]
    (map (fn [team-name]
           (time-series-team-item :line-coverage
                                  {:coverage-by-file    coverage-by-file
                                   :team-by-file   team-by-file
                                   :files          files
                                   :team-name      team-name
                                   :hotspot?       hotspot?}))
         teams-with-default)))

;; Same figures as a team item, but files are scoped by whether they match the component's
;; patterns.
(defn- architectural-component-item
  [metric-kw component {:keys [coverage-by-file architectural-component-patterns files hotspot?]}]
  (let [belongs-to-component?           (file-based-filtering/architectural-component-pred architectural-component-patterns
                                                                                           component)
        component-files                 (filter belongs-to-component? files)
        hotspot-and-belongs-to-component? (pred-comp hotspot? belongs-to-component?)]
    {:name component
     :value (average-line-coverage coverage-by-file belongs-to-component?)
     :hotspot-coverage-kpi (average-line-coverage coverage-by-file hotspot-and-belongs-to-component?)
     :coverage-status (coverage-status metric-kw coverage-by-file belongs-to-component?)
     :hotspot-coverage-status (coverage-status metric-kw coverage-by-file hotspot-and-belongs-to-component?)
     :file-breakdown (file-breakdown-counts metric-kw coverage-by-file component-files)
     :sub-kpis (alternative-metrics coverage-by-file hotspot? component-files
                                    belongs-to-component?)}))

;; Builds one item per component, plus a "No Component" entry when components exist. With no
;; patterns the result is an empty vector.
(defn- architectural-component-items
  [{:keys [architectural-component-patterns] :as args}]
  (let [components              (file-based-filtering/components-from architectural-component-patterns)
        components-with-default (if (seq components)
                                  (concat components
                                          ["No Component"])
                                  components)]
    (mapv (fn [component]
            (architectural-component-item :line-coverage component args))
          components-with-default)))

;; Keeps only the messages of `:warn` and `:error` validation results. Other levels, such as info,
;; are dropped.
(defn- problems
  [validation-results]
  (map :message
       (filter (comp #{:warn :error} :level) validation-results)))

(defn time-series-item
  "Note that this does not include the :timestamp field. This should be
  included after the analysis is complete so that it matches the
  analysis' value.

  Sine the complete list of files is derived from the `scores.json`
  files, files excluded from the coverage metrics are also excluded
  here. "
  [analysis-path-fn validation-results]
  ;; Reads every input once and shares it: `files` comes from the coverage keys, so files excluded
  ;; from coverage are absent from all scopes, and `hotspot?` is built from the hotspot scores.
  (let [coverage-by-file            (read-custom-metrics-coverage-file analysis-path-fn)
        hotspots-scores                 (hotspots-with-scores analysis-path-fn)
        hotspot?                        (candidate-selection/hotspot-pred-from hotspots-scores)
        files                           (keys coverage-by-file)
        team-by-file                    (file-based-filtering/read-team-file analysis-path-fn)
        architectural-component-patterns (file-based-filtering/architectural-mapper analysis-path-fn)]
    {:architectural-components (architectural-component-items {:coverage-by-file    coverage-by-file
                                                               :files          files
                                                               :hotspot?       hotspot?
                                                               :architectural-component-patterns architectural-component-patterns})
     :problems (problems validation-results)
     :hotspot-coverage-kpi (average-line-coverage coverage-by-file hotspot?)
     :name "Code coverage"
     :value (average-line-coverage coverage-by-file)
     :hotspots (hotspots-with-metadata coverage-by-file hotspot? team-by-file architectural-component-patterns)
     :sub-kpis (alternative-metrics coverage-by-file hotspot? files)
     :file-breakdown (file-breakdown-counts :line-coverage coverage-by-file files)
     :teams                          (time-series-teams {:analysis-path-fn        analysis-path-fn
                                                        :coverage-by-file   coverage-by-file
                                                        :files                files
                                                        :team-by-file         team-by-file
                                                        :hotspot?             hotspot?})
     :coverage-status (coverage-status :line-coverage coverage-by-file)
     :version 0
     :hotspot-coverage-status (coverage-status :line-coverage coverage-by-file hotspot?)}))

;; Computes the summary and writes it as JSON to code-coverage-summary.json, locating the file
;; through `analysis-path-fn`.
(defn generate-time-series-json
  "To be called by the multimethod "
  [{:keys [analysis-path-fn] :as _context} _project validation-results]
  ;; The written data has no timestamp, as the `time-series-item` docstring explains.
  (let [data (time-series-item analysis-path-fn validation-results)]
    (json/write data (analysis-path-fn "code-coverage-summary.json"))))

;; Exposed for testing purposes ONLY
(def testable {:score-summary-reducer score-summary-reducer
               :empty-score-summary empty-score-summary})
