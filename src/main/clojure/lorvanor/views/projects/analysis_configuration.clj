;; Renders the project configuration page and turns its submitted form into an updated project.
;; configure-project merges the stored project with looked-up data (quality-gate presets, developer
;; configurations, groups, architectural components, PM-data flag, module activation state, current
;; branches) and renders the configuration template. update-project converts the raw request params
;; into a project spec through project-config-from, which merges several per-section builders. It
;; then gathers errors from remote-repository setup, branch checkout, the ticket URI template and
;; the feature validators. Any error re-renders the same template with those errors and the
;; submitted params; otherwise the spec is persisted and the browser is redirected back to the
;; configuration page.
(ns ^{:doc "Handlers for changes to the core analysis configuration options."} lorvanor.views.projects.analysis-configuration
  (:require [lorvanor.auth.utils :as auth-utils]
            [lorvanor.config :as config]
            [lorvanor.database.db :as db]
            [lorvanor.features.architectural.transformations-feature :as transformations-feature]
            [lorvanor.features.code-comments-analysis.code-comments-feature :as code-comments]
            [lorvanor.features.modules.ixravan-modules :as ixravan-modules]
            [lorvanor.features.pm-data.core :as pm-data]
            [lorvanor.features.project.project-update-valdidation :as project-update-valdidation]
            [lorvanor.features.project.project-defaults :as project-defaults]
            [lorvanor.features.project.project-feature :as project-feature]
            [lorvanor.features.vcs.git :as git]
            [lorvanor.views.project-helpers :as project]
            [lorvanor.views.projects.common-configuration :as common-config]
            [lorvanor.views.rendering.context-aware-view :as view]
            [clojure.set :refer [rename-keys]]
            [clojure.string :as str]
            [ixravan.features.config.pr-config :as pr-config]
            [ixravan.features.delta.quality-gates :as quality-gates]
            [evolutionary-metrics.mining.branch-activity :refer [default-lookback-weeks]]
            [taoensso.timbre :as log]))

;; A missing key reads as an empty string, so an absent text field is stored as "" rather than nil.
(defn- trimmed-default-string
  [params kv]
  (str/trim (get params kv "")))

;; Keeps only the quality-gate keys listed in pr-config/qg-properties-keys; both the normal render
;; and the error render use it to fill :qg-config.
(defn qg-config
  [props]
  (select-keys props pr-config/qg-properties-keys))

(defn configure-project
  "Note that only some configuration parameters are allowed to be
  changed - if you want to change the rest you have to create a
  new project."
  [project-id request-map]
  ;; The callback receives the project loaded for project-id; what happens for an inaccessible
  ;; project is left to project/execute-with-accessible-project.
  (project/execute-with-accessible-project
   project-id
   (fn [project]
     ;; Everything the template needs is merged onto the stored project itself, so template fields
     ;; and project columns share one map; :arch-components lists each transformation name once
     ;; even if several transformations use it.
     (let [db-spec (db/persistent-connection)
           admin? (auth-utils/admin? request-map)
           current-user (auth-utils/request->user request-map)
           renderable-project (merge project
                                     {:is-admin admin?
                                      :qg-global  (:kv (quality-gates/qg-presets (db/persistent-connection) project))
                                      :developer-configuration (project-feature/developer-configuration-id-for db-spec project-id)
                                      :default-group project/no-group
                                      :qg-config (qg-config project)
                                      :available-developer-configurations (project/accessible-developer-configurations db-spec request-map)
                                      :project-groups (project/groups-for-config-ui project current-user)
                                      :arch-components (distinct (map :transformation (transformations-feature/transformations-for db-spec project-id)))
                                      :pm-data-enabled (pm-data/pm-data-enabled? db-spec project-id)})
           view-parameters {:page-title ["Configuration" (:name project) "Projects"]
                            :tabs (project/project-tabs project request-map  "configuration")}
           activation-state (ixravan-modules/activation-state db-spec)]
       (common-config/render-project-view "lorvanor/views/projects/project-configuration.html"
                                          view-parameters
                                          ;; :repo-paths is replaced by the branch data
                                          ;; git/current-branches derives from the stored paths, so
                                          ;; the page can show the branch for each repository.
                                          (assoc (update renderable-project :repo-paths (partial git/current-branches db-spec renderable-project))
                                                 :activation-state activation-state
                                                 :delta-review-level (config/ff-on? :delta-review-level)))))))

