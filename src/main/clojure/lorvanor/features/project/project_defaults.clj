;; The analysis configuration of a project that nobody has configured yet. Its keys are the ones a
;; project's configuration stores.
(ns lorvanor.features.project.project-defaults
  (:require [evolutionary-metrics.mining.branch-activity :refer [default-lookback-weeks]]))

;; Two functions depend on this map. update-project! stores only the submitted keys that appear
;; here, so a new setting needs a key in this map or it is dropped on save. get-project-by-id
;; merges a stored config over this map, so any key missing from the stored config takes the value
;; given here. Flags are booleans in some keys and 0 in others, and unset text settings are "".
;; :branches-analysis-lookback-weeks holds the library's default-lookback-weeks as a string.
;; :temporal-coupling-strategy starts as "by-commit", one of the strategies that
;; validate-temporal-coupling-strategy accepts.
(def default-analysis-configuration
  {:repo-paths [] :repositories [] :local-path-for-remotes "" :update-repositories nil
   :fixed_repo_roots false :fixed_results_root false :analysis-destination "" :analysis-start-date ""
   :max_historic_age "" :max_history_depth "" :max_branch_risk_history_depth ""
   :hotspots-sliding-window-time "" :team-analysis-sliding-window-time "" :pm-data-sliding-window-time ""
   :group-id nil :developer-configuration nil :status-badges []
   :exclusionfilter "" :excludecontent "" :whitelistcontent "" :exclude-commits []
   :selectdistinctcommits 0 :auto-detect-text-files 0
   :code-coverage-exclusions-file-extensions "" :code-coverage-exclusions-content ""
   :xray-min-coupling-degree "" :present-x-ray-overloads-separately false :hotspots-defect-mining-pattern ""
   :age-is-last-commit false :use-parallel-code-health-strategy false :disable-code-health-custom-rules false
   :xrayallrevisions 0 :scan-all-code-in-project false :global-code-health-custom-rules ""
   :qg-preset nil :qg-new-code-health? false :qg-critical-health-rules? false :qg-advisory-health-rules? false
   :qg-refactoring-goals? false :qg-supervise-goals? false :qg-hotspot-decline? false
   :codeowners-for-critical-code? false :coupling-threshold "" :delta-ignore-other-branches false
   :always-comment false :delta-branch-name-exclusion-pattern "" :recommend-review-level false
   :calculate-branch-statistics false :branches-analysis-lookback-weeks (str default-lookback-weeks)
   :limit_branch_prediciton_commits false
   :pair-programming-pattern "" :pair-programming-author-message-pattern ""
   :combine-authors-field-and-commit-msg-to-deduce-pairs? false
   :pm-data-remove-outliers false :delivery-performance-strategy "" :delivery-performance-release-tag ""
   :complete-history-for-social 0 :exdevcontribenabled nil :lookup-copied-content 0 :do_housekeeping 0
   :cache-vcs-data 0 :cache-pm-data 0 :cache-scoring-data 0 :code-ownership-source-file-names ""
   :ticketidpattern "" :ticket-id-uri-template nil :temporal-coupling-strategy "by-commit"
   :temporal-coupling-filters [] :enable-architectural-match-priority false :code-comments-biomarker-config []})
