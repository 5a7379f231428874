;; Maps file paths to architectural components. The transformations CSV holds one glob-like path
;; pattern and one component name per row; `**` matches across folders, `*` and `?` within one.
;; A file belongs to the component of the first pattern that matches its whole path.
(ns evolutionary-metrics.app.architectural-mapper
  (:require [clojure.data.csv :as csv]
            [clojure.java.io :as io]
            [clojure.string :as str]))

(defn text->group-specification
  "Reads the transformations, e.g. `src/billing/**,Billing`, as
  [{:pattern \"src/billing/**\" :architectural-name \"Billing\"}]."
  [text]
  (with-open [r (io/reader text)]
    (mapv (fn [[pattern architectural-name]]
            {:pattern pattern
             :architectural-name architectural-name})
          (csv/read-csv r))))

(defn- glob->regex
  [pattern]
  (re-pattern
   (str/join (map (fn [token]
                    (case token
                      "**" ".*"
                      "*" "[^/]*"
                      "?" "[^/]"
                      (java.util.regex.Pattern/quote token)))
                  (re-seq #"\*\*|\*|\?|[^*?]+" pattern)))))

(defn compile-spec
  [group-specification]
  {:groups (mapv (fn [group] (assoc group :regex (glob->regex (:pattern group))))
                 group-specification)})

(defn entity->architectural-name
  "The component that `entity` falls in, \"No Component\" when no pattern matches it, or nil when
  there are no patterns."
  [entity {:keys [groups]}]
  (when (seq groups)
    (or (some (fn [{:keys [regex architectural-name]}]
                (when (re-matches regex entity)
                  architectural-name))
              groups)
        "No Component")))
