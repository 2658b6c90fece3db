-- Stand-in for the phone's system content providers (test host only)
-- content://browser/bookmarks (bookmark 1 = saved, 0 = history), browser/suggestions

CREATE TABLE bookmarks (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    title TEXT,
    url TEXT,
    bookmark INTEGER DEFAULT 0,
    created INTEGER,
    date INTEGER
);

CREATE TABLE suggestions (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    search TEXT,
    date INTEGER
);
