;; Specs of notes: entities ("protocol:value", or a bare value without a known protocol), paths,
;; the repositories and revisions of an analysis, new notes and the results of their validation.
(ns lorvanor.features.notes.specs
  (:require [clojure.spec.alpha :as s]
            [clojure.string :as string]
            [ixravan.features.util.spec :as spec]
            [lorvanor.features.notes.shared-specs :as shared-specs]))

(defn- known-protocol
  [s]
  (and (string/includes? s ":")
       (shared-specs/entity-protocols (first (string/split s #":")))))

(s/def ::string string?)
(s/def ::path ::spec/nonempty-string)
(s/def ::project-root ::path)
(s/def ::repo-path (s/nilable ::path))
(s/def ::repo-lookup (s/map-of ::string ::path))
(s/def ::rev (s/nilable ::spec/nonempty-string))

(s/def ::repo ::path)
(s/def ::revision ::spec/nonempty-string)
(s/def ::analysis-revision (s/keys :req-un [::repo ::revision]))

(s/def ::entity (s/and string?
                       known-protocol
                       #(seq (second (string/split % #":" 2)))))
(s/def ::non-protocol-entity (s/and string? (complement known-protocol)))

(s/def ::original-entity ::entity)
(s/def ::new-note-without-rev (s/keys :req-un [::original-entity]))

(s/def ::message string?)
(s/def ::http-status int?)
(s/def ::note-validation (s/tuple boolean? (s/keys :req-un [::message ::http-status])))
