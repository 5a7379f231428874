;; Decides which code coverage data definitions apply to a repository at the analyzed commit. A data
;; definition is a map of :commit-sha, :coverage-type and :subpath (nil for the whole repository);
;; lists of them come sorted by date, oldest first. `read-coverage-data-fn` fetches a definition's
;; coverage data, entries with a :path relative to the repository. The git client is either the git
;; command (a string) or a map of functions under the names of the multimethods below, called with
;; the same arguments after the git client.
(ns ixravan.features.code-coverage.data-validator
  (:require [clojure.java.shell :as shell]
            [clojure.string :as str]
            [taoensso.timbre :as log]))

;; Compares against the definition's :commit-sha; used through partial as a filter predicate.
(defn- commit-sha-is?
  [sha {:keys [commit-sha] :as _coverage-data-def}]
  (= sha commit-sha))

;; A map client dispatches to :function, anything else, the path to git, to :command; the same rule
;; picks the methods of every multimethod here.
(defmulti is-ancestor? (fn [git-client & _] (if (map? git-client) :function :command)))

(defmethod is-ancestor? :command
  [git-client repo-path ancestor commit]
  ;; git merge-base --is-ancestor exits 0 when ancestor is an ancestor of commit or the same
  ;; commit; any other exit, errors included, gives false.
  (zero? (:exit (shell/sh git-client "merge-base" "--is-ancestor" ancestor commit :dir repo-path))))

(defmethod is-ancestor? :function
  [{f :is-ancestor?} repo-path ancestor commit]
  (f repo-path ancestor commit))

(defmulti vcs-files-changed (fn [git-client & _] (if (map? git-client) :function :command)))

(defmethod vcs-files-changed :command
  [git-client repo-path from-commit to-commit]
  (let [{:keys [exit out]} (shell/sh git-client "diff" "--name-only" from-commit to-commit :dir repo-path)]
    ;; A failing diff yields nil instead of a list.
    (when (zero? exit)
      ;; Blank lines are dropped, so an empty diff gives [].
      (vec (remove str/blank? (str/split-lines out))))))

(defmethod vcs-files-changed :function
  [{f :vcs-files-changed} repo-path from-commit to-commit]
  (f repo-path from-commit to-commit))

