-- Stand-in for the phone's system content providers (test host only)
-- content://mms (pdu), mms/part and mms/#/part (part), mms/#/addr (addr)

CREATE TABLE pdu (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    thread_id INTEGER,
    date INTEGER,
    msg_box INTEGER,
    read INTEGER DEFAULT 0,
    seen INTEGER DEFAULT 0,
    locked INTEGER DEFAULT 0,
    sub TEXT,
    sub_cs INTEGER,
    ct_t TEXT,
    exp INTEGER,
    m_cls TEXT,
    m_type INTEGER,
    v INTEGER,
    m_size INTEGER,
    pri INTEGER,
    rr INTEGER,
    d_rpt INTEGER
);

CREATE TABLE part (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    mid INTEGER,
    ct TEXT,
    name TEXT,
    chset INTEGER,
    fn TEXT,
    cid TEXT,
    cl TEXT,
    _data TEXT,
    text TEXT
);

CREATE TABLE addr (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    msg_id INTEGER,
    address TEXT,
    type INTEGER
);
