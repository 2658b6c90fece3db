-- Stand-in for the phone's system content providers (test host only)
-- content://com.android.contacts: raw_contacts, contacts, data (and data/phones), groups, settings

CREATE TABLE raw_contacts (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    contact_id INTEGER,
    aggregation_mode INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0,
    starred INTEGER DEFAULT 0,
    custom_ringtone TEXT,
    send_to_voicemail INTEGER DEFAULT 0,
    times_contacted INTEGER DEFAULT 0,
    last_time_contacted INTEGER,
    account_name TEXT,
    account_type TEXT,
    sourceid TEXT,
    version INTEGER DEFAULT 1,
    dirty INTEGER DEFAULT 0,
    sync1 TEXT,
    sync2 TEXT,
    sync3 TEXT,
    sync4 TEXT
);

CREATE TABLE contacts (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    display_name TEXT
);

-- contact_id and display_name are the contact's, filled in when data is read
CREATE TABLE data (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    raw_contact_id INTEGER,
    mimetype TEXT,
    is_primary INTEGER DEFAULT 0,
    is_super_primary INTEGER DEFAULT 0,
    data_version INTEGER DEFAULT 0,
    data1 TEXT,
    data2 TEXT,
    data3 TEXT,
    data4 TEXT,
    data5 TEXT,
    data6 TEXT,
    data7 TEXT,
    data8 TEXT,
    data9 TEXT,
    data10 TEXT,
    data11 TEXT,
    data12 TEXT,
    data13 TEXT,
    data14 TEXT,
    data15 BLOB,
    contact_id INTEGER,
    display_name TEXT
);

CREATE TABLE groups (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_name TEXT,
    account_type TEXT,
    sourceid TEXT,
    version INTEGER DEFAULT 1,
    dirty INTEGER DEFAULT 0,
    title TEXT,
    notes TEXT,
    system_id TEXT,
    deleted INTEGER DEFAULT 0,
    group_visible INTEGER DEFAULT 0,
    should_sync INTEGER DEFAULT 1,
    sync1 TEXT,
    sync2 TEXT,
    sync3 TEXT,
    sync4 TEXT
);

CREATE TABLE settings (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_name TEXT,
    account_type TEXT,
    should_sync INTEGER DEFAULT 1
);
