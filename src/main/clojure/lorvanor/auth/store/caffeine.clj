;; Ring session store backed by a Caffeine cache whose entries expire after going unaccessed for a
;; set time; caffeine-store builds the cache and wraps it in CaffeineStore for the session
;; middleware.
(ns ^{:doc "a session store using caffeine where the session is timeout if idle"} lorvanor.auth.store.caffeine
  (:require [ring.middleware.session.store :as store])
  (:import (java.util UUID)
           (com.github.benmanes.caffeine.cache Caffeine)
           (java.util.concurrent TimeUnit)))

(deftype CaffeineStore [cache]
  store/SessionStore
  (delete-session [_ key]
    (when key
      (.invalidate cache key))
    nil)
  (write-session [_ key data]
    ;; A nil key means a new session, so it gets a random UUID key, which is returned to the
    ;; caller.
    (let [key (or key (str (UUID/randomUUID)))]
      (.put cache key data)
      key))
  (read-session [_ key]
    (when key
      (.getIfPresent cache key))))

(defn caffeine-store
  {:arglists '([session-max-idle])}
  [session-max-idle]
  (let [cache (-> (Caffeine/newBuilder)
                  ;; The idle limit is in seconds; for example, 1800 drops a session 30 minutes
                  ;; after its last read or write.
                  (.expireAfterAccess session-max-idle TimeUnit/SECONDS)
                  .build)]
    (->CaffeineStore cache)))
