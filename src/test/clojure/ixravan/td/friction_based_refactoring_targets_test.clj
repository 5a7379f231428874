;; Tests how file friction becomes refactoring targets. These are primary and secondary targets
;; system-wide, chosen by the size of the top friction category or the gaps below it, plus local
;; targets per architectural component. Targets are only persisted and read back when the TD
;; metrics feature flag is on.
(ns ixravan.td.friction-based-refactoring-targets-test
  (:require [clojure.java.io :as io]
            [clojure.test :refer [deftest is]]
            [evolutionary-metrics.app.architectural-mapper :as arch]
            [ixravan.td.friction-based-refactoring-targets :as targets]))

;; Two-digit padding keeps names such as f02 and f10 in numeric order.
(defn- names [prefix from to]
  (map #(format "%s%02d" prefix %) (range from (inc to))))

(defn- files [prefix n friction]
  (zipmap (names prefix 1 n) (repeat friction)))

;; Takes alternating pattern and name arguments and compiles them into an architectural mapper.
(defn- mapper [& patterns+names]
  (arch/compile-spec (map (fn [[p n]] {:pattern p :architectural-name n}) (partition 2 patterns+names))))

(deftest persist-and-read-back-targets
  (let [dir (str (java.nio.file.Files/createTempDirectory "rt" (make-array java.nio.file.attribute.FileAttribute 0)))
        project {:feature-flag-td-metrics-analysis true}
        context {:analysis-path-fn #(str (io/file dir %))}]
    (spit (io/file dir "td_friction_by_file.csv") "file-name,friction\na/x.clj,0.8\na/y.clj,0.5\nb/w.clj,0.1\nb/z.clj,0.01\n")
    (spit (io/file dir "architectural_transformations.csv") "a/**,A\nb/**,B\n")
    ;; Without the feature flag, nothing is written and nil comes back.
    (is (nil? (targets/persist-refactoring-targets! {} context)))
    ;; b/z.clj at 0.01 is not a target, which leaves three.
    (is (= 3 (count (targets/persist-refactoring-targets! project context))))
    (is (= {"a/x.clj" "primary" "a/y.clj" "secondary" "b/w.clj" "local"}
           (targets/read-refactoring-targets-from project context)))
    (is (nil? (targets/read-refactoring-targets-from {} context)))))

(deftest targets-in-group
  (let [system-wide #(select-keys (targets/friction->refactoring-targets {} %) [:primary-targets :secondary-targets])]
    ;; Too many in the top category: split into 15 primaries and the rest as secondaries.
    (is (= {:primary-targets (names "f" 1 15) :secondary-targets (names "f" 16 20)}
           ;; All twenty share the top friction: the first fifteen by name become primaries and the
           ;; other five secondaries.
           (system-wide (files "f" 20 0.8))))
    ;; Too few: secondaries follow the top gap cluster below the primaries.
    (is (= {:primary-targets ["p"] :secondary-targets ["s1" "s2"]}
           (system-wide {"p" 0.8 "s1" 0.5 "s2" 0.46 "s3" 0.2 "low" 0.01})))
    ;; A fit: all of the top category are primaries.
    (is (= {:primary-targets (names "f" 1 13) :secondary-targets []}
           ;; Thirteen files fit in the top category; m at 0.1 is left out.
           (system-wide (merge (files "f" 13 0.4) {"m" 0.1}))))))

(deftest local-targets-per-component
  (is (= [{:component "A" :refactoring-targets (names "a/" 1 10)}
          {:component "B" :refactoring-targets ["b/y" "b/z"]}
          {:component "C" :refactoring-targets []}]
         (:local-targets (targets/friction->refactoring-targets
                          {:architectural-mapper (mapper "a/**" "A" "b/**" "B" "c/**" "C")}
                          ;; A's list stops at ten of its thirteen files. B keeps both files, and
                          ;; C's only file, at 0.01, gives no target.
                          (merge (files "a/" 12 0.8) {"a/x" 0.4 "b/y" 0.1 "b/z" 0.06 "c/low" 0.01}))))))
