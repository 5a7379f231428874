;; Tests the session store: writing with a nil key creates a new string key, rewriting with an
;; existing key keeps that key, and deleted, nil or idle-expired keys read as nil.
(ns lorvanor.auth.store.caffeine-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.auth.store.caffeine :refer [caffeine-store]]
            [ring.middleware.session.store :as store]))

(deftest write-read-delete
  (let [s (caffeine-store 60)
        k (store/write-session s nil {:user 1})]
    (is (string? k))
    (is (= {:user 1} (store/read-session s k)))
    (is (= k (store/write-session s k {:user 2})))
    (is (= {:user 2} (store/read-session s k)))
    (store/delete-session s k)
    (is (nil? (store/read-session s k)))
    (is (nil? (store/read-session s nil)))))

(deftest idle-session-expires
  (let [s (caffeine-store 1)
        k (store/write-session s nil {:user 1})]
    ;; Sleeping 1200 ms outlasts the idle limit of the store built with 1.
    (Thread/sleep 1200)
    (is (nil? (store/read-session s k)))))
