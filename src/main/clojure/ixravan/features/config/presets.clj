;; Settings presets: named sets of properties of one category (a pull-request provider or the
;; quality gates), global (group-id nil) or for a group. The properties of each category come from
;; the `properties` multimethod, and `find-uses` lists what uses a preset.
(ns ixravan.features.config.presets
  (:require [clojure.data.json :as json]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]))

;; Dispatches on the preset's :category; the default reports no uses.
(defmulti find-uses (fn [preset _db-spec] (:category preset)))

(defmethod find-uses :default [_preset _db-spec]
  [])

;; Dispatches on the :category of the map it is given; a category with no method throws, since
;; there is no default.
(defmulti properties :category)

(defn- ->settings [row]
  ;; The kv column holds JSON text, read back as a map with keyword keys.
  (update row :kv json/read-str :key-fn keyword))

(defn- kv-from [encrypt params]
  ;; Only ids that the category lists are stored; an absent parameter is stored as nil after going
  ;; through encrypt with its property map.
  (into {} (for [{:keys [id] :as property} (properties params)]
             [id (encrypt property (get params id))])))

(def ^:private select-settings "SELECT id, category, label, active, kv FROM settings_presets ")

(defn get-settings [db-spec id _opts]
  ;; str then parse-long accepts a number or a string id; a non-numeric id becomes nil and matches
  ;; no row.
  (when-let [row (first (jdbc/query db-spec [(str select-settings "WHERE id = ?") (parse-long (str id))]))]
    (let [settings (->settings row)]
      (assoc settings :uses (find-uses settings db-spec)))))

(defn list-settings [db-spec {:keys [group-id]} page pagelen]
  (map ->settings
       ;; IS NOT DISTINCT FROM matches NULL to NULL, so a nil group-id lists the global presets.
       ;; Pages start at 0: page 2 with pagelen 10 skips 20 rows.
       (jdbc/query db-spec [(str select-settings "WHERE group_id IS NOT DISTINCT FROM ? ORDER BY id LIMIT ? OFFSET ?")
                            group-id pagelen (* page pagelen)])))

(defn create-settings [db-spec {:keys [group-id]} encrypt params]
  (jdbc/insert! db-spec :settings_presets {:category (:category params)
                                           :label    (:label params)
                                           :active   true
                                           :group_id group-id
                                           :kv       (json/write-str (kv-from encrypt params))}))

(defn update-settings
  "Updates the label and properties of the preset :setting-id, in its stored category."
  [db-spec {:keys [group-id]} encrypt {:keys [setting-id label] :as params}]
  ;; The category comes from the stored row, so params cannot change it; an unknown id returns nil
  ;; without any update.
  (when-let [{:keys [category]} (get-settings db-spec setting-id {})]
    (jdbc/execute! db-spec ["UPDATE settings_presets SET label = ?, kv = ? WHERE id = ? AND group_id IS NOT DISTINCT FROM ?"
                            label (json/write-str (kv-from encrypt (assoc params :category category)))
                            ;; The group condition leaves a preset of another scope unchanged.
                            (parse-long (str setting-id)) group-id])))

(defn delete-settings [db-spec id]
  (jdbc/execute! db-spec ["DELETE FROM settings_presets WHERE id = ?" (parse-long (str id))]))

(defn invert-active [db-spec id]
  (jdbc/execute! db-spec ["UPDATE settings_presets SET active = NOT active WHERE id = ?" (parse-long (str id))]))

(defn new-properties
  "The properties of a new preset of the category, all empty."
  [category]
  ;; Gives, e.g., {:qg-new-code-health? nil ...} for "pr-quality-gates".
  (zipmap (map :id (properties {:category category})) (repeat nil)))

(defn available-settings
  "The presets of the given categories in the scope, by category."
  [db-spec {:keys [group-id]} categories]
  (group-by :category
            ;; One placeholder per category: two categories give "IN (?, ?)".
            (jdbc/query db-spec (into [(str "SELECT id, category FROM settings_presets WHERE group_id IS NOT DISTINCT FROM ? AND category IN ("
                                            (str/join ", " (repeat (count categories) "?")) ")")
                                       group-id]
                                      categories))))

(defn settings-ids-by-category [db-spec category]
  ;; Lowest id first, across all groups.
  (jdbc/query db-spec ["SELECT id FROM settings_presets WHERE category = ? ORDER BY id" category]))
