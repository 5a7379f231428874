;; Revision lookups in a git repository, through the git command.
(ns evolutionary-metrics.mining.vcs
  (:require [clojure.java.shell :as shell]
            [clojure.string :as string]))

(defn last-modification-to-file-relative-commit
  "The last commit at or before `head-commit` that changed `file-name` (relative to `repo-path`),
  as {:success? true :rev ..}. When there is none, :success? is false and :rev is `head-commit`."
  [git-cmd head-commit repo-path file-name]
  ;; Without a head commit git is not run, exit stays nil, and the result is {:success? false :rev
  ;; nil}.
  (let [{:keys [exit out]} (when head-commit
                             (shell/sh git-cmd "log" "-n" "1" "--format=%H" head-commit "--" file-name
                                       :dir repo-path))
        rev (some-> out string/trim not-empty)]
    (if (and (= 0 exit) rev)
      {:success? true :rev rev}
      {:success? false :rev head-commit})))
