(ns ixravan.biomarkers.candidate-selection-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.biomarkers.candidate-selection :as cs]))

(deftest hotspot-predicate
  ;; The most revised fifth of the revised files (rounded up), ties broken by size.
  (let [hotspot? (cs/hotspot-pred-from [["a" 9 5] ["b" 9 10] ["c" 9 50] ["d" 1 5] ["e" 2 5]
                                        ["f" 1 1] ["g" 0 900]])]
    (is (= ["b" "c"] (filter hotspot? ["a" "b" "c" "d" "e" "f" "g" "unknown"]))))
  (is (not ((cs/hotspot-pred-from [["a" 0 10]]) "a")))
  (is ((cs/hotspot-pred-from [["a" 1 10]]) "a")))
