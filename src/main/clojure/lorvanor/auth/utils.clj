;; Reads the user that the token check put on the request.
(ns lorvanor.auth.utils)

(defn request->user [request]
  (get-in request [:identity :user]))

(defn admin?
  "True when one of the user's principals maps to the admin role of the user's auth provider."
  [request]
  (let [{:keys [user auth-provider]} (:identity request)
        role-mapping (:auth-provider/role-mapping auth-provider)]
    (boolean (some #(= "admin" (role-mapping %)) (:principals user)))))
