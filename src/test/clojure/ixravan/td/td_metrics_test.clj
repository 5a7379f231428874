;; Tests technical debt metrics from a small analysis folder: accumulation and friction in total
;; and per team and component, and per-file friction written to CSV. A project without the feature
;; flag writes nothing, and a run without commits gives missing friction values.
(ns ixravan.td.td-metrics-test
  (:require [clojure.java.io :as io]
            [clojure.test :refer [deftest is]]
            [evolutionary-metrics.trends.dates :as dates]
            [ixravan.code-health.queries :as q]
            [ixravan.td.td-metrics :as td]
            [ixravan.util.json :as json]
            [semantic-csv.core :as sc]))

;; Code health now, a month ago and a year ago, with lines of code; b.clj has no year values.
(def ^:private full-scan "name,now,month,year,loc-now,loc-month,loc-year\na.clj,4.0,5.0,7.0,100,100,50\nb.clj,8.0,8.0,,50,50,\n")

(defn- analysis-dir [files]
  (let [dir (str (java.nio.file.Files/createTempDirectory "td" (make-array java.nio.file.attribute.FileAttribute 0)))]
    (doseq [[f text] files] (spit (io/file dir f) text))
    dir))

;; Each point becomes its rounded value or, when it has none, its missing-value message.
(defn- values [points] (map #(or (some-> (:value %) Math/round) (:missing-value %)) points))

(deftest td-metrics-and-friction-by-file
  (let [dir (analysis-dir
             {"technical_vcs_log.csv" (str "entity,rev,date,author,loc-added,loc-deleted\n"
                                           "a.clj,r1,2023-01-10,ann,50,0\nb.clj,r1,2023-01-10,ann,50,0\n"
                                           "a.clj,r2,2024-02-01,bo,40,0\na.clj,r3,2024-05-20,ann,10,0\nb.clj,r3,2024-05-20,ann,1,1\n")
              "full_scan_code_health.csv" full-scan
              "code_health_statistics.json" "{\"full-code-health-average-now\": 5.5, \"full-code-health-average-last-month\": 6.0, \"full-code-health-average-last-year\": 0}"
              "team_knowledge.csv" "entity,owner,ownership\na.clj,Core,1.0\nb.clj,UI,1.0\n"
              "architectural_transformations.csv" "a.clj,Alpha\nb.clj,Beta\n"})
        context {:analysis-path-fn #(str (io/file dir %)) :age-time-now (dates/string->date "2024-06-01")}]
    ;; Without the feature flag, calculate! returns nil and td.json is never written.
    (is (nil? (td/calculate! {} context "td.json")))
    (is (not (.exists (io/file dir "td.json"))))
    (td/calculate! {:feature-flag-td-metrics-analysis true} context "td.json")
    (let [{:keys [total teams components]} (json/read-when-exists (io/file dir "td.json"))]
      ;; The three points are a year ago, a month ago and the age-time-now date.
      (is (= ["2023-06-01" "2024-05-01" "2024-06-01"] (map :date (:td-accumulation total))))
      ;; The project averages are 0, 6.0 and 5.5. The year point is missing, and 6.0 and 5.5 give
      ;; 40 and 45, that is (10 − health) × 10.
      (is (= ["The project must have an average Code Health score." 40 45] (values (:td-accumulation total))))
      ;; a.clj: hottest, health 4; b.clj: 2 of 3 revisions (7 of 10 steps), health 8.
      (is (= 50 (last (values (:td-friction total)))))
      (is (= ["Core" "UI"] (map :team teams)))
      ;; Core owns only a.clj, with health 7, 5 and 4, so its points are 30, 50 and 60.
      (is (= [30 50 60] (values (:td-accumulation (first teams)))))
      (is (= ["Alpha" "Beta"] (map :component components)))
      ;; Beta holds only b.clj, which has no year value, and health 8 twice, which gives 20.
      (is (= ["The project must have an average Code Health score." 20 20] (values (:td-accumulation (second components))))))
    ;; The expected values are written as 6/9 and 2/3 × 2/9, matching the health gaps 10 − 4 and 10
    ;; − 8 over 9.
    (is (= [{:file-name "a.clj" :friction (/ 6 9.0)} {:file-name "b.clj" :friction (* (/ 2.0 3) (/ 2.0 9.0))}]
           (map #(select-keys % [:file-name :friction])
                (sc/cast-with {:friction sc/->double} (sc/slurp-csv (io/file dir "td_friction_by_file.csv"))))))))

(deftest friction-without-commits
  (let [result (td/calculate {} {:age-time-now (dates/string->date "2024-06-01")}
                             {:commits [] :td-metrics-hotspotness-steps-for-friction 10}
                             {:full-code-health-values (q/full-scan->all-values-converted (sc/slurp-csv (java.io.StringReader. full-scan)))
                              :ch-trends {:full-code-health-average-now 5.5}})]
    ;; With no commits, every one of the three friction points is missing.
    (is (= 3 (count (filter :missing-value (get-in result [:kpis :total :td-friction])))))
    (is (= [] (:friction-by-file result)))))
