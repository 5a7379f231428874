;; Tests the note entity helpers: splitting "protocol:value" entities, trimming the project root,
;; and resolving a file entity through a real temporary git repository. Resolution maps the
;; repository's directory name to its path and finds the last commit at or before the given
;; revision that changed the file.
(ns lorvanor.features.notes.accessors-test
  (:require [clojure.java.shell :as shell]
            [clojure.spec.test.alpha :as stest]
            [clojure.string :as string]
            [clojure.test :refer [deftest is]]
            [lorvanor.features.notes.accessors :as accessors]
            [lorvanor.test-db :refer [temp-dir]]))

;; Runs git inside repo with a fixed user name and email, so commits work without a global git
;; identity, and returns the trimmed standard output.
(defn- git [repo & args]
  (string/trim (:out (apply shell/sh "git" "-c" "user.name=t" "-c" "user.email=t@t" (concat args [:dir repo])))))

(deftest a-file-note-resolves-to-its-repo-file-and-last-change
  (let [repo (str (temp-dir) "/shop")]
    (.mkdirs (java.io.File. repo "src"))
    (git repo "init" "-q")
    (spit (str repo "/src/a.clj") "a")
    (spit (str repo "/src/b.clj") "b")
    (git repo "add" ".")
    ;; Commit "one" adds both files; commit "two" changes only a.clj.
    (git repo "commit" "-qm" "one")
    (spit (str repo "/src/a.clj") "a2")
    (git repo "commit" "-qam" "two")
    (let [one (git repo "rev-parse" "HEAD~1")
          two (git repo "rev-parse" "HEAD")
          info #(accessors/extract-file-path-info "git" {:repo-paths [repo]}
                                                  {:analysis-repo-revisions [{:repo repo :revision %1}]}
                                                  {:original-entity %2})]
      ;; Instrumenting checks calls against their specs during these assertions; the finally block
      ;; turns the checking off again even when an assertion throws.
      (stest/instrument)
      (try
        (is (= {:repo-lookup-table {"shop" repo} :repo-path repo
                :resolved-original-path (str repo "/src/b.clj") :rev one}
               ;; b.clj has not changed since commit "one", so at revision "two" its last change is
               ;; still "one".
               (info two "file:shop/src/b.clj")))
        (is (= two (:rev (info two "file:shop/src/a.clj"))))
        (is (= one (:rev (info one "file:shop/src/a.clj"))))
        ;; A file that git does not know resolves to the given revision itself.
        (is (= two (:rev (info two "file:shop/src/new.clj"))))
        ;; An unknown repository name leaves the path and the revision nil.
        (is (= {:repo-path nil :resolved-original-path nil :rev nil}
               (dissoc (info two "file:other/src/b.clj") :repo-lookup-table)))
        (is (thrown? Exception (accessors/entity-trim-project-root "" "file:a")))
        (finally (stest/unstrument))))))

(deftest entities-split-into-a-known-protocol-and-a-value
  (is (= "file" (accessors/entity-protocol? "file:a.clj")))
  (is (not (accessors/valid-entity? "http:a.clj")))
  (is (= "http:a.clj" (accessors/entity-value "http:a.clj")))
  ;; Only the first colon separates the protocol, so the value may contain colons.
  (is (= "a:b" (accessors/entity-value "file:a:b")))
  (is (accessors/valid-entity? "file:a:b"))
  ;; An entity with an empty value is invalid.
  (is (not (accessors/valid-entity? "file:")))
  (is (= "file:a.clj" (accessors/path->file-entity "a.clj"))))

(deftest the-project-root-is-trimmed-only-as-a-whole-directory
  ;; The last directory name of the root is removed only when it is the whole first path segment;
  ;; "project" keeps its prefix under the root "/w/proj", and a value without a protocol comes back
  ;; without one.
  (is (= "file:src/a.clj" (accessors/entity-trim-project-root "/w/proj" "file:proj/src/a.clj")))
  (is (= "src/a.clj" (accessors/entity-trim-project-root "/w/proj" "proj/src/a.clj")))
  (is (= "file:other/a.clj" (accessors/entity-trim-project-root "/w/proj" "file:other/a.clj")))
  (is (= "file:project/a.clj" (accessors/entity-trim-project-root "/w/proj" "file:project/a.clj"))))
