;; Serves a code-coverage time series as a JSON HTTP response, cut off at the time of a given
;; analysis so that later coverage data is left out.
(ns lorvanor.views.analyses.code-coverage
  (:require [lorvanor.database.db :as db]
            [lorvanor.features.analysis.analysis-feature :as analysis-feature]
            [clj-time.coerce :as tcoerce]
            [clj-time.core :as tc]
            [ixravan.features.time-series.code-coverage :as code-coverage-time-series]
            [ring.util.response :as ring-response]))

(defn time-series-json-handler [project-id analysis-id]
  (let [db-spec       (db/persistent-connection)
        {analysis-time :analysis-time} (analysis-feature/get-analysis-by-id db-spec project-id analysis-id)
        end-timestamp (tcoerce/to-timestamp analysis-time)]

    ;; Only an end is passed, so the range start is left to the time-series query.
    (-> (code-coverage-time-series/entries-in-range-json db-spec project-id {:end-timestamp end-timestamp})
        (ring-response/response)
        (ring-response/content-type "application/json"))))
