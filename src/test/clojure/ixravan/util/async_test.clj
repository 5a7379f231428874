;; Tests the async helpers on both plain values and CompletableFutures: then, handle,
;; failed-future, cb->promise, add-error-context and unwrap-exex, and how a failure travels through
;; each of them.
(ns ixravan.util.async-test
  (:require [clojure.test :refer [deftest is testing]]
            [ixravan.util.async :as async])
  (:import (java.util.concurrent CompletableFuture ExecutionException)))

;; Returns nil when the future succeeds, otherwise the unwrapped cause of the ExecutionException.
(defn- failure-of [f]
  (try @f nil (catch ExecutionException e (async/unwrap-exex e))))

(def boom (ex-info "boom" {}))

(deftest then-and-handle
  (testing "plain values"
    ;; Plain values are not wrapped: then and handle return their results directly.
    (is (= 2 (async/then 1 inc)))
    (is (= [1 nil] (async/handle 1 vector))))
  (testing "completed futures"
    (is (= 2 @(async/then (CompletableFuture/completedFuture 1) inc)))
    (is (= [1 nil] @(async/handle (CompletableFuture/completedFuture 1) vector))))
  ;; handle receives a value and an error, with nil in the slot that does not apply.
  (testing "a failed future skips then, and handle sees its cause"
    (is (= boom (failure-of (async/then (async/failed-future boom) inc))))
    (is (= [nil boom] @(async/handle (async/failed-future boom) vector)))))

(deftest cb->promise-rejects
  ;; Both calling reject and throwing inside the callback fail the promise with the same exception.
  (is (= boom (failure-of (async/cb->promise (fn [_ reject] (reject boom))))))
  (is (= boom (failure-of (async/cb->promise (fn [_ _] (throw boom))))))
  (is (= 3 @(async/cb->promise (fn [resolve _] (resolve 3))))))

(deftest add-error-context-wraps-failures
  (let [f (async/add-error-context (async/failed-future boom))
        e (try @f (catch ExecutionException e e))]
    ;; The wrapped failure nests an ExecutionException inside the one thrown by deref, and
    ;; unwrap-exex still reaches boom.
    (is (instance? ExecutionException (.getCause e)))
    (is (= boom (async/unwrap-exex e)))
    (is (= 1 @(async/add-error-context (CompletableFuture/completedFuture 1))))))
