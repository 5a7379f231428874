;; Checks that pluralize puts the count first and appends "s" unless the count is 1, or the given
;; suffix instead.
(ns ixravan.util.string-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.util.string :refer [pluralize]]))

(deftest pluralize-by-count
  (is (= "1 file" (pluralize 1 "file")))
  (is (= "0 files" (pluralize 0 "file")))
  (is (= "3 files" (pluralize 3 "file")))
  (is (= "2 classes" (pluralize 2 "class" "es"))))
