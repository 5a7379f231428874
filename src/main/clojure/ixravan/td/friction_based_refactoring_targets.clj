;; Turns a map of file to friction value into refactoring targets. Files are tagged with a friction
;; category and low-friction files are dropped. The rest are sorted by descending friction, so that
;; each category forms one contiguous run. The top run drives the system-wide primary and secondary
;; targets, while the same sorted list, filtered per architectural component, yields up to ten
;; local targets each. The results are flattened into a file-to-target-type lookup, which can be
;; written to and read back from a CSV in the analysis results; both the write and the read are
;; guarded by the TD metrics feature flag.
(ns ixravan.td.friction-based-refactoring-targets
  "A large system has two key challenges when it comes to TD management:
   
   1. Priorities: given lots of friction, where do I start?
   2. Scale: given lots of teams and sub-systems, where are the 
      refactoring targets for my team?
   
   This module aims to solve both of these problems:
   
   1. The priorities are solved by picking out the highest level of friction in 
      the codebase. This gives the global, top-level priorities.
   2. Local refactoring targets are identified by picking out the top-friction files 
      inside each architectural component."
  (:require [ixravan.td.td-metrics :as td]
            [ixravan.util.file-based-filtering :as filtering]
            [clojure.set :as s]
            [semantic-csv.core :as sc]
            [ixravan.analysis.paths :as paths]
            [taoensso.timbre :as log]))

;;;; Friction Category Values
(def ^:private critical-friction "critical")
(def ^:private very-high-friction "very high")
(def ^:private high-friction "high")
(def ^:private moderate-friction "moderate")
(def ^:private low-friction "low")

;; Constants for the friction classification
(def critical-friction-level 0.7)
(def very-high-friction-level 0.3)
(def high-friction-level 0.15)
(def moderate-friction-level 0.05)

;; Thresholds are inclusive lower bounds checked from the top down, so 0.7 is critical and 0.2
;; falls through to high; anything below 0.05, zero included, is low.
(defn- friction->category [friction]
  (cond
    (>= friction critical-friction-level) critical-friction
    (>= friction very-high-friction-level) very-high-friction
    (>= friction high-friction-level) high-friction
    (>= friction moderate-friction-level) moderate-friction

    ;; We distinguish between files that are worth refactoring and those 
    ;; that shouldn't be candidates.
    :else low-friction))

(defn- categorize [{:keys [friction] :as a-file}]
  (assoc a-file :friction-category (friction->category friction)))

(defn- categorize-based-on-value [files-with-friction]
  (map categorize files-with-friction))

(defn- low-friction? [{:keys [friction-category]}]
  (= friction-category low-friction))

;; Files below 0.05 friction are removed here, so they never become primary, secondary or local
;; targets.
(defn- keep-friction-worth-refactoring [categorized-friction]
  (remove low-friction? categorized-friction))

;; Relies on input sorted by descending friction: split-with takes only the leading run sharing the
;; first file's category and returns it with everything after it. On an empty seq the when-let
;; yields nil, so callers destructure nil for both keys.
(defn- most-severe-category [remaining-categorized-friction]
  (when-let [current-group (:friction-category (first remaining-categorized-friction))]
    (let [[this-group remaining] (split-with #(= (:friction-category %) current-group)
                                             remaining-categorized-friction)]
      {:most-severe this-group
       :remaining remaining})))

;; Within a category we can have varying friction. Limit to an actionable amount of 
;; refactoring targets that are all worth addressing.
(def ideal-refactoring-targets 15)
(def ^:private ideal-tolerance 3)

;; Limit the number of refactoring targets in each architectural component 
;; to keep it actionable.
(def max-refactoring-targets-per-component 10)

;; More than 18 candidates (15 plus a tolerance of 3) is too many; together with too-few-targets?
;; this leaves 12 to 18 as the band where the top category is used unchanged.
(defn- too-many-targets? [candidates]
  (let [n-candidates (count candidates)]
    (> n-candidates (+ ideal-refactoring-targets ideal-tolerance))))

