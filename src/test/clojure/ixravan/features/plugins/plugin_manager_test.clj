;; Compiles a one-class pf4j extension into a plugin folder at test time. It starts it with
;; start-plugins, then checks that the plugin reaches STARTED and that its Supplier extension
;; answers "hello".
(ns ixravan.features.plugins.plugin-manager-test
  (:require [clojure.java.io :as io]
            [clojure.test :refer [deftest is]]
            [ixravan.features.plugins.plugin-manager :as plugin-manager])
  (:import (java.util.function Supplier)
           (javax.tools ToolProvider)))

;; A directory plugin: plugin.properties and classes/, compiled here; pf4j's annotation processor
;; writes the extension index.
(deftest a-plugin-in-the-plugins-folder-is-started
  ;; pf4j's jar location is read from the Extension class's code source and used as the compile
  ;; classpath.
  (let [root (str (java.nio.file.Files/createTempDirectory "plugins" (make-array java.nio.file.attribute.FileAttribute 0)))
        source (io/file root "Greeter.java")
        pf4j (-> org.pf4j.Extension .getProtectionDomain .getCodeSource .getLocation .toURI io/file str)
        null (java.io.OutputStream/nullOutputStream)]
    ;; make-parents creates greeter/classes; the "x" file itself is never written.
    (io/make-parents (io/file root "greeter" "classes" "x"))
    (spit (io/file root "greeter" "plugin.properties") "plugin.id=greeter\nplugin.version=1.0.0\n")
    (spit source "@org.pf4j.Extension public class Greeter implements org.pf4j.ExtensionPoint, java.util.function.Supplier<String> { public String get() { return \"hello\"; } }")
    ;; The system compiler returns 0 when compilation succeeds.
    (is (zero? (.run (ToolProvider/getSystemJavaCompiler) nil null null
                     (into-array String ["-cp" pf4j "-d" (str (io/file root "greeter" "classes")) (str source)]))))
    ;; Removes the source so the plugins folder holds only the greeter directory.
    (io/delete-file source)
    (let [manager (plugin-manager/start-plugins [root])]
      (is (= ["greeter STARTED"] (map #(str (.getPluginId %) " " (.getPluginState %)) (.getPlugins manager))))
      (is (= ["hello"] (map #(.get ^Supplier %) (plugin-manager/extensions manager Supplier)))))))
