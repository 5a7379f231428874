;; Tests the project configuration page through the whole app and the validation functions behind
;; it. Each test gets a fresh database, a temporary git repository with the branches main and
;; feature, and project 1 "demo", whose stored config lists that repository. Requests are multipart
;; with the boundary "B", and the importarchfile field goes up as an uploaded file named arch.csv.
(ns lorvanor.views.projects.analysis-configuration-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.java.shell :as shell]
            [clojure.string :as str]
            [clojure.test :refer [deftest is use-fixtures]]
            [lorvanor.auth.pat :as pat]
            [lorvanor.database.db :as db]
            [lorvanor.features.architectural.transformations-feature :as transformations]
            [lorvanor.features.project.project-feature :as project-feature]
            [lorvanor.features.vcs.git :as git]
            [lorvanor.server :as server]
            [lorvanor.test-db :refer [temp-dir with-temp-db]]))

(use-fixtures :each with-temp-db)

(defn- git-repo []
  (let [dir (temp-dir)]
    ;; git cannot create a branch before the first commit, so an empty commit on main comes first;
    ;; the checkout stays on main.
    (shell/sh "sh" "-c" "git init -q -b main && git -c user.name=a -c user.email=a@b commit -q --allow-empty -m x && git branch feature" :dir dir)
    dir))

(defn- project-with [repo]
  ;; The fresh database gives this project id 1; its config is stored as an EDN string. The
  ;; function returns a token for user 1.
  (jdbc/insert! (db/persistent-connection) :projects {:name "demo" :config (pr-str {:repo-paths [repo]})})
  (:token (pat/create-user-token 1 30 {})))

(defn- request [token method & [fields]]
  ;; The multipart content type is always sent; a GET without fields gets a body of just the
  ;; closing boundary.
  ((server/app) {:request-method method :uri "/projects/1/configuration"
                 :headers {"authorization" (str "Bearer " token)
                           "content-type" "multipart/form-data; boundary=B"}
                 :body (java.io.ByteArrayInputStream.
                        (.getBytes (str (str/join (for [[k v] fields]
                                                    (str "--B\r\nContent-Disposition: form-data; name=\"" k "\""
                                                         ;; Only importarchfile gets a filename, which makes
                                                         ;; it a file part.
                                                         (when (= k "importarchfile") "; filename=\"arch.csv\"")
                                                         "\r\n\r\n" v "\r\n")))
                                        "--B--\r\n")))}))

(deftest the-page-shows-the-current-branches
  (let [repo (git-repo)
        {:keys [status body]} (request (project-with repo) :get)]
    (is (= 200 status))
    ;; The page shows the repository path followed by its branch input, filled with the current
    ;; branch main.
    (is (str/includes? body (str "value=\"" repo "\"></td><td><input name=\"repositories[0][branch]\" value=\"main\"")))))

(deftest a-change-is-saved
  (let [repo (git-repo)
        response (request (project-with repo) :post
                          {"repositories[0][repo-path]" repo "repositories[0][branch]" "feature"
                           "exclusionfilter" " *.md ; docs/** " "ticket-id-uri-template" "https://t/{ticket-id}"
                           "temporal-coupling-filters[0][name]" "api" "temporal-coupling-filters[0][pattern-1]" "a/**"
                           "temporal-coupling-filters[0][pattern-2]" "b/**" "importarchfile" "src/billing/**,Billing\n"})
        project (project-feature/get-project-by-id (db/persistent-connection) 1)]
    ;; A successful save redirects with 302 back to the configuration page.
    (is (= 302 (:status response)))
    (is (= "/projects/1/configuration" (get-in response [:headers "Location"])))
    (is (= ["*.md;docs/**" "https://t/{ticket-id}" [{:name "api" :pattern-1 "a/**" :pattern-2 "b/**"}]]
           ((juxt :exclusionfilter :ticket-id-uri-template :temporal-coupling-filters) project)))
    (is (= [{:pattern "src/billing/**" :transformation "Billing"}]
           (transformations/transformations-for (db/persistent-connection) 1)))
    ;; Saving checks out the chosen branch in the repository.
    (is (= "feature" (:branch (first (git/current-branches (db/persistent-connection) project [repo])))))))

(deftest a-faulty-change-shows-each-error
  (let [repo (git-repo)
        {:keys [status body]} (request (project-with repo) :post
                                       {"repositories[0][repo-path]" repo "ticket-id-uri-template" "https://t/"
                                        "pair-programming-pattern" "(" "temporal-coupling-filters[0][name]" "api"
                                        "importarchfile" "src/**\n"})]
    ;; Errors re-render the page with 200 instead of redirecting, and every message is listed.
    (is (= 200 status))
    (is (every? #(str/includes? body %)
                ["does not contain {ticket-id}" "pair programming pattern is no valid"
                 "filter api needs a name and two patterns" "arch.csv, line 1: expected"]))
    ;; Nothing is saved on error, so the template stays nil.
    (is (nil? (:ticket-id-uri-template (project-feature/get-project-by-id (db/persistent-connection) 1))))))

(deftest a-project-the-user-may-not-see-is-refused
  (let [token (project-with (git-repo))]
    ;; User 2 has only the dev principal, so the project is refused with 403, while the admin
    ;; asking for the unknown project 9 gets 404.
    (jdbc/insert! (db/persistent-connection) :users_with_principals {:id 2 :name "dev" :provider "local" :principals "dev"})
    (is (= 403 (:status (request (:token (pat/create-user-token 2 30 {})) :get))))
    (is (= 404 (:status ((server/app) {:request-method :get :uri "/projects/9/configuration"
                                       :headers {"authorization" (str "Bearer " token)}}))))))

(deftest the-rules-of-a-configuration
  (let [db-spec (db/persistent-connection)
        repo (git-repo)]
    (is (= ["Temporal coupling by ticket ID needs a ticket ID pattern."]
           ;; The by-ticket-id strategy with an empty ticket pattern is refused.
           (project-feature/validate-temporal-coupling-strategy {:temporal-coupling-strategy "by-ticket-id" :ticketidpattern ""})))
    ;; "a[" is an unclosed character class, which gives one error.
    (is (= 1 (count (project-feature/validate-pair-programming-regex {:pair-programming-author-message-pattern "a["}))))
    (is (= 1 (count (transformations/csv-transformation-result-as-validation-error
                     ;; An unterminated quote in the CSV gives one error, reported for the named
                     ;; file.
                     (transformations/csv->transformations (java.io.StringReader. "\"a,b") "x.csv")))))
    (is (= ["A project needs at least one repository."] (project-feature/validation-update-errors-in db-spec {})))
    ;; A path that does not exist is reported as no git repository.
    (is (= ["/nowhere is no git repository."] (project-feature/validation-update-errors-in db-spec {:repo-paths ["/nowhere"]})))
    (is (= [false "Remote repositories need a local path to be cloned to."]
           ;; A remote URL with an empty local path gives a false flag and a message.
           (project-feature/update-possible-remote-git-repos db-spec 1 ["https://h/r.git"] "" "git")))
    ;; Checking out a branch that does not exist gives a message with this prefix; the rest of it
    ;; comes from git.
    (is (str/starts-with? (first (git/checkout-selected-branches db-spec {:repos-with-branches [{:repo-path repo :branch "nope"}]}))
                          (str "Could not check out the branch nope in " repo ": ")))))
