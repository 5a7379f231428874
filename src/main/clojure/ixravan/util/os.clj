;; Detects the host operating system from the JVM's `os.name` property and reads a per-machine
;; identifier in the way each platform allows. `os` yields a keyword, and the `get-machine-id`
;; multimethod dispatches on it: Linux reads a file, while macOS and Windows run a shell command
;; and pick the ID out with a regex. `machine-id` ties these together and turns any exception into
;; a logged warning and nil. `memo-machine-id` caches that outcome for the life of the process.
(ns ixravan.util.os
  "Getting hardware/machine/OS-related information such as operating system,\n  'machine-id', etc."
  (:require [babashka.fs :as fs]
            [clojure.java.shell :as shell]
            [clojure.string :as str]
            [taoensso.timbre :as log]))

(defn os-name
  []
  (System/getProperty "os.name"))

(defn os
  "Performs basic Operating System detection and returns a keyword representing a particular type of system:
  - :win for Windows
  - :mac for Mac OS
  - :linux for Linux
  For anything else it returns nil."
  []
  ;; `some->` stops at a nil property, so `os` then returns nil rather than throwing on
  ;; `lower-case`.
  (when-let [osn (some-> (os-name) str/lower-case)]
    ;; `condp` calls the predicate as (pred prefix osn), so `%1` is the prefix: "mac os x" matches
    ;; "mac" and gives :mac.
    (condp #(str/starts-with? %2 %1) osn
      "linux" :linux
      "mac" :mac
      "windows" :win
      nil)))

;; Dispatches on the OS keyword itself; a nil or unknown OS has no method and throws, which
;; `machine-id` catches.
(defmulti get-machine-id identity)

(defmethod get-machine-id :linux
  [_]
  (let [id-file "/etc/machine-id"]
    ;; A missing file yields nil rather than an exception.
    (when (fs/exists? id-file)
      (str/trim (slurp id-file)))))

(defmethod get-machine-id :mac
  [_]
  (let [io-reg-output (:out (shell/sh "ioreg" "-d2" "-c" "IOPlatformExpertDevice"))]
    ;; With a capture group, `re-find` returns [whole-match uuid], so `second` takes the UUID; no
    ;; match gives nil.
    (second (re-find #"\"IOPlatformUUID\"\s*=\s*\"([a-zA-Z0-9\-]+)\"" io-reg-output))))

(defmethod get-machine-id :win
  [_]
  (let [reg-output (:out (shell/sh "reg" "query"
                                   "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Cryptography"))]
    (second (re-find #"MachineGuid\s*REG_SZ\s*([a-zA-Z0-9\-]+)" reg-output))))

(defn machine-id
  "In most cases, use  the memozied version:`memo-machine-id`.

  This will use platform-dependent mechanisms (such as reading files or invoking external programs).
  If any exception occurs in the process, WARNing is logged and `nil` returned.

  When it works, it returns a unique, and _possibly_ stable identifier representing the current machine.
  The notion of machine may vary, but most likely it will mean physical host or VM.
  That is for Docker containers, we should strive to return the same ID,
  no matter from which container this function is called.

  Check https://github.com/denisbrodbeck/machineid for inspiration.
  Further resources:
  - https://man7.org/linux/man-pages/man5/machine-id.5.html for linux-specific /etc/machine-id file
  - https://apple.stackexchange.com/questions/342042/how-can-i-query-the-hardware-uuid-of-a-mac-programmatically-from-a-command-line
  for querying macOS registry
  - https://www.codeproject.com/Questions/1238094/How-can-I-access-windows-registry-by-java
  and https://lindevs.com/methods-to-get-machineguid-from-registry-on-windows
  for querying Windows registry"
  []
  (try
    (get-machine-id (os))
    (catch Exception e
      ;; `log/warn` returns nil, which becomes the function's result.
      (log/warn e "Couldn't get machine-id."))))

;; `memoize` also caches a nil result, so one failure sticks until the process restarts.
(def memo-machine-id (memoize machine-id))
