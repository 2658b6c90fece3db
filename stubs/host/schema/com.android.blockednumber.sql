-- Stand-in for the phone's system content providers (test host only)
-- content://com.android.blockednumber/blocked

CREATE TABLE blocked (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    original_number TEXT,
    e164_number TEXT
);
