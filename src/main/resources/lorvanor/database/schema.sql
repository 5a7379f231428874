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

MERGE INTO auth_providers (id, type, active) KEY (id) VALUES (1, 'local', TRUE);
MERGE INTO provider_role_mappings (provider_id, principal, role) KEY (provider_id, principal) VALUES (1, 'admin', 'admin');
MERGE INTO users_with_principals (id, name, provider, principals) KEY (id) VALUES (1, 'admin', 'local', 'admin');
