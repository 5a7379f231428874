;; Tests the code coverage summary that generate-time-series-json writes from an analysis folder.
;; The folder holds the coverage scores JSON, the hotspot CSV, team ownership and architectural
;; patterns. The expected numbers are traced from those inputs, in total and per team and per
;; component.
(ns ixravan.custom-metrics.code-coverage.time-series-test
  (:require [clojure.java.io :as io]
            [clojure.test :refer [deftest is]]
            [ixravan.custom-metrics.code-coverage.time-series :as ts]
            [ixravan.util.json :as json]))

;; Writes each file name and text pair into a fresh temporary folder and returns its path.
(defn- analysis-dir [files]
  (let [dir (str (java.nio.file.Files/createTempDirectory "ts" (make-array java.nio.file.attribute.FileAttribute 0)))]
    (doseq [[f text] files] (spit (io/file dir f) text))
    dir))

;; Every score is marked valid; cc-data? false stands for a file without coverage data.
(defn- score [covered total cc-data?]
  {:covered covered :total total :cc-data? cc-data? :valid? true})

(deftest code-coverage-summary
  (let [dir (analysis-dir
             {"code-coverage-scores.json"
              (json/generate-string
               [{:module "core/a.clj" :scores {:line-coverage (score 9 10 true) :branch-coverage (score 1 4 true)}}
                {:module "core/b.clj" :scores {:line-coverage (score 1 10 true) :branch-coverage (score 0 2 true)}}
                {:module "ui/c.clj" :scores {:line-coverage (score 0 20 false) :branch-coverage (score 0 2 false)}}
                {:module "scripts/run.clj" :scores {:line-coverage (score 10 40 true)}}])
              "augmented_hotspots.csv" "module,revisions,code\nnot-scored.clj,50,9\ncore/a.clj,20,10\ncore/b.clj,3,10\nui/c.clj,1,20\nx.clj,1,1\ny.clj,1,1\n"
              "team_knowledge.csv" "entity,owner,ownership\ncore/a.clj,Core,0.9\ncore/b.clj,Core,0.6\n"
              "architectural_transformations.csv" "core/**,Core\n"})
        _ (ts/generate-time-series-json {:analysis-path-fn #(str (io/file dir %))} {} [{:level :error :message "stale"}])
        summary (json/read-when-exists (io/file dir "code-coverage-summary.json"))
        by-name (fn [items] (into {} (map (juxt :name identity)) items))]
    ;; Line coverage over all files: 9+1+0+10 = 20 covered of 10+10+20+40 = 80 lines, so 25
    ;; percent.
    (is (= 25.0 (:value summary)))
    ;; core/a.clj's line coverage, 9 of 10.
    (is (= 90.0 (:hotspot-coverage-kpi summary)))
    ;; The problem messages passed in are copied into the summary as their text alone.
    (is (= ["stale"] (:problems summary)))
    ;; The most revised hotspot has no coverage data, so only core/a.clj is listed.
    (is (= [{:file "core/a.clj" :scores {:line-coverage {:total 10 :covered 9} :branch-coverage {:total 4 :covered 1}}
             :architectural-component "Core" :team "Core"}]
           (:hotspots summary)))
    ;; core/a.clj at 90 percent is high; core/b.clj at 10 and scripts/run.clj at 25 are low;
    ;; ui/c.clj has no data.
    (is (= {:high 1 :mid 0 :low 2 :none 0 :no-data 1} (:file-breakdown summary)))
    (is (= 1 (get-in summary [:coverage-status :details :missing-data-for-files])))
    ;; Branch coverage is 1 covered of 4+2+2 = 8, so 12.5 percent.
    (is (= [{:name "branch-coverage" :value 12.5}]
           (map #(select-keys % [:name :value]) (:sub-kpis summary))))
    ;; scripts/run.clj has no branch coverage, so it is left out of that metric's counts.
    (is (= 3 (get-in summary [:sub-kpis 0 :coverage-status :details :files-in-project])))
    (let [teams (by-name (:teams summary))]
      (is (= #{"Core" "_unmodified_"} (set (keys teams))))
      ;; Core owns a and b: 10 of 20 lines, so 50 percent. The files without owners fall under
      ;; _unmodified_.
      (is (= 50.0 (:value (teams "Core"))))
      (is (= {:high 0 :mid 0 :low 1 :none 0 :no-data 1} (:file-breakdown (teams "_unmodified_")))))
    (is (= ["Core" "No Component"] (map :name (:architectural-components summary))))
    (is (= 50.0 (:value (first (:architectural-components summary)))))
    ;; ui/c.clj and scripts/run.clj match no pattern, so they count under "No Component".
    (let [no-component (second (:architectural-components summary))]
      (is (= {:high 0 :mid 0 :low 1 :none 0 :no-data 1} (:file-breakdown no-component)))
      ;; ui/c.clj (0 of 20) and scripts/run.clj (10 of 40) give 10 covered of 60 lines.
      (is (= [10 60] ((juxt :covered-loc :total-loc) (get-in no-component [:coverage-status :details])))))))
