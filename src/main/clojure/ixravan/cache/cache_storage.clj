;; A project's cache folders under a cache root: the local project cache and, inside it, the
;; X-Ray cache.
(ns ixravan.cache.cache-storage
  (:require [clojure.java.io :as io]))

(defn local-project-cache-storage [cache-root project-id]
  (doto (io/file cache-root (str project-id))
    .mkdirs))

(defn xray-cache [cache-root project-id]
  (doto (io/file (local-project-cache-storage cache-root project-id) "xray")
    .mkdirs))
