;; A project's architectural transformations: each maps a path pattern, e.g. `src/billing/**`, to
;; an architectural component. They are imported from a CSV file of pattern,component rows.
(ns lorvanor.features.architectural.transformations-feature
  (:require [clojure.data.csv :as csv]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]))

;; Returns the rows in their stored position order. replace-transformations! in project-feature
;; assigns each position from its row's place in the imported CSV.
(defn transformations-for [db-spec project-id]
  (jdbc/query db-spec ["SELECT pattern, transformation FROM architectural_transformations WHERE project_id = ? ORDER BY position"
                       (parse-long (str project-id))]))

;; Gives the 1-based line of the first row that lacks exactly two non-blank cells, or nil when
;; every row is well formed. For example, rows [["a" "b"] ["c"]] give 2.
(defn- malformed-line [rows]
  (first (keep-indexed (fn [i row]
                         (when-not (and (= 2 (count row)) (not-any? str/blank? row))
                           (inc i)))
                       rows)))

(defn csv->transformations
  "{:transformations [{:pattern .. :transformation ..}]} from the uploaded CSV, or {:error ..}."
  [tempfile filename]
  (try
    ;; doall realizes the lazy parse before with-open closes the reader. An empty file yields no
    ;; rows and so {:transformations []}.
    (let [rows (with-open [r (io/reader tempfile)] (doall (csv/read-csv r)))]
      (if-let [line (malformed-line rows)]
        {:error (format "%s, line %d: expected a path pattern and a component name." filename line)}
        {:transformations (mapv (fn [[pattern transformation]]
                                  {:pattern (str/trim pattern) :transformation (str/trim transformation)})
                                rows)}))
    ;; A failure to read or parse the file becomes an error map that carries the exception's
    ;; message, instead of an exception.
    (catch Exception e
      {:error (format "%s is no valid CSV file: %s" filename (.getMessage e))})))

;; Wraps the error in a one-element vector, the list-of-messages form the validations use. Gives
;; nil when the import succeeded.
(defn csv-transformation-result-as-validation-error [result]
  (when-let [error (:error result)]
    [error]))
