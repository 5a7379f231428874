;; Tests the issue-tracker filtering endpoints of an analysis: autocomplete of issue ids and the
;; files linked to those ids. Both read CSV files from the analysis directory. Each test gets a
;; fresh database with project 1 and analysis 1, which points at a temporary directory holding
;; pm_issues.csv and pm_resolved_log.csv.
(ns lorvanor.views.analyses.system-map-filtering-test
  (:require [clojure.data.json :as json]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [clojure.test :refer [deftest is use-fixtures]]
            [lorvanor.auth.pat :as pat]
            [lorvanor.database.db :as db]
            [lorvanor.server :as server]
            [lorvanor.test-db :refer [with-temp-db temp-dir]]))

(defn- with-analysis [f]
  (let [dir (temp-dir)]
    ;; Thirteen issues: OTHER-1 and PROJ-0 through PROJ-11.
    (spit (str dir "/pm_issues.csv") (apply str "id,title\nOTHER-1,x\n" (for [i (range 12)] (str "PROJ-" i ",t\n"))))
    ;; The resolved log links files to issue ids; PROJ-2 touches both a.clj and b.clj.
    (spit (str dir "/pm_resolved_log.csv") "entity,id\nsrc/b.clj,PROJ-1\nsrc/a.clj,PROJ-2\nsrc/b.clj,PROJ-2\nsrc/c.clj,OTHER-1\n")
    (jdbc/insert! (db/persistent-connection) :projects {:name "p"})
    (jdbc/insert! (db/persistent-connection) :analyses {:project_id 1 :analysis_time (java.sql.Timestamp. 0) :dir dir})
    (f)))

;; with-temp-db wraps with-analysis, so the rows land in the fresh database.
(use-fixtures :each with-temp-db with-analysis)

;; Splits off the query string, makes a new admin token for each call, sends body as JSON when
;; given, and returns the status with the parsed JSON body.
(defn- request [method path & [body]]
  (let [[path query] (str/split path #"\?")
        r ((server/app) (cond-> {:request-method method :uri (str "/projects/1/analyses/" path) :query-string query
                                 :headers {"authorization" (str "Bearer " (:token (pat/create-user-token 1 30 {})))}}
                          body (-> (assoc-in [:headers "content-type"] "application/json")
                                   (assoc :body (java.io.ByteArrayInputStream. (.getBytes (json/write-str body)))))))]
    [(:status r) (json/read-str (:body r) :key-fn keyword)]))

(deftest autocomplete-gives-the-first-matches-and-the-count-of-all
  ;; "proj" matches the twelve PROJ ids regardless of case; only the first ten are returned, while
  ;; count reports all twelve.
  (is (= [200 {:issues (map #(str "PROJ-" %) (range 10)) :count 12}]
         (request :get "1/pm-autocomplete?query=proj")))
  ;; Without a query every issue matches, so the count is 13.
  (is (= 13 (:count (second (request :get "1/pm-autocomplete"))))))

(deftest files-for-issue-ids
  ;; Each file appears once and the list is sorted, although b.clj comes first and twice in the
  ;; log.
  (is (= [200 ["src/a.clj" "src/b.clj"]] (request :post "1/pm-files" {:ids ["PROJ-1" "PROJ-2"]})))
  ;; PROJ-5 exists but has no resolved entries.
  (is (= [200 []] (request :post "1/pm-files" {:ids ["PROJ-5"]}))))

(deftest bad-bodies-and-unknown-analyses-are-refused
  ;; An id string instead of a list gets 400, and analysis 9 does not exist, so it gets 404.
  (is (= 400 (first (request :post "1/pm-files" {:ids "PROJ-1"}))))
  (is (= 404 (first (request :post "9/pm-files" {:ids ["PROJ-1"]})))))