;; Below 12 (15 minus 3) is too few; an empty or nil group counts as zero and lands here.
(defn- too-few-targets? [candidates]
  (let [n-candidates (count candidates)]
    ;; A word on asymmetry: we prefer to put a file in the primary category as that 
    ;; gives it more visibility. If that's not enough targets, then we proceed down 
    ;; the friction ladder and pick secondaries until we reach our target.
    (< n-candidates (- ideal-refactoring-targets ideal-tolerance))))

(defn- split-recommendations-for
  "We got too many files at the same friciton level. Limit the amount of info 
   to keep it actionable."
  [most-severe]
  ;; Both halves come from the same category: with 40 files at one level, files 1-15 become
  ;; primaries, 16-30 secondaries and the last 10 are dropped.
  (let [[primary secondary] (split-at ideal-refactoring-targets most-severe)]
    {:primary-targets primary
     :secondary-targets (take ideal-refactoring-targets secondary)}))

(defn- recommend-all
  "We got lucky: just adapt to the output format."
  [targets]
  {:primary-targets targets
   :secondary-targets []})

;; Greedy walk from the highest friction downward: a candidate is accepted while it is no more than
;; 0.06 below the previously accepted one, and reduced stops at the first larger drop. For 0.28,
;; 0.25, 0.17 the third fails because 0.17 < 0.25 - 0.06 = 0.19, giving the first two. The first
;; candidate is always accepted since it is compared with itself.
(defn- top-greedy-gap-cluster-in [candidates]
  (let [max-gap 0.06
        highest (:friction (first candidates))]
    ;; some->> turns a nil candidate list into nil instead of reducing; an empty list gives an
    ;; empty picks vector.
    (some->> candidates
             (reduce (fn [{:keys [picks previous-friction] :as acc}
                          {:keys [friction] :as candidate}]
                       (if (< friction (- previous-friction max-gap))
                         (reduced acc)
                         {:picks (into picks [candidate])
                          :previous-friction friction}))
                     {:picks []
                      :previous-friction highest})
             :picks)))

(defn- limit-secondaries
  "Here we already picked out the top cluster of friction, but ensure 
   we don't over-deliver in case of many similar files."
  [candidates]
  (take ideal-refactoring-targets candidates))

;; Primaries stay as the whole top category; secondaries start at the next file below it and follow
;; the gap cluster, which may span several lower categories, capped at 15.
(defn- pick-secondaries-from [remaining & {:keys [primaries-to-keep]}]
  (let [{:keys [most-severe]} (most-severe-category remaining)]
    {:primary-targets primaries-to-keep

     ;; Only use the next K below the current level to ensure focus with the most severe
     ;; classification and to avoid over-delivering low-prio refactoring targets.
     :secondary-targets (limit-secondaries 
                         (top-greedy-gap-cluster-in remaining))}))

(defn- targets-in-group
  "We identify targets based on two criteria:
   
   1. Most severe category first. Friction already implies the severeness. We have a sorted list where 
      each file is classified. Pick the targets from the top category, e.g. High is more important than Moderate.
   
   2. Limit to an actionable amount. A category can, potentially, contain an infinite amount of files. 
      Cut off the search in case of many files within the same category by using a combination of 
       Greedy Gap-Based Clustering + a hard limit on the maximum number of targets.
   
   A gentle reminder: it's not useful to deliver a list with 50 targets. If you want many refactoring 
   opportunities, then the raw friction already offers that."
  [remaining-categorized-friction]
  ;; The branches cover every count: more than 18, fewer than 12, or 12 to 18. Empty input takes
  ;; the few-targets branch with remaining also nil, so both target lists come out empty.
  (let [{:keys [most-severe remaining]} (most-severe-category remaining-categorized-friction)]
    (cond
      ;; Severe friction is well and good, but can't be used to drive prioritized
      ;; efforts if we have too many targets. That leaves room for a secondary 
      ;; category of lower-prio targets.
      (too-many-targets? most-severe)
      ;; The discarded #_ keyword is read by clj-kondo as a suppression for the following form.
      (do #_:clj-kondo/ignore 
          (log/debugf "Too many refactoring targets (%s): split into primary and secondary categories"
                      (count most-severe))
          (split-recommendations-for most-severe))

      ;; Few primary refactoring targets: we can find more.
      (too-few-targets? most-severe)
      (do #_:clj-kondo/ignore 
          (log/debugf "Few primary refactoring targets (%s): we can find more to ensure a healty dose of improvements"
                      (count most-severe))
          (pick-secondaries-from remaining
                                 :primaries-to-keep most-severe))

      ;; Friction gave us a perfect fit for refactoring targets - there's 
      ;; no need to distinguish between primary and secondary targets.
      :else 
      (do #_:clj-kondo/ignore 
          (log/debugf "Friction gave us a perfect fit for refactoring targets: proceed with %s recommendations"
                      (count most-severe))
          (recommend-all most-severe)))))

