;; Tests the note validators on a fresh database. A new file note needs a known revision and an
;; existing regular file. An analysis passes only when it exists and is the latest one of its
;; project, in which case the result is just [true].
(ns lorvanor.features.notes.validators-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is use-fixtures]]
            [lorvanor.database.db :as db]
            [lorvanor.features.notes.validators :as validators]
            [lorvanor.test-db :refer [temp-dir with-temp-db]]))

(use-fixtures :each with-temp-db)

(deftest a-new-file-note-needs-a-revision-and-an-existing-file
  (let [dir (temp-dir)
        file (str dir "/a.clj")]
    (spit file "a")
    (is (= [true {:message "Ok" :http-status 200}] (validators/validate-new-file-note file "abc")))
    (is (= [false {:message "This repository has not been analyzed yet." :http-status 404}]
           (validators/validate-new-file-note file nil)))
    (is (= [false {:message (str "File does not exist: " dir "/b.clj") :http-status 404}]
           (validators/validate-new-file-note (str dir "/b.clj") "abc")))
    (is (= [false {:message (str "Not a file: " dir) :http-status 404}]
           (validators/validate-new-file-note dir "abc")))))

(deftest only-the-latest-analysis-of-a-project-is-valid
  (let [c (db/persistent-connection)
        p (:id (first (jdbc/insert! c :projects {:name "shop"})))
        add #(:id (first (jdbc/insert! c :analyses {:project_id p :dir "d"
                                                     :analysis_time (java.sql.Timestamp/valueOf %)})))
        old (add "2024-01-01 00:00:00")
        new (add "2024-02-01 00:00:00")]
    ;; A missing project is refused with 404.
    (is (= 404 (:http-status (second (validators/validate-analysis nil {:id new})))))
    (is (= [false {:message "Analysis null not found" :http-status 404}]
           ;; A nil analysis is reported as "Analysis null not found".
           (validators/validate-analysis {:id p} nil)))
    ;; An analysis that has a newer one in its project is refused with 409.
    (is (= 409 (:http-status (second (validators/validate-analysis {:id p} {:id old})))))
    (is (= [true] (validators/validate-analysis {:id p} {:id new})))))
