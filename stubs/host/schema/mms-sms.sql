-- Stand-in for the phone's system content providers (test host only)
-- content://mms-sms/conversations (threads), mms-sms/canonical-addresses

CREATE TABLE threads (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    date INTEGER DEFAULT 0,
    message_count INTEGER DEFAULT 0,
    recipient_ids TEXT,
    snippet TEXT,
    snippet_cs INTEGER DEFAULT 0,
    read INTEGER DEFAULT 1
);

CREATE TABLE canonical_addresses (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    address TEXT
);
