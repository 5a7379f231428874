;; Renders a project view: warning thresholds become named, enabled entries, and the project's
;; presentation form and warnings are merged with caller parameters before rendering.
(ns lorvanor.views.projects.common-configuration
  (:require [lorvanor.views.project-helpers :as project]
            [lorvanor.views.rendering.context-aware-view :as view]
            [clojure.string :as str]))

(defn- warnings->presentation
  [{:keys [warnings]}]
  (map
    (fn [warning]
      ;; Turns each threshold map into entries, so {:cpu 80} becomes ({:name "cpu" :value 80
      ;; :enabled true}).
      (update-in warning [:thresholds]
                 (fn [threshold]
                   (map
                     (fn [[k v]]
                       {:name (name k)
                        :value v
                        :enabled true
                        })
                     (into [] threshold)
                     )
                   )
                 )
      ) warnings
    )
  )

(defn trimmed-default-string
  [params kv]
  ;; A missing key falls back to "", so trim never receives nil.
  (str/trim (get params kv ""))
  )

(defn render-project-view
  [view-template view-parameters project]
    ;; View-parameters are merged last, so they override :item and :warnings.
    (view/render view-template (merge
                                 {:item (project/project->presentation project) :warnings (warnings->presentation project)}
                                 view-parameters)))