;; The ancestor with the fewest files changed since.
(defn most-similar-ancestor
  [git-client repo-path available-commits analyzed-commit]
  ;; Only ancestors of the analyzed commit are considered, and each costs one diff.
  (->> available-commits
       (filter #(is-ancestor? git-client repo-path % analyzed-commit))
       (map (fn [commit]
              {:commit-sha commit
               :files-changed (vcs-files-changed git-client repo-path commit analyzed-commit)}))
       ;; sort-by is stable, so ties keep the order of available-commits; with no ancestor, first
       ;; returns nil.
       (sort-by (comp count :files-changed))
       first))

(defn most-applicable-commit
  "Returns the most applicable commit and which files have changed since"
  [git-client repo-path available-commits analyzed-commit]
  ;; An exact match needs no git call and has no changed files.
  (if (some #{analyzed-commit} available-commits)
    {:commit-sha analyzed-commit :files-changed []}
    (most-similar-ancestor git-client repo-path available-commits analyzed-commit)))

(defn- subpath-compare
  "A (possibly) temporary way to avoid extra comparisons. We hope in the
  future that no one will use subpaths anymore, but in the short
  medium term (saying this in 2025) it still makes sense to run this check."
  [existing-subpath new-subpath]
  ;; Plain equality, so two nil subpaths (whole repository) are equal.
  (= existing-subpath new-subpath))

;; The share of all files in the two path trees that are in both. A file is a leaf: an empty map.
(defn- path-tree-compare
  [{existing-paths :path-tree} {new-paths :path-tree}]
  (letfn [(files [tree]
            ;; Counts the leaves of a tree; an empty tree counts as one, so a definition with no
            ;; paths still has a nonzero size.
            (if (empty? tree) 1 (reduce + (map files (vals tree)))))
          (shared [a b]
            (if (and (empty? a) (empty? b))
              1
              ;; Counts the leaves reached by the same path in both trees.
              (reduce + (for [[k sub] a :let [other (get b k)] :when other] (shared sub other)))))]
    (let [in-both (shared existing-paths new-paths)]
      ;; Shared leaves over all distinct leaves: {a.clj, b.clj} against {a.clj, c.clj} gives 1 / (2
      ;; + 2 - 1) = 1/3. Two empty trees give 1 / (1 + 1 - 1) = 1.
      (/ in-both (- (+ (files existing-paths) (files new-paths)) in-both)))))

(defn data-def-supersedes?
  "Takes two code coverage data definitions and decides if they are
  equivalent, that is whether the more recent of the two should
  supersede the older one, or if both should be kept. 

  Both would need to be kept if they correspond to different coverage
  types or if they do not reference the same files.

  We consider that two data definitions correspond to the same files if 85%
  of the files are in both data definitions."
  [existing-dd new-dd]
  ;; `and` short-circuits, so the tree comparison runs only for the same type and subpath. Both
  ;; definitions need the :path-tree that data-defs-for-priority-filtering adds.
  (and (= (:coverage-type existing-dd) (:coverage-type new-dd))
       (subpath-compare (:subpath existing-dd) (:subpath new-dd))
       (<= 0.85 (path-tree-compare existing-dd new-dd))))

(defn- validate-result
  [repo-path available-commit-shas commit-sha analyzed-commit]
  ;; Returns commit-sha, so a nil sha also ends the caller's `when`.
  (if commit-sha
    (log/infof "Coverage data of commit %s applies to %s at %s" commit-sha repo-path analyzed-commit)
    (log/infof "None of the %d commits with coverage data applies to %s at %s"
               (count available-commit-shas) repo-path analyzed-commit))
  commit-sha)

(defn- new-validate-result
  [repo-path available-commit-shas applicable-commit-shas analyzed-commit]
  (log/infof "%d of the %d commits with coverage data apply to %s at %s"
             (count applicable-commit-shas) (count available-commit-shas) repo-path analyzed-commit)
  ;; seq turns an empty list of applicable shas into nil for the caller's `when`.
  (seq applicable-commit-shas))

(defn- applicable-coverage-data-for*
  [{:keys [git-client repo-path _coverage-data-fn analyzed-commit]} coverage-data-defs]
  (let [available-commit-shas (distinct (map :commit-sha coverage-data-defs))
        {:keys [commit-sha files-changed]} (most-applicable-commit git-client repo-path available-commit-shas analyzed-commit)]
    (when (validate-result repo-path available-commit-shas commit-sha analyzed-commit)
      (->> coverage-data-defs
           ;; Every definition of the chosen commit is kept, each tagged with the files changed
           ;; since that commit.
           (filter (partial commit-sha-is? commit-sha))
           (mapv #(assoc % :files-changed files-changed))))))

(defn replace-superseded-data-defs
  "We don't know which coverage-data-defs are still valid, or have
  been superseded by more recent data. 

  This function supposes that the `coverage-data-defs` are sorted by
  date, oldest first. It replaces the older version of any
  data-def that has been superseded. 

  In most cases, this should be called through
  `faster-replace-superseded-data-defs` which can help avoid a lot
  of unnecessary, repeated comparisons."
  [coverage-data-defs]
  ;; Each newer definition first drops any kept definition it supersedes and is then appended, so
  ;; the newest stays last. For [A line, B branch, C line with A's files] the result is [B C].
  (reduce (fn [kept new-dd]
            (conj (filterv #(not (data-def-supersedes? % new-dd)) kept) new-dd))
          []
          coverage-data-defs))

;; Only data definitions of the same coverage type and subpath can supersede each other.
(defn sublists
  [data-defs]
  ;; group-by keeps the input order inside each group, so each sublist stays oldest first.
  ;; Definitions in different groups could never supersede each other anyway.
  (vals (group-by (juxt :coverage-type :subpath) data-defs)))

(defn faster-replace-superseded-data-defs
  "This is an optimization around `replace-superseded-data-defs` that
  limits the number of comparisons required by breaking the original
  sequence into sub-sequences that are potentially comparable, thus
  eliminating many multiple comparisons.

  In the worst case of `replace-superseded-data-defs`, if no data def
  supersedes the first item added to the list, then every subsequent
  item is compared to the first. In cases where there are no items
  that match, then you end up with n^2 comparisons. This function helps by
  splitting n into multiple smaller ns when possible."
  [coverage-data-defs]
  ;; The output is grouped by [coverage-type subpath] rather than in the original overall order.
  (mapcat replace-superseded-data-defs (sublists coverage-data-defs)))

(defmulti long-hash-for (fn [git-client & _] (if (map? git-client) :function :command)))

(defmethod long-hash-for :command
  [git-client repo-path commit]
  ;; The ^{commit} suffix makes rev-parse resolve tags and short hashes to a full commit hash. On
  ;; failure the result is nil and the caller keeps the value it was given.
  (let [{:keys [exit out]} (shell/sh git-client "rev-parse" "--verify" (str commit "^{commit}") :dir repo-path)]
    (when (zero? exit)
      (str/trim out))))

(defmethod long-hash-for :function
  [{f :long-hash-for} repo-path commit]
  (f repo-path commit))

;; Takes the data definitions in priority order, most recent first.
(defn- ensure-analyzed-commit-is-first
  "We want to prioritize code coverage data with a sha that exactly
  matches the analysis commit. Ancestor commits that with more recent
  `:created-by` dates would break that logic. These are probably edge
  cases that could occur if code coverage is uploaded for an older
  branch."
  [analyzed-commit coverage-data-defs]
  ;; group-by on the boolean keeps each group's input order; with no exact match, exact is nil and
  ;; only the others remain.
  (let [{exact true others false} (group-by (partial commit-sha-is? analyzed-commit) coverage-data-defs)]
    (concat exact others)))

(defn- malformed-path?
  [path]
  (boolean (or (not (string? path))
               (str/includes? path "\\")
               ;; The -1 limit keeps trailing empty segments, so "src/", "/src" and "src//a.clj"
               ;; all contain "" and count as malformed.
               (some #{"" "." ".."} (str/split path #"/" -1)))))

(defn- log-and-swallow-fetch-exceptions
  "There's a possible race condition if (as we recommend) you run an
  analysis immediately after the upload. The housekeeping may take
  some time to complete, and since it runs in a future, it's possible
  that some of the data definitions sent to the analysis library are
  no longer valid. We need to be able to ignore these (ie. filter them
  out) without failing the entire analysis."
  [fetch-fn]
  (fn [data-def]
    (try
      (fetch-fn data-def)
      (catch Exception e
        ;; The failure becomes nil, which the keep below drops.
        (log/warn e "Could not fetch the coverage data of" (pr-str data-def))
        nil))))

(defn data-defs-for-priority-filtering
  "Fetches the coverage file and pre-computes the path-trees for each
  coverage data definition. Tries to avoid excessive memory use by not
  keeping the complete coverage data but keeps instead the more
  compact tree form. 

  Also filters out data definitions with invalid paths or when the
  data fetch fails.."
  [read-coverage-data-fn data-defs]
  (let [fetch (log-and-swallow-fetch-exceptions read-coverage-data-fn)]
    (into []
          (keep (fn [data-def]
                  ;; A nil fetch drops the definition. Data with no entries gives an empty path
                  ;; list, which is truthy, so it is kept with an empty tree.
                  (when-let [paths (some->> (fetch data-def) (map :path))]
                    (if (some malformed-path? paths)
                      (do (log/warn "Malformed paths in the coverage data of" (pr-str data-def))
                          nil)
                      ;; Each path becomes nested keys: "src/a.clj" becomes {"src" {"a.clj" {}}}.
                      (assoc data-def :path-tree (reduce #(assoc-in %1 (str/split %2 #"/") {}) {} paths))))))
          data-defs)))

;; Every data definition of the analyzed commit or an ancestor, with the files changed since, less
;; those superseded; the analyzed commit's own data supersedes its ancestors'.
(defn new-applicable-coverage-data-for*
  [{:keys [git-client repo-path read-coverage-data-fn analyzed-commit]} coverage-data-defs]
  (let [available-commit-shas (distinct (map :commit-sha coverage-data-defs))
        files-changed-since (into {}
                                  ;; Only the analyzed commit and its ancestors get an entry; the
                                  ;; analyzed commit maps to [] without a git call.
                                  (for [sha available-commit-shas
                                        :when (or (= sha analyzed-commit)
                                                  (is-ancestor? git-client repo-path sha analyzed-commit))]
                                    [sha (if (= sha analyzed-commit)
                                           []
                                           ;; A failing diff stores nil for that sha, so the filter
                                           ;; below drops its definitions even though the sha is
                                           ;; still counted as applicable.
                                           (vcs-files-changed git-client repo-path sha analyzed-commit))]))]
    ;; keys of an empty map is nil, so no applicable sha returns nil.
    (when (new-validate-result repo-path available-commit-shas (keys files-changed-since) analyzed-commit)
      (->> coverage-data-defs
           (filter (comp files-changed-since :commit-sha))
           (map #(assoc % :files-changed (files-changed-since (:commit-sha %))))
           reverse
           (ensure-analyzed-commit-is-first analyzed-commit)
           (data-defs-for-priority-filtering read-coverage-data-fn)
           reverse
           faster-replace-superseded-data-defs
           ;; The trees are only needed for the comparison and are dropped from the result.
           (mapv #(dissoc % :path-tree))))))

(defn applicable-coverage-data-for
  "Returns the data defs that are applicable to the specified repo-path"
  [{:keys [git-client repo-path analyzed-commit extended-coverage-data-matching read-coverage-data-fn]} coverage-data-defs]
  (let [options {:git-client git-client
                 :repo-path repo-path
                 :read-coverage-data-fn read-coverage-data-fn
                 :analyzed-commit (or (long-hash-for git-client repo-path analyzed-commit) analyzed-commit)}]
    (if extended-coverage-data-matching
      (new-applicable-coverage-data-for* options coverage-data-defs)
      ;; The older path keeps the definitions of a single commit and fetches no coverage data; the
      ;; extended one can keep definitions of many commits.
      (applicable-coverage-data-for* options coverage-data-defs))))
