;; Where this application is reached from outside, for the webhooks that providers call.
(ns lorvanor.features.network.network-feature
  (:require [lorvanor.config :refer [env]]))

(defn ixravan-host-url
  "The host-url setting, else this machine on the HTTP port."
  [_db-spec]
  (or (env :host-url)
      (str "http://localhost:" (env :http-port) (env :context-path))))
