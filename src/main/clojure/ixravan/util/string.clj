;; Builds a count-and-word label, appending a plural ending unless the count equals one.
(ns ixravan.util.string)

(defn pluralize
  ([n item] (pluralize n item "s"))
  ([n item ending]
     (str n " " item
          ;; Zero also takes the ending: (pluralize 0 "file") gives "0 files".
          (if (= n 1) "" ending))))
