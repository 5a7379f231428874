;; Strips the `:private-key` entry from the serialized provider_ref of recent delta analysis
;; results. The newest 10000 matching rows are rewritten inside the migration transaction. A
;; background future then blanks every older matching row and rewrites the remaining rows one by
;; one on a separate connection.
(ns lorvanor.database.migrations.mig-de-258
  (:require [lorvanor.database.db :as db]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [taoensso.timbre :as log]))

(defn update-provider-ref [tx {:keys [id provider_ref]}]
  (log/info "Migrating provider_ref for id=" id)
  ;; Only the first quoted key/value pair and its optional comma are removed, so `{:a 1,
  ;; :private-key "x", :b 2}` becomes `{:a 1,  :b 2}`.
  (let [new-prov-ref (str/replace-first (db/declob provider_ref)
                                        #":private-key \"[^\"]+\",?" "")]
    (jdbc/execute! tx ["UPDATE DELTAANALYSISRESULTS SET provider_ref = ? WHERE id = ?"
                       new-prov-ref
                       id])))

(defn execute
  "Selects all analyses with private key in provider ref from DB. We migrate a 1000 such deltas to remove
  private key. Then we simply delete the rest of provider refs with these private keys and migrate those in the background
  thread."
  [tx]
  (let [analyses (jdbc/query tx ["SELECT * FROM DELTAANALYSISRESULTS WHERE ANALYSISTIME > '2023-01-01' AND PROVIDER_REF LIKE '%private-key%' ORDER BY ID DESC"])
        [important less-important] (split-at 10000 analyses)]
    (log/infof "Deleting analyses with private key from the DB.")
    (doseq [item important]
      (update-provider-ref tx item))
    ;; `execute` returns without waiting for this future, and the future uses its own connection
    ;; instead of `tx`.
    (future
      (Thread/sleep 60000)
      ;; The last element of `important` has its lowest ID, so every matching row older than the
      ;; rewritten batch is blanked here.
      (jdbc/execute! (db/persistent-connection) ["UPDATE DELTAANALYSISRESULTS SET provider_ref = '' WHERE ANALYSISTIME > '2023-01-01' AND ID < ? AND PROVIDER_REF LIKE '%private-key%'"
                                                 (:id (last important))])
      (doseq [item less-important]
        ;; The provider_ref values were read before the blanking, so each of these rows ends up
        ;; holding the stripped text.
        (update-provider-ref (db/persistent-connection) item)
        (Thread/sleep 40)))))
