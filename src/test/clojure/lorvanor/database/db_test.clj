;; Tests migrations on a fresh database: DE-258 removes the private-key entry from provider_ref
;; only in recent rows, and migrate! records each migration it applies, so a later run executes
;; only the new ones.
(ns lorvanor.database.db-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is use-fixtures]]
            [lorvanor.database.db :as db]
            [lorvanor.database.migrations.mig-de-258 :as mig-de-258]
            [lorvanor.test-db :refer [with-temp-db]]))

(use-fixtures :each with-temp-db)

(deftest migration-de-258-strips-the-private-key-of-recent-rows
  (let [db-spec (db/persistent-connection)]
    ;; The 2024 row gets rewritten and the 2022 row stays as it is; removing the entry leaves both
    ;; of its neighbouring separators, which gives "{:a 1,  :b 2}".
    (jdbc/insert-multi! db-spec :deltaanalysisresults
                        [{:analysistime "2024-05-01 10:00:00" :provider_ref "{:a 1, :private-key \"secret\", :b 2}"}
                         {:analysistime "2022-05-01 10:00:00" :provider_ref "{:private-key \"old\"}"}])
    (db/migrate! db-spec [["DE-258" #(future-cancel (mig-de-258/execute %))]])
    (is (= ["{:a 1,  :b 2}" "{:private-key \"old\"}"]
           (map (comp db/declob :provider_ref)
                (jdbc/query db-spec ["SELECT provider_ref FROM deltaanalysisresults ORDER BY id"]))))))

(deftest each-migration-runs-once
  (let [db-spec (db/persistent-connection)
        runs (atom [])
        migrations [["A" (fn [_] (swap! runs conj "A"))] ["B" (fn [_] (swap! runs conj "B"))]]]
    ;; The first run applies only A; the second run finds A recorded and runs B alone, so each
    ;; migration appears exactly once.
    (db/migrate! db-spec (take 1 migrations))
    (db/migrate! db-spec migrations)
    (is (= ["A" "B"] @runs))))
