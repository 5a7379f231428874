;; The auth providers and the role each provider maps a principal to.
(ns lorvanor.auth.auth-db
  (:require [clojure.java.jdbc :as jdbc]))

;; Turns each provider row into a namespaced map, in id order. map makes the result lazy over the
;; fetched rows.
(defn all-providers [db-spec]
  (map (fn [{:keys [id type active]}]
         {:auth-provider/id      id
          :auth-provider/type    type
          :auth-provider/active? active})
       (jdbc/query db-spec ["SELECT id, type, active FROM auth_providers ORDER BY id"])))

(defn provider-role-mapping
  "A map of principal to role."
  [db-spec provider-id]
  ;; If a principal has more than one row for the provider, the last row returned sets its role.
  (into {}
        (map (juxt :principal :role))
        (jdbc/query db-spec ["SELECT principal, role FROM provider_role_mappings WHERE provider_id = ?" provider-id])))
