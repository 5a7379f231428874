;; Ring handlers for settings presets under /settings: listing them, creating, editing and updating
;; them, deleting them, and toggling whether they are active. The list page loads stored presets
;; 100 per page and swaps each category key for its display name from category-map. It offers only
;; categories still available for a new preset. A list request carrying an "init" query parameter
;; shows no list; it goes to that category's existing singleton preset or to an empty form. Create
;; and update POSTs are wrapped in multipart parameter parsing, and update, delete and toggle end
;; in a :see-other redirect.
(ns lorvanor.views.configurations.settings-presets
  (:require [lorvanor.config :as config]
            [lorvanor.database.db :as db]
            [lorvanor.features.network.network-feature :as network]
            [lorvanor.features.settings.settings-feature :as feature]
            [lorvanor.views.configurations.tabs :as tabs]
            [lorvanor.views.rendering.context-aware-view :as view]
            [compojure.core :refer [context defroutes GET POST]]
            [ring.middleware.multipart-params :as mp]))

;; Maps category keys to display names; it is also the full set of categories offered for new
;; presets.
(def category-map
  {"pr-github-app"      "PR Check - Github App"
   "pr-gitlab"          "PR Check - GitLab"
   "pr-azure"           "PR Check - Azure DevOps"
   "pr-bitbucket"       "PR Check - Bitbucket"
   "pr-bitbucket-server" "PR Check - Bitbucket Server"
   "pr-gerrit"          "PR Check - Gerrit"
   "pr-quality-gates"   "PR Quality Gates"})

;; Categories that drop out of the offered list once a preset of that category exists.
(def singleton-presets
  ["pr-quality-gates"])

;; Looks up stored settings for the singleton categories and dissocs each one found from
;; category-map. If a pr-quality-gates preset exists, six categories remain.
(defn available-categories []
  (let [existing (feature/global-settings-map (db/persistent-connection) singleton-presets)]
    (reduce
     (fn [categories singleton-category]
       (if (contains? existing singleton-category)
         (dissoc categories singleton-category)
         categories))
     category-map
     singleton-presets)))

;; Renders the category's form with defaults from init-settings and stores nothing.
(defn new-empty-page [category]
  (view/render (feature/templates category)
               {:item       {:category category
                             :kv       (feature/init-settings category)}
                :host-url (network/ixravan-host-url (db/persistent-connection))}))

;; Redirects to an existing singleton preset of the category, otherwise renders an empty form for it.
(defn init-preset
  [category]
  (if-let [id (feature/find-singleton category)]
    (view/redirect (view/as-content-path (str "/configuration/settings/" id)))
    (new-empty-page category)))

(defn- settings-list-page
  ([request]
   (settings-list-page request nil))
  ([request validation-errors]
   ;; An "init" query parameter takes precedence over the list.
   (if-let [init-category (get-in request [:query-params "init"])]
     (init-preset init-category)
     ;; next-page is true only for a full page: 100 items gives true and 99 gives false. A full
     ;; last page therefore still links to an empty next page.
     (let [pagelen      100
           page         (parse-long (get-in request [:query-params "page"] "0"))
           items        (feature/get-global-settings page pagelen)
           query-string (:query-string request)
           context      {:page              page
                         :query-string      (if (not-empty query-string)
                                              ;; Keeps the incoming query string for links,
                                              ;; prefixed with "?" when present.
                                              (str "?" query-string)
                                              "")
                         :items             (mapv #(update % :category category-map) items)
                         :categories        (available-categories)
                         :validation-errors validation-errors
                         :configuration-tabs (tabs/configuration-tabs request "settings")
                         :next-page         (= pagelen (count items))}]
       (view/render "lorvanor/views/configuration/settings-list-view.html" context)))))

(defn- delete-settings-presets
  [request]
  (feature/delete-settings (:setting-id (:params request)))
  (view/redirect (view/as-content-path "/configuration/settings") :see-other))

(defn- deactivate-settings-preset
  [request]
  (let [{:keys [setting-id]} (:params request)]
    ;; Passes the id to invert-active, then returns to the list.
    (feature/invert-active setting-id)
    (view/redirect (view/as-content-path "/configuration/settings") :see-other)))

(defn settings-update!
  [req]
  (let [id (:setting-id (:params req))]
    ;; All form params, including setting-id, go to update-settings; the redirect returns to that
    ;; preset's edit page.
    (feature/update-settings (:params req))
    (view/redirect (view/as-content-path (str "/configuration/settings/" id)) :see-other)))

;; Creates the preset when the submitted form carries a label, otherwise shows an empty form.
(defn settings-new-page
  [{:keys [params] :as req}]
  ;; Returns nil without a category, so Compojure treats the route as unmatched.
  (when-let [category (:category (:params req))]
    ;; A label marks a submitted form; its absence means only an empty form is wanted. After
    ;; creating, the list is rendered directly rather than redirected to.
    (if (contains? params :label)
      (do (feature/create-settings (:params req))
          (settings-list-page req nil))
      (new-empty-page category))))

(defn settings-edit-page
  [req]
  ;; Returns nil for an unknown id, so the route falls through.
  (when-let [item (feature/get-settings (:setting-id (:params req)))]
    (view/render (feature/templates (:category item))
                 {:item            item
                  :delete-blockers (mapv :name (:uses item))
                  :host-url        (network/ixravan-host-url (db/persistent-connection))})))

;; Only the create and update POSTs parse multipart bodies; delete and deactivate use plain params.
(defroutes admin-routes
  (context "/settings" []
    (GET "/" [] settings-list-page)
    (context "/:setting-id" []
      (GET "/" [] settings-edit-page)
      (mp/wrap-multipart-params (POST "/" [] settings-update!))
      (POST "/delete" [] delete-settings-presets)
      (POST "/deactivate" [] deactivate-settings-preset))
    (mp/wrap-multipart-params (POST "/" [] settings-new-page))))
