-- Tables of the message store (PersistencyServiceImpl); run at every service start.
-- A message row holds the packet bytes (DATA) and the columns the queries select on. TOPIC tells
-- topic messages from queue messages; HEADER_SIZE is the length of DATA that a big message is
-- read back with before its body is asked for.
CREATE TABLE IF NOT EXISTS JMS_MESSAGE (
  TOPIC BOOLEAN NOT NULL,
  DESTINATION_ID INTEGER NOT NULL,
  PCOUNTER BIGINT NOT NULL,
  PRIORITY INTEGER NOT NULL,
  EXPIRATION BIGINT NOT NULL,
  PERSISTENT BOOLEAN NOT NULL,
  BIG BOOLEAN NOT NULL,
  HEADER_SIZE INTEGER NOT NULL,
  DELIVERY_COUNT INTEGER NOT NULL,
  UNDELIVERABLE BOOLEAN NOT NULL,
  SUBSCRIBERS VARBINARY(1000000) NOT NULL,
  DATA BLOB NOT NULL,
  PRIMARY KEY (TOPIC, DESTINATION_ID, PCOUNTER)
);

-- One row per durable subscription and priority: the last acknowledged and the last delivered
-- pCounter.
CREATE TABLE IF NOT EXISTS JMS_DURABLE_SUBSCRIBER (
  SUBSCRIPTION_ID INTEGER NOT NULL,
  DESTINATION_ID INTEGER NOT NULL,
  PRIORITY INTEGER NOT NULL,
  LACK BIGINT NOT NULL,
  LDLV BIGINT NOT NULL,
  PRIMARY KEY (SUBSCRIPTION_ID, PRIORITY)
);

-- The highest UID reserved per destination, separately for queue and topic use.
CREATE TABLE IF NOT EXISTS JMS_UID (
  TOPIC BOOLEAN NOT NULL,
  DESTINATION_ID INTEGER NOT NULL,
  LAST_UID BIGINT NOT NULL,
  PRIMARY KEY (TOPIC, DESTINATION_ID)
);

-- Messages and acknowledgements a transaction commit could not deliver (ENTRY_TYPE 1 message,
-- 2 acknowledgement, as in TransactionLog), as packet bytes.
CREATE TABLE IF NOT EXISTS JMS_TX_LOG (
  TRANSACTION_ID INTEGER NOT NULL,
  ENTRY_TYPE SMALLINT NOT NULL,
  DATA BLOB NOT NULL
);
