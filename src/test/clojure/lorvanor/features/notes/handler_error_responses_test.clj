;; Checks the failure results of the note handlers. Each result is a pair of a success flag and a
;; map with a message and an HTTP status. invalid-analysis wraps the validation result it is given
;; unchanged, and a partial bulk failure still counts as a success with status 200.
(ns lorvanor.features.notes.handler-error-responses-test
  (:require [clojure.test :refer [deftest is]]
            [lorvanor.features.notes.handler-error-responses :as responses]))

(deftest failures-answer-with-a-flag-a-message-and-a-status
  (is (= [false {:message "Missing or malformed fields" :http-status 400}]
         (responses/invalid-note "Create" {:original-entity "file:"})))
  (is (= [false [false {:message "m" :http-status 404}]]
         (responses/invalid-analysis "Create" [false {:message "m" :http-status 404}])))
  (is (= [false {:message "Note already exists" :http-status 409}] (responses/note-already-exists 1 nil)))
  ;; "1 of 2" means one invalid entry among two notes.
  (is (= [false {:message "Notes bulk creation failed - Invalid bulk notes: 1 of 2" :http-status 400}]
         (responses/invalid-bulk-notes [:a :b] [[:a "bad"]])))
  ;; Two notes were created and one failure was reported, which yields the counts in the message.
  (is (= [true {:message "Created 2 notes, failed to create 1 notes" :http-status 200}]
         (responses/bulk-note-creation-partial-failures 1 [:a :b] [[:c {:message "x"}]])))
  (is (= 400 (:http-status (second (responses/bulk-note-creation-all-failures 1 [[:c {:message "x"}]]))))))
