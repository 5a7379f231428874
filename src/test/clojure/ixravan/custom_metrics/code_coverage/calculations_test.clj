;; Checks the average coverage score. For 3/4 and 1/4 it is exactly 1/2; entries missing :covered
;; or :total do not change it, and zero totals or an empty list give nil.
(ns ixravan.custom-metrics.code-coverage.calculations-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.custom-metrics.code-coverage.calculations :as calc]))

(deftest coverage-average-score
  (is (= 1/2 (calc/coverage-average-score [{:covered 3 :total 4} {:covered 1 :total 4}
                                           {:covered 9} {:total 9}])))
  (is (nil? (calc/coverage-average-score [{:covered 0 :total 0}])))
  (is (nil? (calc/coverage-average-score []))))
