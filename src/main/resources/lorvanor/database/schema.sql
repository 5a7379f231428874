CREATE TABLE IF NOT EXISTS schema_migrations (
  id VARCHAR(64) PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS auth_providers (
  id INT PRIMARY KEY,
  type VARCHAR(64) NOT NULL,
  active BOOLEAN NOT NULL
);

CREATE TABLE IF NOT EXISTS provider_role_mappings (
  provider_id INT NOT NULL REFERENCES auth_providers(id),
  principal VARCHAR(255) NOT NULL,
  role VARCHAR(64) NOT NULL
);

-- principals: comma-separated
CREATE TABLE IF NOT EXISTS users_with_principals (
  id INT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  provider VARCHAR(64) NOT NULL,
  principals VARCHAR(1024) NOT NULL
);

CREATE TABLE IF NOT EXISTS user_tokens (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL REFERENCES users_with_principals(id),
  token_hash VARCHAR(64) NOT NULL UNIQUE,
  description VARCHAR(255),
  created_at TIMESTAMP NOT NULL,
  expires_at TIMESTAMP,
  used_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS deltaanalysisresults (
  id INT AUTO_INCREMENT PRIMARY KEY,
  analysistime TIMESTAMP NOT NULL,
  provider_ref VARCHAR
);

CREATE TABLE IF NOT EXISTS projects (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS analyses (
  id INT AUTO_INCREMENT PRIMARY KEY,
  project_id INT NOT NULL REFERENCES projects(id),
  analysis_time TIMESTAMP NOT NULL,
  dir VARCHAR(1024) NOT NULL
);

-- summary: the JSON that generate-time-series-json writes
CREATE TABLE IF NOT EXISTS code_coverage_time_series (
  id INT AUTO_INCREMENT PRIMARY KEY,
  project_id INT NOT NULL REFERENCES projects(id),
  entry_time TIMESTAMP NOT NULL,
  summary VARCHAR NOT NULL
);

-- kv: the preset's properties as a JSON object, group_id NULL for global presets
CREATE TABLE IF NOT EXISTS settings_presets (
  id INT AUTO_INCREMENT PRIMARY KEY,
  category VARCHAR(64) NOT NULL,
  label VARCHAR(255) NOT NULL,
  active BOOLEAN NOT NULL,
  group_id INT,
  kv VARCHAR NOT NULL
);

CREATE TABLE IF NOT EXISTS webhook_providers (
  id INT AUTO_INCREMENT PRIMARY KEY,
  project_id INT NOT NULL REFERENCES projects(id),
  type VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS webhook_providers_config (
  provider_id INT NOT NULL REFERENCES webhook_providers(id),
  setting_key VARCHAR(64) NOT NULL,
  setting_value VARCHAR(1024)
);

MERGE INTO auth_providers (id, type, active) KEY (id) VALUES (1, 'local', TRUE);
MERGE INTO provider_role_mappings (provider_id, principal, role) KEY (provider_id, principal) VALUES (1, 'admin', 'admin');
MERGE INTO users_with_principals (id, name, provider, principals) KEY (id) VALUES (1, 'admin', 'local', 'admin');

-- config: the project's analysis configuration as EDN
ALTER TABLE projects ADD COLUMN IF NOT EXISTS config VARCHAR;

CREATE TABLE IF NOT EXISTS project_groups (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS developer_configurations (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS architectural_transformations (
  project_id INT NOT NULL REFERENCES projects(id),
  position INT NOT NULL,
  pattern VARCHAR(1024) NOT NULL,
  transformation VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_data_providers (
  project_id INT NOT NULL REFERENCES projects(id),
  type VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS ixravan_modules (
  module VARCHAR(64) PRIMARY KEY,
  active BOOLEAN NOT NULL
);
