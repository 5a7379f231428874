;; Property definitions of the pull-request integrations: each property's id and whether it is a
;; secret, which is stored encrypted.
(ns ixravan.features.config.pr-config)

(def ^:private secret-properties #{:secret :private-key :password})

(def ^:private onprem-property-ids
  {"github-app"       [:app-id :private-key :secret]
   "gitlab"           [:api-url :host-url :password]
   "azure"            [:api-url :host-url :password]
   "bitbucket"        [:api-url :host-url :username :password]
   "bitbucket-server" [:api-url :host-url :password]
   "gerrit"           [:api-url :host-url :origin-url :username :password :user-hook?]})

(defn onprem-properties [provider]
  (for [id (onprem-property-ids provider)]
    {:id id :secret? (contains? secret-properties id)}))

;; The quality-gate settings of a project, also the properties of the quality-gates preset.
(def qg-properties-keys
  [:qg-preset
   :qg-new-code-health?
   :qg-critical-health-rules?
   :qg-advisory-health-rules?
   :qg-refactoring-goals?
   :qg-supervise-goals?
   :qg-hotspot-decline?
   :codeowners-for-critical-code?])
