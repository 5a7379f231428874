;; Personal access tokens. A new token is returned once, when it is made; only its SHA-256 hash is
;; stored. A token is valid until it expires or is deleted. The persistence carries the connection
;; function and the extra columns and join that the application adds to token queries.
(ns ixravan.features.security.pat
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [taoensso.timbre :as log])
  (:import (java.security MessageDigest SecureRandom)
           (java.sql Timestamp)
           (java.util Base64 HexFormat)
           (java.util.concurrent Executors TimeUnit)))

;; The persistence map that every function here takes. connection-fn is called anew for each
;; statement. extra-columns and join are spliced as text into the SELECT that select-tokens builds:
;; extra-columns after the fixed ut columns, join before WHERE.
(defrecord DbPATPersistence [connection-fn extra-columns join])

;; Lower-cases each column label and turns underscores into hyphens, so EXPIRES_AT comes back as
;; :expires-at.
(def ^:private identifiers
  {:identifiers #(-> % str/lower-case (str/replace "_" "-"))})

(defn- now [] (Timestamp. (System/currentTimeMillis)))

;; The lowercase hex SHA-256 of the token's UTF-8 bytes, 64 characters. Both storing and lookup go
;; through this, so a presented token matches only the hash stored for that same string.
(defn- token-hash [token-string]
  (.formatHex (HexFormat/of)
              (.digest (MessageDigest/getInstance "SHA-256") (.getBytes (str token-string) "UTF-8"))))

(defn- select-tokens [{:keys [extra-columns join]} where]
  (str "SELECT ut.id, ut.user_id, ut.description, ut.created_at, ut.expires_at, ut.used_at, "
       extra-columns " FROM user_tokens ut " join " WHERE " where))

;; Gives the token's row when its hash is stored and it has no expiry or an expiry still in the
;; future, otherwise nil. It does not stamp used_at; update-used-at does that separately.
(defn valid-token [{:keys [connection-fn] :as persistence} token-string]
  (first (jdbc/query (connection-fn)
                     [(select-tokens persistence "ut.token_hash = ? AND (ut.expires_at IS NULL OR ut.expires_at > ?)")
                      (token-hash token-string) (now)]
                     identifiers)))

;; The returned id is the :id of the inserted row's generated keys, or else the first value in that
;; map, whatever its key.
(defn create-user-token
  "Stores a new token for the user and returns it with its id: the only time the token is seen."
  [{:keys [connection-fn]} user-id expiry-days {:keys [description]}]
  ;; 32 random bytes, URL-safe Base64 without padding, make a 43-character token (256 bits / 6 bits
  ;; per character, rounded up).
  (let [bytes (byte-array 32)
        _ (.nextBytes (SecureRandom.) bytes)
        token (.encodeToString (.withoutPadding (Base64/getUrlEncoder)) bytes)
        created (now)
        row (first (jdbc/insert! (connection-fn) :user_tokens
                                 {:user_id     user-id
                                  :token_hash  (token-hash token)
                                  :description description
                                  :created_at  created
                                  :expires_at  (when expiry-days
                                                 ;; Expiry is counted in milliseconds from the
                                                 ;; creation time: 30 days adds 30*24*3600*1000 =
                                                 ;; 2,592,000,000 ms. Nil expiry-days stores no
                                                 ;; expiry, and such a token stays valid until it is
                                                 ;; deleted.
                                                 (Timestamp. (+ (.getTime created) (* expiry-days 24 3600 1000))))}))]
    {:id (or (:id row) (first (vals row))) :token token}))

;; Returns all of the user's tokens, expired ones included, in id order.
(defn user-tokens [{:keys [connection-fn] :as persistence} user-id]
  (jdbc/query (connection-fn) [(str (select-tokens persistence "ut.user_id = ?") " ORDER BY ut.id") user-id] identifiers))

;; page counts from 0. With page 2 and pagelen 20, the query skips 40 rows and returns rows 41 to
;; 60 in id order.
(defn all-tokens [{:keys [connection-fn] :as persistence} page pagelen]
  (jdbc/query (connection-fn)
              [(str (select-tokens persistence "1 = 1") " ORDER BY ut.id LIMIT ? OFFSET ?") pagelen (* page pagelen)]
              identifiers))

;; The user_id condition means that a token id belonging to another user deletes nothing.
(defn delete-token [{:keys [connection-fn]} user-id token-id]
  (jdbc/execute! (connection-fn) ["DELETE FROM user_tokens WHERE user_id = ? AND id = ?" user-id token-id]))

(defn update-used-at [{:keys [connection-fn]} token-id]
  (jdbc/execute! (connection-fn) ["UPDATE user_tokens SET used_at = ? WHERE id = ?" (now) token-id]))

(defn- delete-expired-tokens [{:keys [connection-fn]}]
  ;; execute! returns the update counts, and the first of them is the number of rows deleted. A row
  ;; with a NULL expires_at never matches, so it is kept.
  (let [[n] (jdbc/execute! (connection-fn) ["DELETE FROM user_tokens WHERE expires_at <= ?" (now)])]
    (log/infof "Removed %d expired tokens" n)))

(defn init-cleanup
  "Removes expired tokens now and then every hour. Returns the scheduler."
  [persistence]
  ;; A single thread runs the cleanup at once (initial delay 0) and then every hour until the
  ;; returned executor is shut down. The catch keeps one failure from suppressing all later runs,
  ;; which is what an exception escaping a fixed-rate task would do.
  (doto (Executors/newSingleThreadScheduledExecutor)
    (.scheduleAtFixedRate #(try (delete-expired-tokens persistence)
                                (catch Exception e (log/warn e "Token cleanup failed")))
                          0 1 TimeUnit/HOURS)))
