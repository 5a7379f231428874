;; Parses and rewrites note entity strings of the form "protocol:value" and maps their repo-scoped
;; paths to files on disk. The protocol prefix is recognized only when it is a member of
;; shared-specs/entity-protocols; otherwise the whole string is treated as the value. A lookup from
;; repo directory name to repo path connects a scoped path to a full file path, and the matching
;; repo plus the analysis revisions give the git revision to query. extract-file-path-info runs
;; that whole chain for one note.
(ns lorvanor.features.notes.accessors
  (:require [lorvanor.features.notes.specs :as note-specs]
            [lorvanor.features.notes.shared-specs :as shared-specs]
            [clojure.spec.alpha :as s]
            [clojure.java.io :as io]
            [clojure.string :as string]
            [ixravan.features.util.spec :as spec]
            [evolutionary-metrics.mining.vcs :as vcs]
            [evolutionary-metrics.mining.file-patterns :as file-patterns])
  (:import [java.io File]))

(s/fdef entity-protocol?
  :args (s/cat :s ::note-specs/string)
  :ret (s/or :false boolean?
             :true shared-specs/entity-protocols))

;; Returns the matched protocol string, since a set returns the element it finds, or a falsy value
;; when there is no colon or the first segment is not a known protocol.
(defn entity-protocol?
  [s]
  (and (string/includes? s ":")
       (shared-specs/entity-protocols (first (string/split s #":")))))

(s/fdef entity-value
  :args (s/cat :s ::note-specs/string)
  :ret (s/nilable ::note-specs/string))

(defn entity-value
  "Trims away protocol if present, otherwise returns s."
  [s]
  (let [parts (string/split s #":")]
    ;; Only the first segment is dropped, so later colons survive the rejoin. For example,
    ;; "file:a:b" becomes "a:b". A bare "file:" splits to ["file"], next gives nil, and the join
    ;; yields "".
    (string/join ":" (if (shared-specs/entity-protocols (first parts))
                       (next parts)
                       parts))))

(defn path->file-entity
  [p]
  ;; Any known protocol on p is replaced by "file", and an unprefixed p simply gains the prefix.
  (str "file:" (entity-value p)))

(defn entity-protocol
  [entity]
  (let [found-protocol (first (string/split entity #":"))]
    (if (shared-specs/entity-protocols found-protocol)
      found-protocol
      nil)))

(s/fdef valid-entity?
  :args (s/cat :s string?)
  :ret boolean?)

(defn valid-entity?
  [s]
  (and (entity-protocol? s)
       ;; An entity is rejected when it has a protocol but nothing after it, which is the "" case
       ;; of entity-value.
       (not (empty? (entity-value s)))))

(s/fdef ensure-relative-path
  :args (s/cat :path ::note-specs/path)
  :ret ::note-specs/string)

(defn- ensure-relative-path
  [path]
  ;; Strips at most one leading slash.
  (if (= \/ (first path))
    (subs path 1)
    path))

(s/fdef update-entity
  :args (s/cat :f fn?
               :protocol (s/or :protocol ::note-specs/entity
                               :non-protocol ::note-specs/non-protocol-entity))
  :ret (s/or :protocol ::note-specs/entity
             :non-protocol ::note-specs/non-protocol-entity))

(defn update-entity
  "Applies a function to the value of an entity, ignoring the protocol, if present."
  [f entity]
  (if (entity-protocol? entity)
    ;; Re-attaches the same protocol, so f only ever sees and rewrites the value part.
    (str (entity-protocol entity) ":" (f (entity-value entity)))
    (f entity)))

(s/fdef entity-trim-project-root
  :args (s/cat :project-root ::note-specs/project-root
               :entity (s/or :protocol ::note-specs/entity
                             :non-protocol ::note-specs/non-protocol-entity))
  :ret (s/or :protocol ::note-specs/entity
             :non-protocol ::note-specs/non-protocol-entity))

(defn entity-trim-project-root
  "Removes the project root from a virtual path when the root directory
  of `entity` matches the name of the final directory of `project-root`."
  [project-root entity]
  (update-entity (fn [e]
                   ;; Only the final directory name of project-root is compared, not the full path.
                   (let [top-level (.getName ^File (io/file project-root))]
                     (if (string/starts-with? e (str top-level "/"))
                       ;; The inc skips the separator after the root name. For example, root
                       ;; "/w/proj" and "file:proj/src/a.clj" give "file:src/a.clj".
                       (ensure-relative-path (subs e (inc (count top-level))))
                       e)))
                 entity))

(defn maybe-trim-entity-protocol
  [entity]
  (if (entity-protocol entity)
    ;; Has the same effect as entity-value for known protocols and leaves other strings untouched.
    (string/join ":" (rest (string/split entity #":")))
    entity))

(s/fdef repo-paths->repo-lookup
  :args (s/cat :repo-paths (s/coll-of ::note-specs/path))
  :ret ::note-specs/repo-lookup)

(defn repo-paths->repo-lookup
  [repo-paths]
  ;; Keys are the last path segment. For example, ["/r/a" "/s/b"] gives {"a" "/r/a", "b" "/s/b"}.
  ;; When two repos share a directory name, zipmap keeps the later one.
  (zipmap (map #(.getName ^File (io/file %)) repo-paths) repo-paths))

(s/fdef repo-matching-path
  :args (s/cat :lookup ::note-specs/repo-lookup
               :path ::note-specs/path)
  :ret (s/nilable ::note-specs/string))

(defn- repo-matching-path
  "Given a list of repos and a path, find the repo that should contain
  the file."
  [lookup path]
  ;; The first part of the scoped path names the repo.
  (let [project-root (first (file-patterns/de-scope path))]
    ;; Returns nil when no repo in the lookup carries that name.
    (get lookup project-root)))

(s/fdef resolve-path
  :args (s/cat :lookup ::note-specs/repo-lookup
               :path ::note-specs/path)
  :ret (s/nilable ::note-specs/path))

(defn resolve-path
  "Given a path relative to project root (`path`), and a repo lookup
  table (`lookup`), return the full path of the given file. This does
  not check that the given file actually exists."
  [lookup path]
  ;; The scoped path still begins with the repo name, so it is joined to the repo's parent. For
  ;; example, {"a" "/r/a"} with "a/src/x.clj" gives "/r/a/src/x.clj". some-> yields nil when no
  ;; repo matches.
  (some-> (repo-matching-path lookup path)
          io/file
          .getParentFile ;; the repo path includes the repo, so strip
          ;; this off as we are dealing with paths in repos
          ;; that are relative to project root.
          (io/file (ensure-relative-path path))
          .getPath))

;;
;; Extract relevant information re. nested paths
;;

(defn last-file-rev
  [git-cmd head-commit repo-path file-name]
  (vcs/last-modification-to-file-relative-commit git-cmd
                                                 head-commit
                                                 repo-path
                                                 file-name))

(defn- last-head-revision
  [path repo-path revisions]
  ;; Picks the revision of the first analysis entry whose :repo equals repo-path, or nil when none
  ;; matches.
  (:revision (first (filter #(= repo-path (:repo %)) revisions))))

(s/fdef last-revision
  :args (s/cat :git-cmd ::spec/nonempty-string
               :entity-path ::note-specs/path
               :repo-path ::note-specs/repo-path
               :revisions (s/coll-of ::note-specs/analysis-revision))
  :ret ::note-specs/rev)

(defn last-revision
  "If possible, returns the git hash of the last commit where the given
  file was modified. If this is not found, returns the rev of the HEAD
  of the current analysis. "
  [git-cmd entity-path repo-path analysis-repo-revisions]
  ;; The result is whatever :rev the vcs lookup reports for the file relative to that head
  ;; revision; its :success? flag is not consulted here.
  (let [head-rev (last-head-revision repo-path repo-path analysis-repo-revisions)
        {:keys [success? rev]} (last-file-rev git-cmd head-rev repo-path entity-path)]
    rev))

(defn extract-file-path-info
  [git-cmd
   {:keys [repo-paths] :as project}
   {:keys [analysis-repo-revisions] :as analysis}
   {:keys [original-entity] :as note}]
  ;; The protocol is stripped before de-scoping. The second de-scoped part is the file path inside
  ;; the repo and is used for the git lookup, while the full scoped path is used for both repo
  ;; matching and path resolution.
  (let [repo-lookup (repo-paths->repo-lookup repo-paths)
        entity-path (entity-value original-entity)
        file-path (second (file-patterns/de-scope entity-path))
        resolved-original-path (resolve-path repo-lookup entity-path)
        repo-path (repo-matching-path repo-lookup entity-path)
        rev (last-revision git-cmd file-path repo-path analysis-repo-revisions)]
    {:repo-lookup-table repo-lookup
     :repo-path repo-path
     :resolved-original-path resolved-original-path
     :rev rev}))
