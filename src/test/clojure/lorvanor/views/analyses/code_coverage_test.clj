;; Checks that the code coverage endpoint returns a project's series only up to its analysis time,
;; as JSON entries with a value and a timestamp.
(ns lorvanor.views.analyses.code-coverage-test
  (:require [clojure.data.json :as json]
            [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is use-fixtures]]
            [lorvanor.auth.pat :as pat]
            [lorvanor.database.db :as db]
            [lorvanor.server :as server]
            [lorvanor.test-db :refer [with-temp-db]]))

(use-fixtures :each with-temp-db)

;; Turns an ISO-8601 instant such as "2024-03-01T12:00:00Z" into a SQL timestamp.
(defn- at [s] (java.sql.Timestamp/from (java.time.Instant/parse s)))

(deftest the-series-stops-at-the-analysis-time
  (let [d (db/persistent-connection)
        token (:token (pat/create-user-token 1 30 {}))]
    (jdbc/insert-multi! d :projects [{:name "p"} {:name "q"}])
    (jdbc/insert! d :analyses {:project_id 1 :analysis_time (at "2024-03-01T12:00:00Z") :dir "/none"})
    (jdbc/insert-multi! d :code_coverage_time_series
                        ;; Rows: project 1 on Feb 1 (50), project 2 (1), project 1 exactly at the
                        ;; analysis time (60) and one second after it (70); only 50 and 60 are
                        ;; expected, so other projects are excluded, the boundary is inclusive and
                        ;; later entries are dropped.
                        (for [[p t v] [[1 "2024-02-01T00:00:00Z" 50] [2 "2024-02-02T00:00:00Z" 1]
                                       [1 "2024-03-01T12:00:00Z" 60] [1 "2024-03-01T12:00:01Z" 70]]]
                          {:project_id p :entry_time (at t) :summary (json/write-str {:name "Code coverage" :value v})}))
    ;; Requests analysis 1 of project 1, the one inserted above.
    (let [r ((server/app) {:request-method :get :uri "/projects/1/analyses/1/code-coverage"
                           :headers {"authorization" (str "Bearer " token)}})]
      (is (= 200 (:status r)))
      (is (= [[50 "2024-02-01T00:00:00Z"] [60 "2024-03-01T12:00:00Z"]]
             (map (juxt :value :timestamp) (json/read-str (:body r) :key-fn keyword)))))))
