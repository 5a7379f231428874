;; Tests choosing coverage data for an analysed commit in a real temporary git repository. A
;; definition on the exact commit is preferred, otherwise an ancestor with the fewest changed
;; files. Definitions on commits outside the branch are dropped, and failed reads are skipped. Also
;; tests when one definition supersedes another: same type, same subpath and root, and at least 85
;; percent of the files.
(ns ixravan.features.code-coverage.data-validator-test
  (:require [clojure.java.io :as io]
            [clojure.java.shell :as shell]
            [clojure.string :as str]
            [clojure.test :refer [deftest is]]
            [ixravan.features.code-coverage.data-validator :as dv]))

(defn- git [repo & args]
  ;; The user name and email are given with -c so commits work without any git config on the
  ;; machine.
  (str/trim (:out (apply shell/sh "git" "-c" "user.name=t" "-c" "user.email=t@t" (concat args [:dir repo])))))

;; main: one (a, b) <- two (a changed); other: one <- three (c added)
(defn- repo []
  ;; Each commit returns its sha. "b" is written before the first commit, so commit one holds both
  ;; a and b.
  (let [repo (str (java.nio.file.Files/createTempDirectory "dv" (make-array java.nio.file.attribute.FileAttribute 0)))
        commit (fn [file msg] (spit (io/file repo file) msg) (git repo "add" ".") (git repo "commit" "-qm" msg) (git repo "rev-parse" "HEAD"))]
    (git repo "init" "-q" "-b" "main")
    (spit (io/file repo "b") "b")
    (let [one (commit "a" "one")
          _ (git repo "checkout" "-qb" "other")
          three (commit "c" "three")
          _ (git repo "checkout" "-q" "main")
          two (commit "a" "two")]
      {:repo repo :one one :two two :three three})))

;; The files each definition id reads. Id 5 gives "/a", with a leading slash.
(def ^:private files {1 ["a" "b"] 2 ["a" "b" "c"] 3 ["a" "b"] 4 ["a"] 5 ["/a"]})

(defn- applicable [repo extended? defs & [read-fn]]
  ;; Without a read-fn, each definition reads the paths that `files` lists for its id.
  (dv/applicable-coverage-data-for {:git-client "git" :repo-path repo :analyzed-commit "main"
                                    :extended-coverage-data-matching extended?
                                    :read-coverage-data-fn (or read-fn #(map (partial hash-map :path) (files (:id %))))}
                                   defs))

(deftest applicable-coverage-data-for-a-repository
  (let [{:keys [repo one two three]} (repo)
        defs [{:id 1 :commit-sha one :coverage-type :line}
              {:id 2 :commit-sha three :coverage-type :line}
              {:id 3 :commit-sha two :coverage-type :line}
              {:id 4 :commit-sha one :coverage-type :branch}
              {:id 5 :commit-sha one :coverage-type :line}]]
    ;; Def 2 sits on a branch that main does not contain and is dropped. Extended matching keeps
    ;; the branch def 4 beside the exact-commit def 3, while the plain run returns only def 3.
    (is (= [[3 []] [4 ["a"]]] (map (juxt :id :files-changed) (applicable repo true defs))))
    (is (= [3] (map :id (applicable repo false defs))))
    ;; Without def 3, the ancestor defs 1, 4 and 5 come back, each listing a as changed since
    ;; commit one.
    (is (= [[1 ["a"]] [4 ["a"]] [5 ["a"]]] (map (juxt :id :files-changed) (applicable repo false (remove #(= 3 (:id %)) defs)))))))

(deftest exact-commit-before-ancestor-and-failed-fetches
  (let [{:keys [repo one two]} (repo)
        defs [{:id 3 :commit-sha two :coverage-type :line} {:id 1 :commit-sha one :coverage-type :line}]]
    (is (= [3] (map :id (applicable repo true defs))))
    ;; Reading def 3 throws, so selection falls back to the ancestor def 1.
    (is (= [1] (map :id (applicable repo true defs #(if (= 3 (:id %)) (throw (Exception. "gone")) [{:path "a"} {:path "b"}])))))))

(deftest the-most-similar-ancestor-has-the-fewest-changed-files
  ;; x is not an ancestor; p differs from the head in two files and q in one, so q wins.
  (let [client {:is-ancestor? (fn [_ c _] (not= c "x"))
                :vcs-files-changed (fn [_ c _] ({"p" ["a" "b"] "q" ["a"]} c))}]
    (is (= {:commit-sha "q" :files-changed ["a"]} (dv/most-applicable-commit client "r" ["x" "p" "q"] "h")))))

;; Builds a path tree of n files named "0", "1" and so on, nested under dir when one is given.
(defn- dd [id type n & [dir]]
  {:id id :coverage-type type :path-tree (cond->> (zipmap (map str (range n)) (repeat {})) dir (hash-map dir))})

(deftest superseding-needs-the-same-type-and-85-percent-of-the-files
  ;; 17 of 20 files (85 percent) is enough, while 16 (80 percent) is not.
  (is (dv/data-def-supersedes? (dd 1 :line 20) (dd 2 :line 17)))
  (is (not (dv/data-def-supersedes? (dd 1 :line 20) (dd 2 :line 16))))
  (is (not (dv/data-def-supersedes? (dd 1 :line 20) (dd 2 :branch 20))))
  (is (not (dv/data-def-supersedes? (dd 1 :line 20) (assoc (dd 2 :line 20) :subpath "x"))))
  (is (not (dv/data-def-supersedes? (dd 1 :line 20 "x") (dd 2 :line 20 "y")))))

(deftest faster-replace-superseded-data-defs-keeps-the-newest
  ;; 1 and 3 go, both line defs close to 5's twenty files. 4, with only 3 files, is kept, and so is
  ;; the branch def 2.
  (is (= #{2 4 5} (set (map :id (dv/faster-replace-superseded-data-defs
                                  [(dd 1 :line 20) (dd 2 :branch 20) (dd 3 :line 19) (dd 4 :line 3) (dd 5 :line 20)]))))))
