;; Tests copy-paste detection over a file's functions, each given as a name, a line range and a
;; body string. Functions below the minimum length are left out. Pairs at or above the similarity
;; threshold are counted as clones and grouped into clusters, and similarity links chain across
;; functions. Oversized files return an empty result, and an interrupted thread makes detection
;; throw.
(ns hotspots-x-ray.recommendations.code-duplication.copy-paste-detector-test
  (:require [clojure.test :refer [deftest is]]
            [hotspots-x-ray.recommendations.code-duplication.copy-paste-detector :as cpd]
            [hotspots-x-ray.recommendations.code-duplication.similarity :as similarity]))

;; A minimum of 3 lines per function and 80 percent similarity, the thresholds used by every test
;; below.
(def thresholds {:duplication-min-fn-length-loc 3 :duplication-min-similarity-for-copy-paste 80})

;; Builds a function map with the keys the detector reads.
(defn- f [name start end body] {:name name :start-line start :end-line end :body body})

(def scope {:input "..." :file-path "a.clj" :active-code-size 40})

(deftest copy-paste-index
  ;; "tiny" has the same body as "total" but spans only 16 to 17, so it is too short to count.
  ;; "overdue" resembles neither, which leaves exactly the two clones.
  (let [fns [(f "total" 1 5 "(let [s (reduce + xs) t (* s 0.2)] (+ s t))")
             (f "refund" 6 10 "(let [s (reduce + xs) t (* s 0.2)] (- (+ s t)))")
             (f "overdue" 11 15 "(and (not (:paid i)) (pos? (compare today (:due i))))")
             (f "tiny" 16 17 "(let [s (reduce + xs) t (* s 0.2)] (+ s t))")]
        kept #(select-keys % [:name :start-line :end-line])]
    (is (= {:n-clones 2 :clone-ratio 1/2
            :fns-with-duplicated-code (mapv kept (take 2 fns))
            :duplicated-code-clusters [(set (map kept (take 2 fns)))]}
           (update (cpd/copy-paste-index scope thresholds fns) :duplicated-code-clusters #(mapv set %))))
    ;; The same functions give no clones once the active code size is 5001, or once the input has
    ;; 1000001 characters.
    (is (= {:n-clones 0 :clone-ratio 0.0}
           (cpd/copy-paste-index (assoc scope :active-code-size 5001) thresholds fns)
           (cpd/copy-paste-index (assoc scope :input (repeat 1000001 \x)) thresholds fns)))))

(deftest similarity-rules
  (let [body "a b c d e f g h i j"
        two-changed "a b X d e f Y h i j"]
    ;; Two of ten words differ, giving exactly 80.0, which is still a result and not ignored.
    (is (= {:similarity 80.0} (similarity/similarity-in-percent (f "a" 1 3 body) (f "b" 4 6 two-changed) thresholds)))
    (is (= {:ignored true} (similarity/similarity-in-percent (f "a" 1 3 body) (f "b" 4 5 body) thresholds)))
    (is (= {:ignored true} (similarity/similarity-in-percent
                            ;; Three differing words instead of two drop the pair below the 80
                            ;; minimum.
                            (f "a" 1 3 body) (f "b" 4 6 "a b X d e f Y h Z j") thresholds)))))

(deftest clusters-join-through-a-shared-function
  ;; a and c differ in four words, but b is two words from each, so the a–b and b–c pairs join all
  ;; three into one cluster.
  (let [fns [(f "a" 1 3 "a b c d e f g h i j")
             (f "b" 4 6 "a b X d e f Y h i j")
             (f "c" 7 9 "a b X d Z f Y h W j")]
        result (cpd/copy-paste-index scope thresholds fns)]
    (is (= 3 (:n-clones result)))
    (is (= [#{"a" "b" "c"}] (map #(set (map :name %)) (:duplicated-code-clusters result))))))

(deftest thousands-of-similar-pairs-form-one-cluster
  ;; 150 identical functions, each spanning 4 lines and spaced 4 lines apart, give over eleven
  ;; thousand pairs and must all be counted.
  (let [fns (mapv #(f (str "f" %) (* 4 %) (+ 3 (* 4 %)) "a b c d e f g h i j") (range 150))]
    (is (= 150 (:n-clones (cpd/copy-paste-index scope thresholds fns))))))

(deftest interrupted-thread-stops-detection
  ;; The interrupt flag is set before the call, so detection sees it at once. The finally clears
  ;; the flag so later tests on this thread are not interrupted.
  (.interrupt (Thread/currentThread))
  (try
    (is (thrown? InterruptedException
                 (cpd/copy-paste-index scope thresholds [(f "a" 1 3 "x") (f "b" 4 6 "x")])))
    (finally (Thread/interrupted))))