;; Expects files already categorized, filtered and sorted, as friction->refactoring-targets
;; prepares them.
(defn- pick-refactoring-targets-from [categorized-friction]
  (targets-in-group categorized-friction))

;; Each map entry becomes a {:file :friction} record so later steps can assoc a category onto it.
(defn- as-friction-vector [file->friction]
  (map (fn [[file friction]]
         {:file file
          :friction friction})
       file->friction))

;; This works because sort-by is stable: the outer descending-friction sort keeps the alphabetical
;; order among equal values.
(defn- sort-by-descending-friction [all-candidates]
  ;; Sort on file for the cases where we have an equal amount of friction. That will 
  ;; ensure a deteministic behavior.
  (sort-by :friction > (sort-by :file all-candidates)))

(defn- ->file-names [targets]
  (map :file targets))

(defn- ->output-format 
  "Only keep the relevant data: file name."
  [{:keys [primary-targets secondary-targets]}]
  {:primary-targets (->file-names primary-targets)
   :secondary-targets (->file-names secondary-targets)})

(defn- limit-targets-for-component 
  "Keep the number of refactoring targets small. There's always a risk of 
   plenty of files within the top friction category, which isn't actionable."
  [candidates]
  ;; Candidates arrive in descending friction, so these are the worst files of the group.
  (take max-refactoring-targets-per-component candidates))

(defn- candidates->component-targets [component candidates]
  {:component component 
   :refactoring-targets (->file-names (limit-targets-for-component candidates))})

(defn- refactoring-targets-for-components 
  "In large codebases, the system wide targets aren't enough -- we want local 
   refactoring targets for each component, if any."
  [architectural-mapper all-files-worth-refactoring]
  ;; Every component gets an entry, even when none of its files are worth refactoring; most-severe
  ;; is then nil and its target list empty.
  (let [components (filtering/components-from architectural-mapper)]
   (mapv
   (fn [component]
     ;; Only the top category inside the component is used, so a component whose worst files are
     ;; moderate still gets local targets, capped at 10.
     (let [belongs-to-component? (filtering/architectural-component-pred architectural-mapper component)
           candidates (filter (comp belongs-to-component? :file) all-files-worth-refactoring)
           {:keys [most-severe]} (most-severe-category candidates)]
       (candidates->component-targets component most-severe)))
   components)))

(defn friction->refactoring-targets 
  "Returns a list of files representing refactoring targets, or an 
   empty seq if there aren't any. (Stale development or super-healthy codebase).
   Each file contains metadata indicating its severity: prioritized, secondary priorities, local target."
  [{:keys [architectural-mapper]} file->friction]
  ;; Order matters: low-friction files can only be removed after categorizing, and the sort must
  ;; come last so most-severe-category sees each category as one contiguous run.
  (let [all-files (->> file->friction
                       as-friction-vector
                       categorize-based-on-value
                       keep-friction-worth-refactoring
                       sort-by-descending-friction)
        system-wide-targets (->output-format (pick-refactoring-targets-from all-files))
        local-targets (refactoring-targets-for-components architectural-mapper all-files)]
    ;; Result holds :primary-targets and :secondary-targets as seqs of file names, plus
    ;; :local-targets as a vector of {:component :refactoring-targets} maps.
    (assoc system-wide-targets :local-targets local-targets)))

