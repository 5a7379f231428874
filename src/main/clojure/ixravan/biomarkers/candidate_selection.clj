;; Selects the hotspots among the files of the augmented hotspots list: the most revised fifth of
;; the files that have any revisions (at least one file), ties broken by size.
(ns ixravan.biomarkers.candidate-selection)

(def ^:private hotspot-share 0.2)

(defn hotspot-pred-from
  "A predicate telling whether a file is a hotspot, from [file revisions code] tuples."
  [hotspots]
  (let [revised (filter (fn [[_ revisions]] (pos? revisions)) hotspots)
        n-hotspots (long (Math/ceil (* hotspot-share (count revised))))
        hotspot-files (->> revised
                           (sort-by (fn [[_ revisions code]] [(- revisions) (- code)]))
                           (take n-hotspots)
                           (map first)
                           set)]
    (fn [file]
      (contains? hotspot-files file))))
