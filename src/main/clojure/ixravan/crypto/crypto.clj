;; Encryption of secret settings with AES-GCM, under a key derived from the encryption-key setting.
;; An encrypted value is "enc:" followed by the Base64 of the IV and the cipher text.
(ns ixravan.crypto.crypto
  (:require [clojure.string :as str]
            [lorvanor.config :refer [env]])
  (:import (java.security MessageDigest SecureRandom)
           (java.util Base64)
           (javax.crypto Cipher)
           (javax.crypto.spec GCMParameterSpec SecretKeySpec)))

(def ^:private prefix "enc:")

(defn- secret-key []
  (let [k (or (env :encryption-key)
              (throw (IllegalStateException. "Set the encryption-key setting to store secrets.")))]
    (SecretKeySpec. (.digest (MessageDigest/getInstance "SHA-256") (.getBytes ^String k "UTF-8")) "AES")))

(defn- encrypt [^String value]
  (let [iv (byte-array 12)
        _ (.nextBytes (SecureRandom.) iv)
        cipher (doto (Cipher/getInstance "AES/GCM/NoPadding")
                 (.init Cipher/ENCRYPT_MODE (secret-key) (GCMParameterSpec. 128 iv)))]
    (str prefix (.encodeToString (Base64/getEncoder)
                                 (byte-array (concat iv (.doFinal cipher (.getBytes value "UTF-8"))))))))

(defn maybe-encrypt
  "Encrypts the value of a secret property unless it is blank or already encrypted."
  [{:keys [secret?]} value]
  (if (and secret? (not (str/blank? value)) (not (str/starts-with? value prefix)))
    (encrypt value)
    value))
