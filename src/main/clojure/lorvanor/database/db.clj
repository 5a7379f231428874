;; The embedded H2 database in the file that the :database-file setting names. The schema resource
;; is applied at start, and each migration runs once, in a transaction, recorded in
;; schema_migrations.
(ns lorvanor.database.db
  (:require [lorvanor.config :refer [env]]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [taoensso.timbre :as log]))

(defn persistent-connection []
  {:connection-uri (str "jdbc:h2:file:" (.getAbsolutePath (io/file (env :database-file))) ";AUTO_SERVER=TRUE")})

(defn declob [v]
  (if (instance? java.sql.Clob v)
    (with-open [r (.getCharacterStream ^java.sql.Clob v)]
      (slurp r))
    v))

(defn apply-schema! [db-spec]
  (doseq [statement (str/split (slurp (io/resource "lorvanor/database/schema.sql")) #";\s*")
          :when (not (str/blank? statement))]
    (jdbc/execute! db-spec [statement])))

(defn migrate!
  "Runs each [id migration-fn] not yet recorded, in order."
  [db-spec migrations]
  (doseq [[id migration] migrations]
    (jdbc/with-db-transaction [tx db-spec]
      (when (empty? (jdbc/query tx ["SELECT id FROM schema_migrations WHERE id = ?" id]))
        (log/info "Running migration" id)
        (migration tx)
        (jdbc/insert! tx :schema_migrations {:id id})))))
