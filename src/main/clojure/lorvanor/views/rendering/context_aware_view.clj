;; HTML responses from the Stencil templates under src/main/resources, and redirects within the
;; application's context path.
(ns lorvanor.views.rendering.context-aware-view
  (:require [lorvanor.config :refer [env]]
            [ring.util.response :as response]
            [stencil.core :as stencil]))

(defn as-content-path [path]
  (str (env :context-path) path))

(defn render [template data]
  (-> (response/response (stencil/render-file template data))
      (response/content-type "text/html; charset=utf-8")))

(defn redirect
  ([path] (response/redirect path))
  ([path status] (response/redirect path status)))
