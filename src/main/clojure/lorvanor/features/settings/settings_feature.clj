;; Registers the remote service's pull-request provider presets with the shared presets
;; multimethods and wraps the presets store for the settings pages. For each "pr-*" category it
;; adds two things: a find-uses query that lists projects using the preset, and a properties list
;; drawn from that provider's on-prem property definitions. The wrapper functions open a persistent
;; connection on each call. Listing, creating and updating are scoped to group-id nil, so they act
;; on global presets. Create and update pass crypto/maybe-encrypt for the stored values.
(ns lorvanor.features.settings.settings-feature
  (:require [lorvanor.database.db :as db]
            [clojure.java.jdbc :as jdbc]
            [ixravan.crypto.crypto :as crypto]
            [ixravan.features.config.pr-config :as pr-config]
            [ixravan.features.config.presets :as presets]))

;; Pull request
(defn pr-find-provider-uses [preset provider db-spec]
  ;; The preset id is compared as a string because the webhook_providers_config row keeps it in
  ;; setting_value under the 'preset-id' key; each result row holds a project's id and name.
  (jdbc/query db-spec ["select p.id, p.name from projects p
                inner join webhook_providers wp on (p.id = wp.project_id and wp.TYPE = ?)
                inner join webhook_providers_config wpc on (wp.id = wpc.provider_id and wpc.setting_key = 'preset-id'
                and wpc.setting_value = ?)" provider (str (:id preset))]))

(defmethod presets/find-uses "pr-github-app" [preset db-spec]
  (pr-find-provider-uses preset "github-app" db-spec))
(defmethod presets/find-uses "pr-gitlab" [preset db-spec]
  (pr-find-provider-uses preset "gitlab" db-spec))
(defmethod presets/find-uses "pr-azure" [preset db-spec]
  (pr-find-provider-uses preset "azure" db-spec))
(defmethod presets/find-uses "pr-bitbucket" [preset db-spec]
  (pr-find-provider-uses preset "bitbucket" db-spec))
(defmethod presets/find-uses "pr-bitbucket-server" [preset db-spec]
  (pr-find-provider-uses preset "bitbucket-server" db-spec))
(defmethod presets/find-uses "pr-gerrit" [preset db-spec]
  (pr-find-provider-uses preset "gerrit" db-spec))

;; Keeps the provider's properties whose :id is among props, in the order pr-config returns them
;; rather than the order given here; ids it does not define are simply absent from the result.
(defn pr-props [provider & props]
  (filter (comp (set props) :id) (pr-config/onprem-properties provider)))

(defmethod presets/properties "pr-github-app" [params]
  (pr-props "github-app" :secret :private-key :app-id))
(defmethod presets/properties "pr-gitlab" [params]
  (pr-props "gitlab" :password :api-url :host-url))
(defmethod presets/properties "pr-azure" [params]
  (pr-props "azure" :password :api-url :host-url))
(defmethod presets/properties "pr-bitbucket" [params]
  (pr-props "bitbucket" :username :password :api-url :host-url))
(defmethod presets/properties "pr-bitbucket-server" [params]
  (pr-props "bitbucket-server" :password :api-url :host-url))
(defmethod presets/properties "pr-gerrit" [params]
  (pr-props "gerrit" :username :password :api-url :host-url :origin-url :user-hook?))

;; Maps each category to its view template; "pr-quality-gates" has a template but no find-uses or
;; properties method in this namespace.
(def templates
  {"pr-github-app" "lorvanor/views/settings/pr-github-app.html"
   "pr-gitlab" "lorvanor/views/settings/pr-gitlab.html"
   "pr-azure" "lorvanor/views/settings/pr-azure.html"
   "pr-bitbucket" "lorvanor/views/settings/pr-bitbucket.html"
   "pr-bitbucket-server" "lorvanor/views/settings/pr-bitbucket-server.html"
   "pr-gerrit" "lorvanor/views/settings/pr-gerrit.html"
   "pr-quality-gates" "lorvanor/views/settings/pr-quality-gates.html"})

(defn get-settings-for
  "Fetches a preset that is in use and checks if it is a valid choice (i.e. to prevent
  people from using presets that they cannot access be used)."
  [id category _project-id]
  ;; An empty id returns nil without touching the database, and a preset from another category also
  ;; yields nil; the project id is ignored.
  (when-let [ret (and (not= "" id)
                      (presets/get-settings (db/persistent-connection) id {}))]
    (when
     (= (:category ret) category)
      ret)))

(defn get-settings [id]
  (presets/get-settings (db/persistent-connection) id {}))

(defn invert-active [id]
  (presets/invert-active (db/persistent-connection) id))

(defn delete-settings [id]
  (presets/delete-settings (db/persistent-connection) id))

(defn get-global-settings [page pagelen]
  (presets/list-settings (db/persistent-connection) {:group-id nil} page pagelen))

(defn create-settings [params]
  (presets/create-settings (db/persistent-connection) {:group-id nil} crypto/maybe-encrypt params))

(defn init-settings [category]
  (presets/new-properties category))

(defn global-settings-map [db-spec types]
  (presets/available-settings db-spec {:group-id nil} types))

(defn update-settings [params]
  (presets/update-settings
   (db/persistent-connection) {:group-id nil} crypto/maybe-encrypt params))

(defn find-singleton [category]
  ;; Yields the first non-nil :id among the category's presets, or nil when the category has none.
  (some :id (presets/settings-ids-by-category (db/persistent-connection) category)))
