;; The names of the files in an analysis results directory, each given to the analysis's
;; `analysis-path-fn` to find its path there.
(ns ixravan.analysis.paths)

(def technical-vcs-log "technical_vcs_log.csv")
(def augmented-hotspots-csv "augmented_hotspots.csv")
(def team-knowledge-csv "team_knowledge.csv")
(def architectural-transformations-csv "architectural_transformations.csv")
(def full-scan-code-health-csv "full_scan_code_health.csv")
(def code-health-statistics-json "code_health_statistics.json")
(def td-friction-by-file-csv "td_friction_by_file.csv")
(def td-refactoring-targets-csv "td_refactoring_targets.csv")
(def pm-issues-csv "pm_issues.csv")
(def pm-resolved-log "pm_resolved_log.csv")

(defn custom-metrics-scores-json
  "The per-file scores of one custom metric, e.g. \"code-coverage\"."
  [metric-name]
  (str metric-name "-scores.json"))
