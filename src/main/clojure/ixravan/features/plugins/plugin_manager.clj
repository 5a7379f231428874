;; Plugins through pf4j: a plugin manager over a list of plugin roots, and the extensions that the
;; started plugins give for an extension point.
(ns ixravan.features.plugins.plugin-manager
  (:require [clojure.java.io :as io])
  (:import (org.pf4j DefaultPluginManager PluginManager)))

(defn start-plugins
  "Loads and starts the plugins found under the plugin roots (paths or files)."
  [plugin-roots]
  (doto (proxy [DefaultPluginManager] [^java.util.List (mapv #(.toPath (io/file %)) plugin-roots)])
    (.loadPlugins)
    (.startPlugins)))

(defn extensions
  [^PluginManager plugin-manager ^Class extension-type]
  (vec (.getExtensions plugin-manager extension-type)))
