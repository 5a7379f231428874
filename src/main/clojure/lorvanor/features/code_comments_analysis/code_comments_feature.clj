;; Code comments analysis: comments that match a biomarker pattern (a regex) count against a file.
(ns lorvanor.features.code-comments-analysis.code-comments-feature)

(defn validate-code-comments-biomarker-config
  [{:keys [code-comments-biomarker-config]}]
  (for [pattern code-comments-biomarker-config
        :let [error (try (re-pattern pattern) nil
                         (catch java.util.regex.PatternSyntaxException e (.getDescription e)))]
        :when error]
    (str "The code comment pattern " pattern " is no valid regular expression: " error)))
