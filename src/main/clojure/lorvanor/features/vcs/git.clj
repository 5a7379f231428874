;; Runs the git command on a project's repositories. A repository path that is a URL is a remote
;; repository, cloned under the project's local path for remotes.
(ns lorvanor.features.vcs.git
  (:require [lorvanor.config :refer [env]]
            [clojure.java.io :as io]
            [clojure.java.shell :as shell]
            [clojure.string :as str]))

(defn specified-git-client
  "The git command: the :git-client setting, else git."
  [_db-spec]
  ;; The db-spec is not read; only the :git-client setting decides.
  (or (env :git-client) "git"))

(defn git
  "Runs git with args in dir, as clojure.java.shell/sh does; a dir or git command that is not there
  gives a non-zero :exit."
  [git-client dir & args]
  ;; sh throws IOException when the command or directory cannot be started. Turning that into exit
  ;; -1 lets callers test :exit alone.
  (try
    (apply shell/sh git-client (concat args [:dir dir]))
    (catch java.io.IOException e
      {:exit -1 :out "" :err (.getMessage e)})))

(defn remote? [repo-path]
  (boolean (re-find #"^[a-z+]+://|^[^/@]+@[^/:]+:" repo-path)))

(defn local-path [local-path-for-remotes repo-path]
  (if (remote? repo-path)
    (str (io/file local-path-for-remotes (last (str/split (str/replace repo-path #"/?\.git/?$" "") #"[/:]"))))
    repo-path))

(defn- current-branch [git-client dir]
  (let [{:keys [exit out]} (git git-client dir "branch" "--show-current")]
    ;; A detached HEAD prints nothing, which gives nil, as does a failed command.
    (when (zero? exit)
      (not-empty (str/trim out)))))

(defn current-branches
  "Each repository path with the branch checked out there, nil where there is none."
  [db-spec {:keys [local-path-for-remotes]} repo-paths]
  (let [git-client (specified-git-client db-spec)]
    (for [repo-path repo-paths]
      {:repo-path repo-path
       :branch (current-branch git-client (local-path local-path-for-remotes repo-path))})))

(defn checkout-selected-branches
  "Checks out the branch given for each repository; gives an error for each one that fails."
  [db-spec {:keys [repos-with-branches local-path-for-remotes]}]
  (let [git-client (specified-git-client db-spec)]
    (into []
          (keep (fn [{:keys [repo-path branch]}]
                  ;; Blank branches are skipped, and keep drops the nil of each successful
                  ;; checkout. So the vector holds only failure messages and is empty when all
                  ;; succeed.
                  (when-not (str/blank? branch)
                    (let [{:keys [exit err]} (git git-client (local-path local-path-for-remotes repo-path) "checkout" branch)]
                      (when-not (zero? exit)
                        (str "Could not check out the branch " branch " in " repo-path ": " (str/trim err)))))))
          repos-with-branches)))
