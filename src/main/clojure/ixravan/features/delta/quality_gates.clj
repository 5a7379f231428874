;; The quality-gates preset: its properties are the project's quality-gate settings.
(ns ixravan.features.delta.quality-gates
  (:require [ixravan.features.config.pr-config :as pr-config]
            [ixravan.features.config.presets :as presets]))

(defmethod presets/properties "pr-quality-gates" [_params]
  ;; The preset holds every quality-gate setting except the preset choice itself, and none are
  ;; secret.
  (for [id (remove #{:qg-preset} pr-config/qg-properties-keys)]
    {:id id :secret? false}))

(defn qg-presets
  "The quality-gates preset that applies to the project: the one it names, else the global one."
  [db-spec {:keys [qg-preset]}]
  ;; A nil qg-preset becomes "" and then nil, which falls back to the lowest-id preset of the
  ;; category in any group.
  (let [id (or (not-empty (str qg-preset))
               (:id (first (presets/settings-ids-by-category db-spec "pr-quality-gates"))))
        preset (when id (presets/get-settings db-spec id {}))]
    ;; A named preset of another category gives nil.
    (when (= "pr-quality-gates" (:category preset))
      preset)))
