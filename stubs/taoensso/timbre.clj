;; Stand-in for taoensso.timbre, which no registry here serves: the logging macros that the code
;; calls, handed on to clojure.tools.logging (a leading Throwable is logged as the cause).
(ns taoensso.timbre
  (:require [clojure.tools.logging :as log]))

(defmacro debug [& args] `(log/debug ~@args))
(defmacro debugf [& args] `(log/debugf ~@args))
(defmacro info [& args] `(log/info ~@args))
(defmacro infof [& args] `(log/infof ~@args))
(defmacro warn [& args] `(log/warn ~@args))
(defmacro warnf [& args] `(log/warnf ~@args))
