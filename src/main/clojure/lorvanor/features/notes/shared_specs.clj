;; The protocols that a note entity may start with, as in "file:repo/src/a.clj".
(ns lorvanor.features.notes.shared-specs)

(def entity-protocols #{"file"})
