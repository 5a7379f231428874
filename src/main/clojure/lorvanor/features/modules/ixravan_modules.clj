;; Which modules of the analysis engine are active.
(ns lorvanor.features.modules.ixravan-modules
  (:require [clojure.java.jdbc :as jdbc]))

(defn activation-state
  "A map of module, as a keyword, to whether it is active."
  [db-spec]
  (into {}
        (map (fn [{:keys [module active]}] [(keyword module) active]))
        (jdbc/query db-spec ["SELECT module, active FROM ixravan_modules"])))
