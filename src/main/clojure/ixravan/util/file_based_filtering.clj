;; Builds predicates that pick files by architectural component or by owning team, and lists the
;; components and teams on offer, all read from analysis result files located through a path
;; function. Those predicates then feed calculate-filtered-files, which keeps the map entries whose
;; file key matches and reduces their values with caller-supplied transducers and a reducing
;; function.
(ns ixravan.util.file-based-filtering
  (:require [clojure.java.io :as io]
            [ixravan.analysis.paths :as paths]
            [ixravan.analysis.visualization.parse-analysis-results :as parse]
            [evolutionary-metrics.app.architectural-mapper :as arch-mapper]))

(defn architectural-mapper 
  "Finds the architectural component definitions and returns a map that
  can be queried using `arch-mapper/entity->architectural-name`."
  [analysis-path-fn]
  (let [transfos-csv (io/file (analysis-path-fn paths/architectural-transformations-csv))]
    ;; Returns nil when the transformations CSV is absent, so callers get no component mapping at
    ;; all.
    (when (.exists transfos-csv)
      (-> transfos-csv arch-mapper/text->group-specification arch-mapper/compile-spec))))

(defn architectural-component-pred
  [architectural-component-patterns component]
  (fn [file] (= (arch-mapper/entity->architectural-name file architectural-component-patterns)
                component)))

(defn components-from [architectural-component-patterns]
  ;; A missing :groups key, or nil patterns, falls back to an empty list, so the result is an empty
  ;; sequence; distinct keeps the first-seen order of names.
  (->> (get architectural-component-patterns :groups []) (map :architectural-name) distinct))

(defn read-team-file
  "Returns a map of files to an owner map, e.g. {:owner :CoreTeam :ownership 1.0}"
  [analysis-path-fn]
  (parse/knowledge (analysis-path-fn paths/team-knowledge-csv)))

(defn teams-from [team-ownership-map]
  (if (empty? team-ownership-map)
    []
    (->> team-ownership-map
         vals
         (map :owner)
         distinct)))

(defn team-ownership-pred [team-ownership-map team]
  ;; Files absent from the map have a nil owner, so they match only when team is also nil.
  (fn [file] (= team (-> team-ownership-map (get file) :owner))))

(defn calculate-filtered-files
  "This is a way to perform a calculation on arbitrary values that are associated 
   with files, possibly filtering the values such that only values associated with 
   files matching certain criteria are included in the calculation.

  - `file->item`: should be a map of files to some other value.
  - `file-pred`: a predicate matching file names (to filter by team, component, etc.)
            This will be matched against the keys in `file->item`
  - `prep-xfs`: (optional) a list of transducers.  These transducers will be
            applied, in order, to the filtered values in `file->item` after 
            the file filtering step. They can be used to prepare the values for
            the reduction step, by filtering, extraction, etc.  The output must 
            be a sequence of values matching whatever the `reducer` function 
            expects.
  - `reducer`: a reducing function that performs the final calculation. It 
            will be called by `transduce`. It should have both a double arity and a 
            single arity. The single arity should just return the accumulator.
  - `init-reduce`: (optional) the init value for the reducer, if required.

  Example. Extract the scores of the C files, multiply them by 10 and find the sum:

  ```
  (calculate-filtered-files {\"a.c\" {:score 5}, \"b.c\" {:score 10}, \"c.cpp\" {:score 100}}
                            {:file-pred not-cpp?
                             :prep-xfs [(map :score)
                                        (map  (partial * 10))]
                             :reducer +})
  => 150
  ```
  "
  ^{:pre [(and (fn? file-pred) (fn? reducer))]}
  [file->item {:keys [file-pred prep-xfs reducer init-reduce]}]
  ;; Filtering with identity drops nil steps, so optional transducers can be passed as nil, and a
  ;; nil prep-xfs adds no steps.
  (let [complete-xf (->> (filter identity prep-xfs)
                         ;; Comp runs transducers left to right, so entries are first filtered by
                         ;; file key, then reduced to their values (keep drops nil values), and
                         ;; only then go through prep-xfs in order.
                         (concat [(filter (fn [entry] (-> entry first file-pred)))
                                  (keep second)])
                         (apply comp))]
    ;; A nil or false init-reduce uses the reducer's zero-arity init, which is 0 for +.
    (if init-reduce
      (transduce complete-xf reducer init-reduce file->item)
      (transduce complete-xf reducer file->item))))
