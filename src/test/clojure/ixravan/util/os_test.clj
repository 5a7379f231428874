;; Tests the OS helper: os turns the reported OS name into :linux, :mac or nil, and machine-id
;; returns the trimmed /etc/machine-id only when that file exists and the OS is known.
(ns ixravan.util.os-test
  (:require [clojure.java.io :as io]
            [clojure.string :as str]
            [clojure.test :refer [deftest is]]
            [ixravan.util.os :as os]))

(deftest os-and-machine-id
  ;; Assumes the tests run on Linux.
  (is (= :linux (os/os)))
  (with-redefs [os/os-name (constantly "Mac OS X")] (is (= :mac (os/os))))
  (with-redefs [os/os-name (constantly "Plan 9")] (is (nil? (os/os))))
  (if (.exists (io/file "/etc/machine-id"))
    (is (= (str/trim (slurp "/etc/machine-id")) (os/machine-id)))
    (is (nil? (os/machine-id)))))

(deftest unknown-os-gives-no-machine-id
  (with-redefs [os/os (constantly nil)]
    (is (nil? (os/machine-id)))))
