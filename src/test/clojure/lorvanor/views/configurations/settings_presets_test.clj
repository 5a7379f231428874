;; Tests the settings presets pages through the whole app: creating, listing, editing, toggling and
;; deleting presets, paging, the quality-gates singleton, delete blockers and admin-only access.
;; Each test gets a fresh database and a fixed encryption key, which the secret fields need to be
;; stored. Forms are sent as hand-built multipart bodies with the boundary "b".
(ns lorvanor.views.configurations.settings-presets-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [clojure.test :refer [deftest is testing use-fixtures]]
            [lorvanor.auth.pat :as pat]
            [lorvanor.config :as config]
            [lorvanor.database.db :as db]
            [lorvanor.features.settings.settings-feature :as feature]
            [lorvanor.server :as server]
            [lorvanor.test-db :refer [with-temp-db]]))

(use-fixtures :each with-temp-db
  ;; This fixture runs inside with-temp-db and sets the encryption key for the whole test.
  (fn [f] (with-redefs [config/env (assoc config/env :encryption-key "test-key")] (f))))

;; Each call makes a new token for user 1, the admin, and splits off the query string. Each form
;; entry becomes one multipart part named after its key. Without a form, no body or content type is
;; sent.
(defn- request
  ([method uri] (request method uri nil))
  ([method uri form]
   (let [token (:token (pat/create-user-token 1 1 {}))
         [path query] (str/split uri #"\?")
         body (apply str (for [[k v] form]
                           (str "--b\r\nContent-Disposition: form-data; name=\"" (name k) "\"\r\n\r\n" v "\r\n")))]
     ((server/app) (cond-> {:request-method method :uri path :query-string query
                            :headers {"authorization" (str "Bearer " token)}}
                     form (-> (assoc-in [:headers "content-type"] "multipart/form-data; boundary=b")
                              ;; The body ends with the closing boundary "--b--".
                              (assoc :body (java.io.ByteArrayInputStream. (.getBytes (str body "--b--\r\n"))))))))))

;; Reads the presets straight from the table in id order, with kv as the raw stored string.
(defn- presets []
  (jdbc/query (db/persistent-connection) ["SELECT id, label, active, kv FROM settings_presets ORDER BY id"]))

(deftest presets-are-created-listed-edited-toggled-and-deleted
  ;; init=pr-gitlab renders an empty form for that category, which includes an api-url field.
  (is (str/includes? (:body (request :get "/configuration/settings?init=pr-gitlab")) "name=\"api-url\""))
  ;; A POST to the path with the trailing slash creates a preset, and the response lists its label.
  (is (str/includes? (:body (request :post "/configuration/settings/" {:category "pr-gitlab" :label "Our GitLab"
                                                                        :api-url "https://gitlab.test/api" :password "s3cret"}))
                     "Our GitLab"))
  (request :post "/configuration/settings/" {:category "pr-gerrit" :label "Gerrit" :username "bot" :user-hook? "true"})
  ;; The GitLab preset was created first, so it has the lower id.
  (let [[gitlab gerrit] (presets)
        id (:id gitlab)]
    ;; kv is stored as JSON; the Gerrit preset has no secret, so its username can be read in the
    ;; stored text.
    (is (str/includes? (:kv gerrit) "\"username\":\"bot\""))
    (testing "the secret is stored encrypted, other values as they are"
      ;; The raw row must not contain the password, while get-settings returns kv decoded into a
      ;; map.
      (is (not (str/includes? (:kv gitlab) "s3cret")))
      (is (= "https://gitlab.test/api" (get-in (feature/get-settings id) [:kv :api-url]))))
    (is (str/includes? (:body (request :get (str "/configuration/settings/" id))) "https://gitlab.test/api"))
    ;; Editing answers with a 303 redirect.
    (is (= 303 (:status (request :post (str "/configuration/settings/" id) {:category "pr-gitlab" :label "Renamed" :api-url "https://x.test"}))))
    (is (= ["Renamed" "https://x.test"] ((juxt :label (comp :api-url :kv)) (feature/get-settings id))))
    ;; The same deactivate route toggles the flag: the first call sets active to false and the
    ;; second sets it back to true.
    (request :post (str "/configuration/settings/" id "/deactivate"))
    (is (false? (:active (first (presets)))))
    (request :post (str "/configuration/settings/" id "/deactivate"))
    (is (true? (:active (first (presets)))))
    ;; Deleting redirects, and only the Gerrit preset remains.
    (is (= 303 (:status (request :post (str "/configuration/settings/" id "/delete")))))
    (is (= ["Gerrit"] (map :label (presets))))))

(deftest the-list-pages-by-one-hundred
  (jdbc/insert-multi! (db/persistent-connection) :settings_presets
                      ;; 101 presets are one more than a page of 100, so a second page exists.
                      (for [i (range 101)] {:category "pr-gitlab" :label (str "p" i) :active true :kv "{}"}))
  (is (str/includes? (:body (request :get "/configuration/settings")) "next page"))
  ;; page=1 is the second page; it holds p100, the 101st preset, and offers no further page.
  (let [second-page (:body (request :get "/configuration/settings?page=1"))]
    (is (str/includes? second-page "p100"))
    (is (not (str/includes? second-page "next page")))))

(deftest quality-gates-are-a-singleton
  (request :post "/configuration/settings/" {:category "pr-quality-gates" :label "Gates" :qg-hotspot-decline? "true"})
  (let [id (:id (first (presets)))]
    ;; Once a quality-gates preset exists, the list no longer offers to create another one.
    (is (not (str/includes? (:body (request :get "/configuration/settings")) "init=pr-quality-gates")))
    (is (= (str "/configuration/settings/" id)
           ;; Asking to create a second one redirects to the existing preset instead.
           (get-in (request :get "/configuration/settings?init=pr-quality-gates") [:headers "Location"])))
    (testing "a preset of another category is refused"
      ;; get-settings-for returns the preset only when the requested category matches the stored
      ;; one.
      (is (= id (:id (feature/get-settings-for (str id) "pr-quality-gates" 1))))
      (is (nil? (feature/get-settings-for (str id) "pr-gitlab" 1))))))

(deftest a-used-preset-lists-its-project-as-a-delete-blocker
  (request :post "/configuration/settings/" {:category "pr-gitlab" :label "Used"})
  (let [db (db/persistent-connection)
        id (:id (first (presets)))
        project (:id (first (jdbc/insert! db :projects {:name "billing"})))
        provider (:id (first (jdbc/insert! db :webhook_providers {:project_id project :type "gitlab"})))]
    ;; A webhook provider config whose preset-id names the preset makes the owning project block
    ;; its deletion.
    (jdbc/insert! db :webhook_providers_config {:provider_id provider :setting_key "preset-id" :setting_value (str id)})
    (is (str/includes? (:body (request :get (str "/configuration/settings/" id))) "Used by the project billing"))))

(deftest a-post-without-a-category-is-not-matched
  ;; Without a category no route matches, so the response is 404.
  (is (= 404 (:status (request :post "/configuration/settings/" {:label "No category"})))))

(deftest only-admins-reach-the-configuration
  ;; Changing user 1's principals from admin to dev takes away access to the configuration, which
  ;; gives 403.
  (jdbc/execute! (db/persistent-connection) ["UPDATE users_with_principals SET principals = 'dev' WHERE id = 1"])
  (is (= 403 (:status (request :get "/configuration/settings")))))
