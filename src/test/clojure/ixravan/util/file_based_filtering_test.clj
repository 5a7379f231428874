;; Tests reading architectural patterns and team ownership from an analysis folder, and the
;; predicates built from them. Patterns glob on paths with the first match winning, and unmatched
;; files go to "No Component". Ownership matches only the listed owner.
(ns ixravan.util.file-based-filtering-test
  (:require [clojure.java.io :as io]
            [clojure.test :refer [deftest is]]
            [ixravan.util.file-based-filtering :as filtering]))

;; Writes the files into a fresh temporary folder and returns a function mapping a file name to its
;; path there.
(defn- analysis-path-fn [files]
  (let [dir (str (java.nio.file.Files/createTempDirectory "fbf" (make-array java.nio.file.attribute.FileAttribute 0)))]
    (doseq [[f text] files] (spit (io/file dir f) text))
    #(str (io/file dir %))))

(deftest component-matching
  (let [mapper (filtering/architectural-mapper
                (analysis-path-fn {"architectural_transformations.csv"
                                   "src/web/*.clj,Web\nsrc/**,Core\nlib/?.js,Lib\n"}))
        in (fn [component] (filtering/architectural-component-pred mapper component))]
    ;; Components come back in the pattern file's order.
    (is (= ["Web" "Core" "Lib"] (filtering/components-from mapper)))
    ;; `*` stays within a folder, `**` crosses folders, and the first matching pattern wins.
    (is ((in "Web") "src/web/routes.clj"))
    (is ((in "Core") "src/web/deep/views.clj"))
    (is ((in "Lib") "lib/a.js"))
    ;; `?` matches exactly one character, so ab.js is not in Lib.
    (is (not ((in "Lib") "lib/ab.js")))
    (is (not ((in "Core") "test/src/a.clj")))
    (is ((in "No Component") "test/src/a.clj")))
  ;; Without a pattern file the mapper is nil, and it yields no components.
  (let [no-mapper (filtering/architectural-mapper (analysis-path-fn {}))]
    (is (nil? no-mapper))
    (is (empty? (filtering/components-from no-mapper)))))

(deftest team-predicates
  (let [teams (filtering/read-team-file
               (analysis-path-fn {"team_knowledge.csv" "entity,owner,ownership\na.clj,Core,0.9\nb.clj,UI,0.5\nc.clj,Core,1.0\n"}))]
    ;; Rows are keyed by entity, each keeping its owner and ownership.
    (is (= {:owner "UI" :ownership 0.5} (teams "b.clj")))
    (is (= ["Core" "UI"] (filtering/teams-from teams)))
    (is ((filtering/team-ownership-pred teams "Core") "c.clj"))
    (is (not ((filtering/team-ownership-pred teams "Core") "b.clj")))
    ;; A file missing from the team file belongs to no team.
    (is (not ((filtering/team-ownership-pred teams "Core") "unowned.clj")))
    (is (= [] (filtering/teams-from {})))))
