-- Stand-in for the phone's system content providers (test host only)
-- content://media/external: file, images/media, audio/media, video/media (one files table,
-- media_type 1, 2, 3), images/thumbnails, video/thumbnails, audio/playlists and playlists/#/members
-- and content://media/internal/audio/media (the system sounds); albums and artists give each
-- distinct name its id

CREATE TABLE files (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    _data TEXT,
    _size INTEGER,
    _display_name TEXT,
    title TEXT,
    title_key TEXT,
    mime_type TEXT,
    media_type INTEGER DEFAULT 0,
    date_added INTEGER,
    date_modified INTEGER,
    datetaken INTEGER,
    bucket_id INTEGER,
    bucket_display_name TEXT,
    orientation INTEGER,
    resolution TEXT,
    duration INTEGER,
    artist_id INTEGER,
    artist TEXT,
    album_id INTEGER,
    album TEXT,
    year INTEGER,
    is_music INTEGER DEFAULT 1,
    is_ringtone INTEGER DEFAULT 0,
    is_notification INTEGER DEFAULT 0,
    is_alarm INTEGER DEFAULT 0
);

CREATE TABLE thumbnails (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    _data TEXT,
    image_id INTEGER
);

CREATE TABLE videothumbnails (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    _data TEXT,
    video_id INTEGER
);

CREATE TABLE audio_playlists (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT
);

CREATE TABLE audio_playlists_map (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    audio_id INTEGER,
    playlist_id INTEGER,
    play_order INTEGER
);

CREATE TABLE internal_audio (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    _data TEXT,
    _display_name TEXT,
    title TEXT,
    mime_type TEXT,
    is_music INTEGER DEFAULT 0,
    is_ringtone INTEGER DEFAULT 0,
    is_notification INTEGER DEFAULT 0,
    is_alarm INTEGER DEFAULT 0
);

CREATE TABLE albums (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    album TEXT
);

CREATE TABLE artists (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    artist TEXT
);