;; Maps every file name in targets to the same classification string; nil or empty targets give an
;; empty map.
(defn- classify-lookup-targets [targets classificaiton]
  (into {} (map (fn [n] [n classificaiton]) targets)))

(def primary-target-type "primary")
(def secondary-target-type "secondary")
(def local-target-type "local")

(defn is-prioritized-refactoring-target?
  "We are tempted to change the rules in order to simplify the user experience: maybe we don't 
   have to distinguish between primaries and secondaries?
   Encapsulate the rule here so that we only have on place to change."
  [target-type]
  ;; Local targets, and any other value, answer false.
  (or (= target-type primary-target-type)
      (= target-type secondary-target-type)))

(defn refactoring-targets->file->target-lookup
  "The refactoring targets are needed when building the system map. In that case, having a 
   conventient lookup is the simplest."
  [architectural-access file->friction]
  ;; A file can be both a system-wide and a local target; dropping it from the locals keeps its
  ;; primary or secondary type. A file local to several components collapses to one key in the
  ;; merged map.
  (let [{:keys [primary-targets secondary-targets local-targets]} (friction->refactoring-targets architectural-access
                                                                                                 file->friction)
        already-a-target? (s/union (set primary-targets) (set secondary-targets))
        unique-locals (remove already-a-target? (mapcat :refactoring-targets local-targets))]
    (merge
     (classify-lookup-targets primary-targets primary-target-type)
     (classify-lookup-targets secondary-targets secondary-target-type)
     (classify-lookup-targets unique-locals local-target-type))))

(defn file-friction->refactoring-targets 
  "Calculates refactoring targets from the analysis results 
   stored on disk."
  [project {:keys [analysis-path-fn] :as context}]
  ;; Friction comes from the stored analysis results, and the mapper is built from the context's
  ;; analysis-path-fn.
  (let [filename->friction (td/->file-friction-from-analysis-result project 
                                                                    context)
        architectural-mapper (filtering/architectural-mapper analysis-path-fn)]
    (refactoring-targets->file->target-lookup {:architectural-mapper architectural-mapper}
                                              filename->friction)))

(defn persist-refactoring-targets! 
  [{:keys [feature-flag-td-metrics-analysis] :as project}
   {:keys [analysis-path-fn] :as context}]
  ;; With the flag off nothing is calculated or written and nil is returned.
  (when feature-flag-td-metrics-analysis
    ;; the-targets is the file-to-type lookup; each entry becomes one CSV row with file-name and
    ;; target-type columns.
    (let [the-targets (file-friction->refactoring-targets project
                                                          context)
          persistable (map (fn [[file-name target-type]]
                             {:file-name file-name
                              :target-type target-type
                              }) the-targets)]
      (log/infof "Calculated refactoring targets (%s targets). Persisting to analysis results." 
                 (count the-targets))
      ;; spit-csv takes the header from the row keys, so the column names match the keys
      ;; read-refactoring-targets-from looks up; the rows are returned after writing.
      (sc/spit-csv (analysis-path-fn paths/td-refactoring-targets-csv) persistable)
      persistable)))

(defn read-refactoring-targets-from 
  [{:keys [feature-flag-td-metrics-analysis] :as _project}
   {:keys [analysis-path-fn] :as _context}]
  ;; Returns nil rather than an empty map when the flag is off.
  (when feature-flag-td-metrics-analysis
    (let [targets 
          (sc/slurp-csv (analysis-path-fn paths/td-refactoring-targets-csv))]
          ;; slurp-csv keys each row by its header keywords, so juxt rebuilds the file-name to
          ;; target-type map that persist-refactoring-targets! wrote, with the types as strings.
          (into {} (map (juxt :file-name :target-type) targets)))))
