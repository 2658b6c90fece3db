-- Stand-in for the phone's system content providers (test host only)
-- content://call_log/calls

CREATE TABLE calls (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    number TEXT,
    date INTEGER,
    duration INTEGER,
    type INTEGER,
    name TEXT,
    countryiso TEXT,
    geocoded_location TEXT,
    normalized_number TEXT
);
