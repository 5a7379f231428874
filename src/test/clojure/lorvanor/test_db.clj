;; Helpers for database tests: temp-dir makes a new temporary directory, and with-temp-db points
;; the database file and the results root into one such directory, initialises the database and
;; then runs the test.
(ns lorvanor.test-db
  (:require [lorvanor.config :as config]
            [lorvanor.server :as server])
  (:import (java.nio.file Files)
           (java.nio.file.attribute FileAttribute)))

(defn temp-dir []
  ;; createTempDirectory needs the attribute array, so an empty one is passed.
  (str (Files/createTempDirectory "lorvanor" (make-array FileAttribute 0))))

(defn with-temp-db
  "A fixture: a fresh database with the schema and migrations, under a temporary results root."
  [f]
  (let [dir (temp-dir)]
    (with-redefs [config/env (assoc config/env
                                    :database-file (str dir "/db")
                                    :ixravan-analysis-results-root (str dir "/results"))]
      ;; Migrations are emptied only while init-db! runs, whereas the redefined database settings
      ;; stay in place for the whole test.
      (with-redefs [server/migrations []]
        (server/init-db!))
      (f))))
