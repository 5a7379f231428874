;; Default values for the visualizations of an analysis.
(ns ixravan.analysis.visualization.default-values)
