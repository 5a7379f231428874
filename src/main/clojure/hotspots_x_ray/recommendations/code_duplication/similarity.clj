;; Scores how alike two functions are: the edit distance between their bodies' tokens, as a percent
;; of the longer body. Pairs with a function under the minimum length, or scoring under the minimum
;; similarity, are marked :ignored.
(ns hotspots-x-ray.recommendations.code-duplication.similarity)

(defn- tokens [body]
  (re-seq #"\w+|[^\s\w]" (or body "")))

(defn- edit-distance [a b]
  (let [b (vec b)]
    (peek
     (reduce (fn [prev [i x]]
               (reduce (fn [row j]
                         (conj row (min (inc (prev (inc j)))
                                        (inc (peek row))
                                        (+ (prev j) (if (= x (b j)) 0 1)))))
                       [(inc i)]
                       (range (count b))))
             (vec (range (inc (count b))))
             (map-indexed vector a)))))

(defn- loc [{:keys [start-line end-line]}]
  (inc (- end-line start-line)))

(defn similarity-in-percent
  "Returns {:similarity percent} for the bodies of f1 and f2, or {:ignored true}."
  [f1 f2 {:keys [duplication-min-fn-length-loc duplication-min-similarity-for-copy-paste]}]
  (if (some #(< (loc %) duplication-min-fn-length-loc) [f1 f2])
    {:ignored true}
    (let [a (tokens (:body f1))
          b (tokens (:body f2))
          longest (max 1 (count a) (count b))
          similarity (* 100.0 (- 1 (/ (edit-distance a b) longest)))]
      (if (< similarity duplication-min-similarity-for-copy-paste)
        {:ignored true}
        {:similarity similarity}))))
