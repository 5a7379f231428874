;; Reads a user's name, provider and comma-separated principals from users_with_principals.
(ns lorvanor.features.reports.user-principals-db
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]))

(defn principals-for-user-id [db-spec user-id]
  ;; Gives nil for no row. Blank principals, from doubled or trailing commas, are dropped.
  (when-let [{:keys [name provider principals]}
             (first (jdbc/query db-spec ["SELECT name, provider, principals FROM users_with_principals WHERE id = ?" user-id]))]
    {:provider   provider
     :username   name
     :principals (remove str/blank? (str/split principals #","))}))
