;; Checks the preconditions for creating or changing a note, and returns a vector of a pass flag
;; and a map with a message and an HTTP status. One function checks the revision and that the path
;; names an existing regular file. The other checks that the project and analysis exist and that
;; the analysis is the project's latest.
(ns lorvanor.features.notes.validators
  (:require [clojure.java.io :as io]
            [lorvanor.features.analysis.analysis-feature :as analysis-feature]
            [lorvanor.features.notes.specs :as note-specs]
            [clojure.spec.alpha :as s]))

(s/fdef validate-new-file-note
        :args (s/cat :resolved-original-path ::note-specs/path
                     :rev ::note-specs/rev)
        :ret ::note-specs/note-validation)
(defn validate-new-file-note
  "Currently only works for file entities."
  [resolved-original-path rev]
  ;; Clauses run in order and the first failure decides the reply, so a nil rev reports "not
  ;; analyzed" even when the file is also missing.
  (cond
    (nil? rev)
    [false {:message "This repository has not been analyzed yet."
            :http-status 404}]

    (not (.exists (io/file resolved-original-path)))
    [false {:message (str "File does not exist: " resolved-original-path)
            :http-status 404}]

    ;; An existing directory fails here, also with a 404.
    (not (.isFile (io/file resolved-original-path)))
    [false {:message (str "Not a file: " resolved-original-path)
            :http-status 404}]

    ::looks-good [true {:message "Ok"
                        :http-status 200}]))

(defn validate-analysis
  "Ensure that we have a valid analysis and that it is the most recent analysis of the project."
  [{project-id :id :as project}
   {analysis-id :id :as analysis}]
  (cond
    ;; A nil project gives a nil project-id, which format prints as "null".
    (nil? project)
    [false {:message (format "Project %s not found" project-id)
            :http-status 404}]

    (nil? analysis)
    [false {:message (format "Analysis %s not found" analysis-id)
            :http-status 404}]

    ;; This is reached only when both maps are present. A stale analysis gives a 409, and success
    ;; returns just [true] with no map.
    (not (analysis-feature/latest-analysis-in-project? project-id analysis-id))
    [false {:message (format "Analysis %s is not the most recent analysis of project %s. Impossible to create or modify note."
                             analysis-id
                             project-id)
            :http-status 409}]

    :else [true]))
