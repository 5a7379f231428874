;; Tests personal access tokens on a fresh database per test: creating, validating, refusing,
;; paging and cleaning them up. It also covers the request path through the token middleware and
;; the whole app. User 1 is the admin, and a validity argument of -1 yields a token that is already
;; expired.
(ns lorvanor.auth.pat-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is testing use-fixtures]]
            [lorvanor.auth.pat :as pat]
            [lorvanor.auth.utils :as auth-utils]
            [lorvanor.database.db :as db]
            [lorvanor.server :as server]
            [lorvanor.test-db :refer [with-temp-db]]))

(use-fixtures :each with-temp-db)

;; Sends a GET for a route that does not exist through the whole app, with the token as a Bearer
;; header; an accepted token therefore gets 404, and a refused one gets 401.
(defn- request-with [token]
  ((server/app) {:request-method :get :uri "/nowhere" :headers {"authorization" (str "Bearer " token)}}))

(deftest a-valid-token-lets-the-user-in
  (let [{:keys [token]} (pat/create-user-token 1 30 {:description "ci"})
        seen (atom nil)
        handler (server/wrap-token (fn [req] (reset! seen req) {:status 200}))]
    (is (= 200 (:status (handler {:headers {"authorization" (str "Bearer " token)}}))))
    (is (= "admin" (:username (auth-utils/request->user @seen))))
    (is (auth-utils/admin? @seen))
    ;; Validating a token stamps a used-at time on its row.
    (is (some? (:used-at (first (pat/user-tokens 1)))))
    (is (= 404 (:status (request-with token))))))

(deftest unknown-expired-and-deleted-tokens-are-refused
  (let [expired (pat/create-user-token 1 -1 {})
        deleted (pat/create-user-token 1 30 {})]
    (pat/delete-token 1 (:id deleted))
    (doseq [token ["unknown" (:token expired) (:token deleted)]]
      (is (= {:error "Invalid token."} (pat/validate token)))
      (is (= 401 (:status (request-with token)))))
    (testing "the cleanup removes the expired token"
      ;; The deleted token is already gone from the list, while the expired one stays listed until
      ;; the cleanup runs.
      (is (= [(:id expired)] (map :id (pat/user-tokens 1))))
      ;; init-cleanup returns an executor; the test waits up to one second for it and then stops
      ;; it, so the expired row must be removed within that second.
      (.shutdownNow (doto (pat/init-cleanup) (.awaitTermination 1 java.util.concurrent.TimeUnit/SECONDS)))
      (is (empty? (pat/user-tokens 1))))))

(deftest a-user-of-an-inactive-provider-is-refused
  (let [{:keys [token]} (pat/create-user-token 1 30 {})]
    ;; With every auth provider inactive, a token that is otherwise valid is refused as "Inactive
    ;; user." instead of "Invalid token.".
    (jdbc/execute! (db/persistent-connection) ["UPDATE auth_providers SET active = FALSE"])
    (is (= {:error "Inactive user."} (pat/validate token)))))

(deftest tokens-are-listed-per-user-and-paged
  (let [ids (mapv #(:id (pat/create-user-token 1 30 {:description (str "t" %)})) (range 3))]
    ;; user-tokens lists a user's tokens in creation order.
    (is (= ids (map :id (pat/user-tokens 1))))
    ;; Page 1 with a page size of 2 holds only the third token, so page numbers start at 0.
    (is (= [(ids 2)] (map :id (pat/all-tokens 1 2))))
    (is (= "admin" (:name (first (pat/all-tokens 0 2)))))))
