CREATE TABLE IF NOT EXISTS license (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  uid VARCHAR(255),
  product INT,
  seats INT NOT NULL,
  evaluation BOOLEAN NOT NULL,
  valid_until TIMESTAMP,
  raw_license VARCHAR
);
CREATE TABLE IF NOT EXISTS event (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  type INT,
  reference_id BIGINT,
  caused_by VARCHAR(255),
  created TIMESTAMP
);
