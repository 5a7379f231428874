;; Specs shared across features.
(ns ixravan.features.util.spec
  (:require [clojure.spec.alpha :as s]))

(s/def ::nonempty-string (s/and string? seq))
