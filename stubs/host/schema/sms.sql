-- Stand-in for the phone's system content providers (test host only)
-- content://sms (and sms/inbox, sent, draft, which set type)

CREATE TABLE sms (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    thread_id INTEGER,
    address TEXT,
    person INTEGER,
    date INTEGER,
    protocol INTEGER,
    read INTEGER DEFAULT 0,
    seen INTEGER DEFAULT 0,
    status INTEGER DEFAULT -1,
    type INTEGER,
    reply_path_present INTEGER,
    subject TEXT,
    body TEXT,
    service_center TEXT,
    locked INTEGER DEFAULT 0,
    error_code INTEGER DEFAULT 0
);
