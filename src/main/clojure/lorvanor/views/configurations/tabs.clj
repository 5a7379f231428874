;; The tabs of the configuration pages.
(ns lorvanor.views.configurations.tabs
  (:require [lorvanor.views.rendering.context-aware-view :as view]))

;; Each entry is id, title and path; the id is what `active` is compared with.
(def ^:private tabs
  [["settings" "Settings presets" "/configuration/settings"]])

;; One map per tab: its href gets the context path prefix, and it is marked active when its id
;; equals `active`.
(defn configuration-tabs [_request active]
  (for [[id title path] tabs]
    {:title title :href (view/as-content-path path) :active (= id active)}))
