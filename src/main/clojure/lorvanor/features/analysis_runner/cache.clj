;; Builds every project's cache location under the "cache" folder of the configured analysis
;; results root, deletes a project's cache tree there, and creates local project and xray cache
;; storages over that same folder.
(ns lorvanor.features.analysis-runner.cache
  (:require [babashka.fs :as fs]
            [lorvanor.config :refer [env]]
            [ixravan.cache.cache-storage :as cache-storage]
            [clojure.java.io :as io]))

(defn cache-path
  "Local storage path for the cache."
  [project-id]
  (-> (env :ixravan-analysis-results-root)
      (io/file "cache" (str project-id))))

;; Returns the deleted directory, or nil when deletion throws.
(defn delete-project-cache [project-id]
  (try
    (when-let [dir (cache-path project-id)]
      (fs/delete-tree dir)
      dir)
    (catch Exception e
      ;; failures to delete are ignored
      nil)))

(defn cache-storage [project-id]
  ;; Passes the shared cache root and the project id separately, not the cache path.
  (cache-storage/local-project-cache-storage
   (-> (env :ixravan-analysis-results-root)
       (io/file "cache"))
   project-id))

(defn xray-storage [project-id]
  (cache-storage/xray-cache
   (-> (env :ixravan-analysis-results-root)
       (io/file "cache"))
   project-id))