;; A temporal-coupling filter row is dropped only when name and both patterns are all blank; a row
;; with any field filled is kept and later checked by validate-temporal-coupling-filters.
(defn- blank-temporal-coupling-filter?
  [{:keys [name pattern-1 pattern-2]}]
  (every? str/blank? [name pattern-1 pattern-2]))

;; Splits on semicolons, then trims and lower-cases each hash, so " ABC;def " becomes ("abc"
;; "def"); nil or an empty string gives nil, and an empty middle segment as in "a;;b" stays as "".
(defn- read-separated-commits-to-exclude
  [user-input]
  (when (seq user-input)
    (->> (str/split user-input #";")
         (map str/trim)
         (map str/lower-case))))

(defn- specific-code-comments-biomarker-config-from
  [params pattern]
  ;; Matches the names of all param keys against the pattern, looks each matching value up again by
  ;; keyword, trims it and drops empty results; the output follows the param map's key order.
  (let [cc (filter #(re-find pattern %) (map name (keys params)))]
    (remove empty? (map str/trim (map #(get params %) (map keyword cc))))))

(defn- ensure-vector
  "When the same request parameter has more than one value, it becomes a
  vector. However, a single value will always be a string, which needs
  to be wrapped in a vector."
  [param-vector-or-string]
  (if (string? param-vector-or-string)
    [param-vector-or-string]
    param-vector-or-string))

(defn- code-comments-biomarker-config-from
  "Known patterns are created with a distinct pre-fix from dynamically grown ones.
   This is done in order to avoid overlapping names in the input elements."
  [params]
  ;; Patterns from the known fields come first, then the ones added dynamically on the page.
  (let [known (specific-code-comments-biomarker-config-from params #"^known-comment-biomarker-pattern-\d+$")
        added (specific-code-comments-biomarker-config-from params #"^comment-biomarker-pattern-\d+$")]
    (concat known added)))

;; Filter and pattern fields go through project/trim-filter-patterns; the two flags are stored as 1
;; or 0 depending only on whether the param is present.
(defn- exclusions-filters-params
  [params]
  {:exclusionfilter (project/trim-filter-patterns (get params :exclusionfilter))
   :excludecontent (project/trim-filter-patterns (get params :excludecontent))
   :whitelistcontent (project/trim-filter-patterns (get params :whitelistcontent))
   :exclude-commits (read-separated-commits-to-exclude (get params :excludecommithashes))
   :selectdistinctcommits (if (get params :selectdistinctcommits) 1 0)
   :auto-detect-text-files (if (get params :auto-detect-text-files) 1 0)
   :code-coverage-exclusions-file-extensions (project/trim-filter-patterns (get params :code-coverage-exclusions-file-extensions))
   :code-coverage-exclusions-content (project/trim-filter-patterns (get params :code-coverage-exclusions-content))})

;; Mixes two flag styles: :xrayallrevisions becomes 1/0 on presence, while the others use
;; project/checkbox-ticked?.
(defn- hotspots-params
  [params]
  {:xray-min-coupling-degree (trimmed-default-string params :xray-min-coupling-degree)
   :present-x-ray-overloads-separately (project/checkbox-ticked? params :present-x-ray-overloads-separately)
   :hotspots-defect-mining-pattern (trimmed-default-string params :hotspots-defect-mining-pattern)
   :age-is-last-commit (project/checkbox-ticked? params :age-is-last-commit)

   :use-parallel-code-health-strategy (project/checkbox-ticked? params :use-parallel-code-health-strategy)
   :disable-code-health-custom-rules (project/checkbox-ticked? params :disable-code-health-custom-rules)
   :xrayallrevisions (if (get params :xrayallrevisions) 1 0)
   :scan-all-code-in-project (project/checkbox-ticked? params :scan-all-code-in-project)
   :global-code-health-custom-rules (trimmed-default-string params :global-code-health-custom-rules)})

;; :coupling-threshold, :qg-preset and the branch exclusion pattern are passed through untrimmed
;; and unparsed; :codeowners-for-critical-code? is read from the :qg-codeowners form field.
(defn- delta-params
  [params]
  {:qg-refactoring-goals?  (project/checkbox-ticked? params :qg-refactoring-goals)
   :coupling-threshold (get params :coupling-threshold)

   :qg-critical-health-rules? (project/checkbox-ticked? params :qg-critical-health-rules)

   :qg-preset (get params :qg-preset)

   :delta-ignore-other-branches (project/checkbox-ticked? params :delta-ignore-other-branches)
   :qg-advisory-health-rules? (project/checkbox-ticked? params :qg-advisory-health-rules)
   :always-comment (project/checkbox-ticked? params :always-comment)
   :qg-supervise-goals?  (project/checkbox-ticked? params :qg-supervise-goals)
   :qg-hotspot-decline? (project/checkbox-ticked? params :qg-hotspot-decline)
   :codeowners-for-critical-code? (project/checkbox-ticked? params :qg-codeowners)
   :delta-branch-name-exclusion-pattern (get params :delta-branch-name-exclusion-pattern)
   :qg-new-code-health? (project/checkbox-ticked? params :qg-new-code-health)
   :recommend-review-level (project/checkbox-ticked? params :recommend-review-level)})

;; When the lookback field is absent, default-lookback-weeks is used; either way the value is
;; turned into a string.
(defn- branch-params
  [params]
  {:calculate-branch-statistics (project/checkbox-ticked? params :calculate-branch-statistics)
   :branches-analysis-lookback-weeks (str (get params :branches-analysis-lookback-weeks default-lookback-weeks))
   :limit_branch_prediciton_commits (project/checkbox-ticked? params :limit_branch_prediciton_commits)})

(defn- pair-programming-params
  [params]
  {:pair-programming-pattern (trimmed-default-string params :pair-programming-pattern)
   :pair-programming-author-message-pattern (trimmed-default-string params :pair-programming-author-message-pattern)
   :combine-authors-field-and-commit-msg-to-deduce-pairs? (project/checkbox-ticked? params :combine-authors-field-and-commit-msg-to-deduce-pairs)})

(defn- pm-and-delivery-params
  [params]
  {:pm-data-remove-outliers (project/checkbox-ticked? params :pm-data-remove-outliers)
   :delivery-performance-release-tag (trimmed-default-string params :delivery-performance-release-tag)
   :delivery-performance-strategy (trimmed-default-string params :delivery-performance-strategy)})

;; The upload is parsed only when a file name was given; the parse result is later turned into
;; validation errors by csv-transformation-result-as-validation-error in update-project-errors-in.
(defn- csv-architectural-import
  [params]
  (when (seq (get-in params [:importarchfile :filename]))
    (let [{:keys [tempfile filename]} (get params :importarchfile)]
      (transformations-feature/csv->transformations tempfile filename))))

(defn- temporal-coupling-filters-from
  [params]
  ;; Takes the value part of each entry in :temporal-coupling-filters (the second element of each
  ;; pair) and discards rows with all fields blank.
  (remove blank-temporal-coupling-filter? (map second (:temporal-coupling-filters params))))

(defn- ticket-id-uri-template-from
  [params]
  ;; A blank or missing template becomes nil, which also makes update-project skip its {ticket-id}
  ;; check.
  (let [s (:ticket-id-uri-template params)]
    (if (str/blank? s)
      nil
      (str/trim s))))

(defn- repositories-from
  [params repository-specs]
  ;; Keeps only :repo-path and :branch from each repository spec and renames :repo-path to :path.
  (map #(rename-keys (select-keys % [:repo-path :branch]) {:repo-path :path})
       repository-specs))

(defn- project-config-from
  [params]
  ;; The repository specs read from params feed three keys: :repos-with-branches as read,
  ;; :repo-paths as a path list and :repositories in path/branch form.
  (let [repository-specs (project/project-repository-paths-from params)
        {:keys [max_historic_age max_history_depth]} project-defaults/default-analysis-configuration]
    ;; A non-numeric developer configuration id makes Integer/parseInt throw NumberFormatException;
    ;; an absent one leaves :developer-configuration nil.
    (let [developer-config (when-not (nil? params) (:developer-configuration params))
          developer-configuration-id (when-not (nil? developer-config)
                                       (Integer/parseInt developer-config))]
      ;; merge lets later maps win on shared keys, so the trailing literal map overrides any
      ;; same-named key from the section builders.
      (merge (exclusions-filters-params params)
             (hotspots-params params)
             (delta-params params)
             (branch-params params)
             (pair-programming-params params)
             (pm-and-delivery-params params)
             {:complete-history-for-social (if (get params :complete-history-for-social) 1 0)
              :hotspots-sliding-window-time (get params :technical-analysis-span-option)
              :update-repositories (get params :update-repositories)
              :code-ownership-source-file-names (trimmed-default-string params :code-ownership-source-file-names)
              :ticketidpattern (project-feature/parse-ticket-id-pattern params)
              :max_history_depth (get params :max_history_depth max_history_depth)
              :fixed_repo_roots (project-feature/uses-fixed-repo-roots? params)
              :csv-architectural-import (csv-architectural-import params)
              :exdevcontribenabled (if (get params :exdevcontribenabled) 1 nil)
              :lookup-copied-content (if (get params :lookup-copied-content) 1 0)
              :local-path-for-remotes (get params :local-path-for-remotes "")
              :enable-architectural-match-priority (project/checkbox-ticked? params :enable-architectural-match-priority)
              :ticket-id-uri-template (ticket-id-uri-template-from params)

              :group-id (project/as-group-id (get params :group-id))
              :cache-vcs-data (if (get params :cache-vcs-data) 1 0)
              :repos-with-branches repository-specs
              :max_branch_risk_history_depth (get params :max_branch_risk_history_depth)
              :analysis-start-date (get params :firstanalysisdate)
              :fixed_results_root (project-feature/uses-fixed-results-roots? params)
              :developer-configuration developer-configuration-id
              :repo-paths (map :repo-path repository-specs)
              :repositories (repositories-from params repository-specs)
              :status-badges (map keyword (ensure-vector (get params :authorized-status-badges [])))
              :team-analysis-sliding-window-time (get params :team-analysis-span-option)
              :cache-pm-data (if (get params :cache-pm-data) 1 0)
              :cache-scoring-data (if (get params :cache-scoring-data) 1 0)
              :temporal-coupling-filters (temporal-coupling-filters-from params)
              :max_historic_age (get params :max_historic_age max_historic_age)
              :do_housekeeping (if (get params :do_housekeeping) 1 0)
              :pm-data-sliding-window-time (get params :pm-data-analysis-span-option)

              :code-comments-biomarker-config (code-comments-biomarker-config-from params)
              :temporal-coupling-strategy (project-feature/parse-temporal-coupling-strategy params)

              :analysis-destination (get params :results)}))))

;; Writes one header line and then one warn line per error.
(defn- log-project-config-errors
  [errors]
  (log/warn "Project update configuration errors: ")
  (doseq [e errors]
    (log/warn "  " e)))

;; Re-renders the form after a failed update: the submitted spec is merged over the stored project
;; so entered values reappear, :status-badges is left as stored, and branches are looked up from
;; the stored project's repositories.
(defn- update-project-with-errors
  [req project-id project-spec errors]
  (let [db-spec (db/persistent-connection)
        current-user (auth-utils/request->user req)
        existing-project (project-feature/get-project-by-id (db/persistent-connection) project-id)
        project (merge existing-project (dissoc project-spec :status-badges))
        activation-state (ixravan-modules/activation-state (db/persistent-connection))
        project-with-repo-paths (assoc (update project :repo-paths (partial git/current-branches db-spec existing-project))
                                       :activation-state activation-state)]
    ;; Errors are logged before rendering so they are recorded even though the user sees them on
    ;; the page.
    (log-project-config-errors errors)
    (common-config/render-project-view
     "lorvanor/views/projects/project-configuration.html"
     {:page-title ["Configuration" (:name existing-project) "Projects"]
      :tabs (project/project-tabs project req "configuration")
      :validation-errors errors
      :params (:params req)}
     ;; Repeats the lookups done in configure-project, plus the validation errors and original
     ;; :params, so the template renders the same fields as on first load.
     (merge project-with-repo-paths
            {:pm-data-enabled (pm-data/pm-data-enabled? db-spec project-id)
             :available-developer-configurations (project/accessible-developer-configurations db-spec req)
             :project-groups (project/groups-for-config-ui project-with-repo-paths current-user)
             :qg-config (qg-config project)
             :qg-global  (:kv (quality-gates/qg-presets (db/persistent-connection) project))
             :default-group project/no-group
             :delta-review-level (config/ff-on? :delta-review-level)}))))

(defn- update-project-errors-in
  [project-spec converted-project-params]
  ;; Only the parsed CSV import is needed from the converted params; every other check reads the
  ;; merged project spec.
  (let [{:keys [csv-architectural-import]} converted-project-params]
    ;; seq turns an empty validator result into nil; concat treats nil as empty, so validators
    ;; returning nil or an empty collection both add nothing.
    (concat (seq (project-feature/validate-temporal-coupling-strategy project-spec))
            (seq (project-update-valdidation/validate-temporal-coupling-filters project-spec))
            (seq (code-comments/validate-code-comments-biomarker-config project-spec))
            (project-feature/validate-pair-programming-regex project-spec)
            (transformations-feature/csv-transformation-result-as-validation-error csv-architectural-import)
            (project-update-valdidation/validate-delivery-performance-configuration project-spec))))

(defn update-project
  [project-id req]
  ;; The remote repositories are updated and the selected branches checked out inside this let,
  ;; before any validation result is looked at.
  (let [params (:params req)
        {:keys [repo-paths local-path-for-remotes ticket-id-uri-template] :as converted-project-params} (project-config-from params)
        project-spec (merge params converted-project-params)
        db-spec (db/persistent-connection)
        [remote-repo-config-ok? remote-repo-error] (project-feature/update-possible-remote-git-repos db-spec project-id repo-paths local-path-for-remotes (git/specified-git-client db-spec))

        checkout-branches-errors (seq (git/checkout-selected-branches db-spec converted-project-params))

        ticket-id-error (when (and ticket-id-uri-template
                                   (not (str/includes? ticket-id-uri-template "{ticket-id}")))
                          ["Ticket URI Template does not contain {ticket-id} expression."])

        remote-repo-errors (when-not remote-repo-config-ok?
                             [remote-repo-error])]

    ;; seq makes an empty combined error list nil, so if-let takes the update branch only when no
    ;; source reported an error.
    (if-let [project-config-errors (seq (concat
                                         (update-project-errors-in project-spec converted-project-params)
                                         checkout-branches-errors
                                         ticket-id-error
                                         remote-repo-errors))]
      ;; Any error stops the save; the form is shown again with every collected error.
      (update-project-with-errors req project-id project-spec project-config-errors)

      ;; update-project! returns a pair of a success flag and a failure reason, destructured here.
      (let [[success failure-reason] (project-feature/update-project! project-id project-spec)]
        ;; After a successful save the browser is redirected to the project's configuration page
        ;; rather than given a rendered page.
        (cond success (do
                        (log/debug "Updated the project with the spec: " (pr-str project-spec))
                        (view/redirect (view/as-content-path (str "/projects/" project-id "/configuration"))))
              ;; A non-empty failure reason is shown as the only error.
              (seq failure-reason) (update-project-with-errors req project-id project-spec [failure-reason])
              :else (let [update-errors (project-feature/validation-update-errors-in db-spec project-spec)]
                      ;; With neither success nor a reason, the validation errors are computed
                      ;; again from the database and shown instead.
                      (log/info "Failed to update project due to validation errors. "
                                (str/join ", " update-errors))
                      (update-project-with-errors req project-id project-spec update-errors)))))))
