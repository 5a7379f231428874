;; Checks of a submitted project configuration, each giving a list of error messages.
(ns lorvanor.features.project.project-update-valdidation
  (:require [clojure.string :as str]))

;; Gives one message per incomplete filter, and names the filter when it has a name. For example,
;; name "tests" with a blank pattern-2 gives "The temporal coupling filter tests needs a name and
;; two patterns."
(defn validate-temporal-coupling-filters
  [{:keys [temporal-coupling-filters]}]
  (for [{:keys [name pattern-1 pattern-2]} temporal-coupling-filters
        :when (some str/blank? [name pattern-1 pattern-2])]
    (str "The temporal coupling filter " (when-not (str/blank? name) (str name " "))
         "needs a name and two patterns.")))

(defn validate-delivery-performance-configuration
  "The release-tag strategy needs a release tag pattern, a regular expression."
  [{:keys [delivery-performance-strategy delivery-performance-release-tag]}]
  ;; Other strategies give nil. For release-tag, a blank tag gives one message and a pattern that
  ;; fails to compile gives one message with the syntax error. A valid pattern gives nil, the try's
  ;; value.
  (when (= "release-tag" delivery-performance-strategy)
    (if (str/blank? delivery-performance-release-tag)
      ["The release-tag delivery performance strategy needs a release tag pattern."]
      (try (re-pattern delivery-performance-release-tag) nil
           (catch java.util.regex.PatternSyntaxException e
             [(str "The release tag pattern is no valid regular expression: " (.getDescription e))])))))
