;; The application's settings: Java system properties and environment variables, keyed as
;; keywords (IXRAVAN_ANALYSIS_RESULTS_ROOT and ixravan.analysis.results.root both give
;; :ixravan-analysis-results-root), over the defaults below. Feature flags are settings named
;; ff-<flag>, on when set to "true".
(ns lorvanor.config
  (:require [clojure.string :as str]))

(def ^:private defaults
  {:http-port                     "8080"
   :database-file                 "data/lorvanor"
   :ixravan-analysis-results-root "data/analyses"
   :context-path                  ""})

(defn- ->key [s]
  (-> s str/lower-case (str/replace #"[_.]" "-") keyword))

(def env
  (merge defaults
         (into {} (map (fn [[k v]] [(->key k) v])) (System/getenv))
         (into {} (map (fn [[k v]] [(->key k) v])) (System/getProperties))))

(defn ff-on? [flag]
  (= "true" (env (keyword (str "ff-" (name flag))))))
