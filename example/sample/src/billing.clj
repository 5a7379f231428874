;; Four small billing functions serve as sample input for clone detection; invoice-total and
;; refund-total repeat the same subtotal and tax steps.
(ns billing)

(defn invoice-total [items]
  (let [subtotal (reduce + (map :price items))
        tax (* subtotal 0.2)]
    (+ subtotal tax)))

(defn refund-total [items]
  (let [subtotal (reduce + (map :price items))
        tax (* subtotal 0.2)]
    (- (+ subtotal tax))))

(defn overdue? [invoice today]
  (and (not (:paid invoice))
       (pos? (compare today (:due invoice)))
       (seq (:items invoice))))

(defn currency [amount] (format "%.2f EUR" amount))
