;; Checks the per-project cache folders under the results root: xray-storage creates a directory
;; whose parent is the project's cache path, and delete-project-cache removes that path and returns
;; it.
(ns lorvanor.features.analysis-runner.cache-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.config :as config]
            [lorvanor.features.analysis-runner.cache :as cache]
            [lorvanor.test-db :refer [temp-dir]]))

(deftest a-project-cache-folder-is-made-and-deleted
  ;; Points the results root at a new temporary directory, so the created and deleted folders stay
  ;; out of the configured root.
  (with-redefs [config/env (assoc config/env :ixravan-analysis-results-root (temp-dir))]
    (let [xray (cache/xray-storage 7)]
      (is (.isDirectory xray))
      (is (= (cache/cache-path 7) (.getParentFile xray) (cache/cache-storage 7)))
      (is (= (cache/cache-path 7) (cache/delete-project-cache 7)))
      (is (not (.exists (cache/cache-path 7)))))))
