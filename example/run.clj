;; Runs the analysis engine's library jobs on the sample analysis results directory beside this
;; file. The jobs write into a temporary copy of it, so example/sample stays as it is.
;; Run from the project root: mvn -q -B compile clojure:run -Dclojure.script=example/run.clj
(require '[clojure.java.io :as io]
         '[clojure.string :as str]
         '[evolutionary-metrics.trends.dates :as dates]
         '[ixravan.custom-metrics.code-coverage.time-series :as time-series]
         '[ixravan.td.friction-based-refactoring-targets :as targets]
         '[ixravan.td.td-metrics :as td]
         '[ixravan.util.json :as json])

;; createTempDirectory takes a varargs FileAttribute parameter, so an empty array stands in for "no
;; attributes" when called from Clojure.
(def dir (str (java.nio.file.Files/createTempDirectory "sample-analysis" (make-array java.nio.file.attribute.FileAttribute 0))))

;; Only regular files are copied, so folders such as src stay out of the copy; the clone detection
;; further down reads billing.clj from example/sample directly.
(doseq [f (.listFiles (io/file "example/sample")) :when (.isFile f)]
  (io/copy f (io/file dir (.getName f))))

;; Every job resolves its file names against the temporary copy through analysis-path-fn, and
;; age-time-now gives the jobs a fixed date instead of the clock.
(def context {:analysis-path-fn #(str (io/file dir %))
              :age-time-now (dates/string->date "2024-06-01")})

(def project {:feature-flag-td-metrics-analysis true
              :hotspots-sliding-window-months 12})

;; The value is printed as it is, not multiplied by 100, so 83.44 prints as "83.4%"; double also
;; accepts ratios and longs.
(defn- percent [x] (format "%.1f%%" (double x)))

;; Code-coverage summary
(time-series/generate-time-series-json context project [])
(let [summary (json/read-when-exists (io/file dir "code-coverage-summary.json"))]
  (println "Code coverage:" (percent (:value summary)) "of lines, hotspots" (percent (:hotspot-coverage-kpi summary)))
  (println "  files:" (:file-breakdown summary))
  (doseq [{:keys [name value]} (:sub-kpis summary)]
    (println "  " name (percent value)))
  (doseq [{:keys [name value hotspot-coverage-kpi]} (concat (:teams summary) (:architectural-components summary))]
    (println "  " name (percent value) "hotspots" (percent hotspot-coverage-kpi))))

;; Technical-debt metrics and refactoring targets
(td/calculate! project context "td-metrics.json")
;; Inside trend, some->> stops at a nil value so format never sees it, and the point's
;; :missing-value is printed instead; {:date "2024-05-01" :value 3.14} prints "2024-05-01 3.1".
(let [kpis (json/read-when-exists (io/file dir "td-metrics.json"))
      trend (fn [points]
              (str/join ", " (map #(str (:date %) " " (or (some->> (:value %) (format "%.1f")) (:missing-value %)))
                                  points)))]
  (println "TD accumulation:" (trend (get-in kpis [:total :td-accumulation])))
  (println "TD friction:" (trend (get-in kpis [:total :td-friction])))
  ;; Team rows carry :team and component rows :component, so `or` picks whichever key the row has.
  (doseq [{:keys [team component td-friction]} (concat (:teams kpis) (:components kpis))]
    (println "  " (or team component) "friction" (trend td-friction))))
;; The targets must be persisted before they are read back on the next lines.
(targets/persist-refactoring-targets! project context)
(println "Refactoring targets:")
;; Sorting by the map's values groups the files by target type.
(doseq [[file target-type] (sort-by val (targets/read-refactoring-targets-from project context))]
  (println "  " target-type file))

;; Copy-paste clones in one source file of the sample
(require '[hotspots-x-ray.recommendations.code-duplication.copy-paste-detector :as cpd])
(let [text (slurp "example/sample/src/billing.clj")
      lines (vec (str/split-lines text))
      starts (keep-indexed #(when (str/starts-with? %2 "(defn") %1) lines)
      fns (for [[s e] (map vector starts (concat (rest starts) [(count lines)]))
                :let [body (str/trim (str/join "\n" (subvec lines s e)))]]
            {:name (second (str/split body #"\s+")) :start-line (inc s)
             :end-line (+ s (count (str/split-lines body))) :body body})
      result (cpd/copy-paste-index {:input text :file-path "billing.clj" :active-code-size (count lines)}
                                   {:duplication-min-fn-length-loc 3
                                    :duplication-min-similarity-for-copy-paste 75} fns)]
  (println "Clones:" (:n-clones result) "of" (count fns) "functions")
  (doseq [cluster (:duplicated-code-clusters result)]
    ;; Names are sorted so each cluster prints in a stable order.
    (println " cluster:" (str/join ", " (sort (map :name cluster))))))
