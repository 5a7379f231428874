;; Helpers build and chain CompletableFuture/CompletionStage values, and most also accept plain
;; values. handle and then call the function directly on a non-promise. On a promise they run it on
;; completion and turn whatever it returns back into a future. handle-f does that conversion, and
;; thenCompose identity flattens the nested future. add-error-context uses stack-trace to attach
;; the caller's frames to failures.
(ns ^{:doc "Tools for async tasks, mostly for dealing with CompletableFuture. A lot of these
  are replacement for Promesa functions, and they are here because Promesa requires
  Java 11 and these utilities work with Java 8 which we still use.

  These functions (except add-error-context and unwrap-exex), should only be used if
  Promesa is unavailable (e.g. in features library).

  Most of these function work on non-promise inputs as well.

  add-error-context that you should use to add some sort of caller context to a future."}
  ixravan.util.async
  (:require [clojure.string :as str])
  (:import [java.util Arrays]
           [java.util.concurrent CompletableFuture CompletionException CompletionStage ExecutionException]))

(defn promise? [p]
  (instance? CompletionStage p))

(defn failed-future
  "Java 8 doesn't have CompletableFuture/failedFuture"
  [e]
  (doto (CompletableFuture.)
    (.completeExceptionally e)))

(defn ^:no-doc unwrap-completion-exception [cause]
  ;; Completion-stage callbacks can receive failures wrapped in CompletionException, so one level
  ;; is peeled off to expose the original cause.
  (if (instance? CompletionException cause)
    (.getCause cause)
    cause))

(defn cb->promise
  "Create a new CompletableFuture, based on a function that takes resolve and reject callbacks."
  [f]
  (let [d (CompletableFuture.)]
    (try
      ;; f may settle the future through either callback.
      (f #(.complete d %)
         #(.completeExceptionally d %))
      ;; An exception thrown synchronously by f rejects the future instead of escaping to the
      ;; caller.
      (catch Throwable e
        (.completeExceptionally d e)))
    d))

(defn handle-f [f]
  (fn [res e]
    (let [e (unwrap-completion-exception e)
          new-res (f res e)]
      (cond
        (instance? CompletionStage new-res) new-res
        ;; A returned Throwable becomes a failed future, so callbacks can signal failure without
        ;; throwing; then relies on this by returning e.
        (instance? Throwable new-res) (failed-future new-res)
        :else (CompletableFuture/completedFuture new-res)))))

(defn handle
  "As promesa.core handle, but also works on non-promises (in which case it's equivalent to f(p, nil))"
  ([^CompletionStage p f executor]
   (if-not (promise? p)
     (f p nil)
     (-> (.handleAsync p (handle-f f) executor)
         ;; handleAsync yields a future whose value is a future, and composing with identity
         ;; flattens it into one.
         (.thenCompose identity))))
  ([^CompletionStage p f]
   (if-not (promise? p)
     (f p nil)
     (-> (.handle p (handle-f f))
         (.thenCompose identity)))))

(defn then
  "As promesa.core then, but also works on non-promises (in which case it's equivalent to f(p))"
  [^CompletionStage p f]
  (handle p (fn [res e]
              (if e
                e
                (f res)))))

(defn stack-trace
  "Returns the current stack trace beginning at the caller's frame"
  []
  (let [^objects trace (.getStackTrace (Thread/currentThread))
        start-idx (loop [idx 2]
                    ;; Starts at index 2 and skips any further frames from this namespace, so the
                    ;; trace begins outside it.
                    (if (str/starts-with? (.getClassName (aget trace idx)) "ixravan.util.async$")
                       (recur (inc idx))
                       idx))]
    (Arrays/copyOfRange trace (int start-idx) (int (alength trace)))))

(defn add-error-context
  "Adds error handling to the promise that will wrap exception in
  an ExecutionException with stack trace of the caller of add-error-context."
  [p]
  (if (promise? p)
    (let [trace (stack-trace)]
      (handle p (fn [o e]
                  (if e
                    (let [g (ExecutionException. e)]
                      (.setStackTrace g trace)
                      (failed-future g))
                    p))))
    p))

(defn unwrap-exex
  "Unwrap ExecutionExceptions"
  [e]
  (if (instance? ExecutionException e)
    ;; Loops through nested ExecutionExceptions until a cause of another type, or nil, remains.
    (recur (.getCause e))
    e))
