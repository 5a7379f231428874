;; Builds the failure results that the notes handlers return. Each function logs warnings through
;; timbre and returns a two-element vector of a success flag and a payload. Most payloads are a map
;; of a client-facing :message and an :http-status.
(ns lorvanor.features.notes.handler-error-responses
  (:require [lorvanor.features.notes.specs :as note-specs]
            [clojure.spec.alpha :as s]
            [taoensso.timbre :as log]))

(defn invalid-analysis
  [action analysis-validation]
  ;; The validation result is returned unchanged as the payload, rather than being wrapped in a
  ;; message and status map.
  (do (log/warnf "Notes %s - Invalid analysis: %s" action analysis-validation)
      [false analysis-validation]))

(defn invalid-note
  [action note]
  ;; The spec explanation goes only to the log; the client gets a generic 400 message.
  (do (log/warnf "%s - Invalid note data: %s"
                 action (s/explain-str ::note-specs/new-note-without-rev note))
      [false {:message "Missing or malformed fields"
              :http-status 400}]))

(defn note-already-exists
  [project-id e]
  ;; A duplicate note maps to 409 Conflict.
  (do (log/warnf "Failed to creat note for project %s, note already exists" project-id)
      [false {:message "Note already exists"
              :http-status 409}]))

(defn invalid-bulk-notes
  [notes
   invalid-notes-with-explanations]
  (let [message (format
                 "Notes bulk creation failed - Invalid bulk notes: %s of %s"
                 (count invalid-notes-with-explanations)
                 (count notes))]
    (do (log/warn message)
        ;; Each entry is a pair whose second element is the explanation logged here.
        (doseq [invalid-note invalid-notes-with-explanations]
          (log/warnf "Invalid note. Reason: %s" (second invalid-note)))
        [false
         {:message message
          :http-status 400}])))

(defn bulk-note-creation-partial-failures
  "...or partial success, depending on how you look at it."
  [project-id successes failures]
  (let [success-count (count successes)
        failure-count (count failures)
        message (format
                 "Notes bulk creation - Failed to create  %s notes, succeded in creating %s. Project %s"
                 failure-count
                 success-count
                 project-id)]
    (do (log/warn message)
        ;; Each failure is a pair whose second element is a map; only its :message is logged.
        (doseq [[_ failed-note] failures]
          (log/warnf "Failed to create note. Reason: %s" (:message failed-note)))
        [true
         {:message
          ;; The flag is true with status 200 because some notes were created; for example, 3
          ;; successes and 2 failures give "Created 3 notes, failed to create 2 notes".
          (format "Created %s notes, failed to create %s notes" success-count failure-count)
          :http-status 200}])))

(defn bulk-note-creation-all-failures
  [project-id failures]
  (let [message (format
                 "Notes bulk creation - Failed to create all %s notes. Project %s"
                 (count failures)
                 project-id)]
    ;; With nothing created, the flag is false and the status is 400.
    (do (log/warn message)
        (doseq [[_ failed-note] failures]
          (log/warnf "Failed to create note. Reason: %s" (:message failed-note)))
        [false
         {:message message
          :http-status 400}])))
