;; Finds copy-pasted functions within one file. Each pair of functions is scored by the similarity
;; namespace, and pairs marked :ignored are dropped. The remaining pairs are grouped into clone
;; clusters, which yield a clone count and ratio. Files over either size limit skip all of this and
;; report no clones. Scoring is lazy, so it runs, and can be interrupted, only as clustering
;; consumes the pairs.
(ns hotspots-x-ray.recommendations.code-duplication.copy-paste-detector
  (:require [hotspots-x-ray.recommendations.code-duplication.similarity :as similarity]
            [clojure.math.combinatorics :as combo]
            [taoensso.timbre :as log]))

(defn- clusters->flat-list
  "Maintain the legacy format that Code Health + reviews are built on.
   This data can be dropped later once all endpoints are using the new format."
  [clusters]
  (->> clusters
       ;; A function can sit in several clusters, so distinct keeps each one counted once.
       (apply concat)
       distinct
       (sort-by :start-line)
       vec))

(defn- clone-statistics [fns clusters]
  (let [unique-clones (clusters->flat-list clusters)
        n-clones (count unique-clones)
        descriptive-stats (if (= 0 n-clones)
                            {}
                            {:fns-with-duplicated-code unique-clones
                             :duplicated-code-clusters (mapv vec clusters)})]
    ;; For example, 3 cloned functions out of 10 give a ratio of 3/10; max 1 keeps an empty fns
    ;; list from dividing by zero.
    (merge {:n-clones    n-clones
            :clone-ratio (/ n-clones (max 1 (count fns)))} descriptive-stats)))

(def ^:private no-code-clones
  {:n-clones 0 :clone-ratio 0.0})

(def ^:private largest-file-size-for-copy-paste-detection 5000)

(def ^:private largest-input-for-copy-paste-detection 1E6)

(defn- small-enough-to-run-copy-paste? [input active-code-size]
  (and
   ;; Both limits must hold for detection to run.
   (<= active-code-size largest-file-size-for-copy-paste-detection)
   (<= (count input) largest-input-for-copy-paste-detection)))

(defn- detect-named-similarity [thresholds [f1 f2]]
  (let [fn-keys [:name :start-line :end-line]]
    ;; Thread/interrupted also clears the flag; the check runs once per pair as it is realized.
    (when (Thread/interrupted)
      (throw (InterruptedException. "Code Similarity detection has been interrupted.")))
    (merge {:f1 (select-keys f1 fn-keys)
            :f2 (select-keys f2 fn-keys)}
           (similarity/similarity-in-percent f1 f2 thresholds))))

(defn- clone-clusters-in
  "The similarity algorithm returns pairs of similar functions. Transform those pairs 
   into clusters of related clones. That way, we can inform a user that 'a & b' are copies, and 
   'c & d' are copies as well but of another function.
   
   This algorithm is O(n^2) so quite expensive on large files with lots of duplication."
  [similar-fns]
  (->> similar-fns
       ;; Takes the first two values of each pair map as the two functions.
       (map vals)
       (reduce
        (fn [known-clusters [f1 f2]]
          (let [extended-clusters
                (->> known-clusters
                     ;; For example, pairs (a,b) then (b,c) grow [#{a b}] into [#{a b c}].
                     (map (fn [a-cluster] (if (or (a-cluster f1) (a-cluster f2)) (conj a-cluster f1 f2) a-cluster)))
                     ;; Realized at each step, so thousands of pairs don't nest thousands of lazy seqs.
                     doall)]
            ; Start a new cluster only when neither function belongs to a known one.
            (if (some (fn [a-cluster] (or (a-cluster f1) (a-cluster f2))) known-clusters)
              extended-clusters
              (conj extended-clusters #{f1 f2}))))
        [])))

(defn copy-paste-index
  [{:keys [input file-path active-code-size] :as _scope}
   copy-paste-thresholds
   fns]
  (log/debug "Analyze copy-pasted code for " file-path " using thresholds: min-length = "
             (:duplication-min-fn-length-loc copy-paste-thresholds)
             ", min-similarity = " (:duplication-min-similarity-for-copy-paste copy-paste-thresholds))
  (if (small-enough-to-run-copy-paste? input active-code-size)
    ;; n functions give n(n-1)/2 pairs, so 100 functions are 4950 comparisons.
    (let [similarity-pairs (->> (combo/combinations fns 2)
                                (map (partial detect-named-similarity copy-paste-thresholds))
                                (remove :ignored))
          clusters (clone-clusters-in similarity-pairs)]
      (clone-statistics fns clusters))
    no-code-clones))
