-- Stand-in for the phone's system content providers (test host only)
-- content://com.android.calendar: calendars, events, reminders, attendees, calendar_alerts

CREATE TABLE calendars (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_name TEXT,
    account_type TEXT,
    _sync_id TEXT,
    name TEXT,
    calendar_displayName TEXT,
    calendar_color INTEGER,
    calendar_access_level INTEGER,
    ownerAccount TEXT,
    canModifyTimeZone INTEGER DEFAULT 1,
    canOrganizerRespond INTEGER DEFAULT 1,
    calendar_timezone TEXT,
    visible INTEGER DEFAULT 1,
    sync_events INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0,
    -- names from before Android 4.0 that the code still queries
    _sync_account TEXT,
    _sync_account_type TEXT,
    displayName TEXT,
    selected INTEGER DEFAULT 1
);

CREATE TABLE events (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    calendar_id INTEGER,
    title TEXT,
    eventLocation TEXT,
    description TEXT,
    eventStatus INTEGER,
    selfAttendeeStatus INTEGER DEFAULT 0,
    dtstart INTEGER,
    dtend INTEGER,
    eventTimezone TEXT,
    duration TEXT,
    allDay INTEGER DEFAULT 0,
    accessLevel INTEGER DEFAULT 0,
    availability INTEGER DEFAULT 0,
    hasAlarm INTEGER DEFAULT 0,
    hasExtendedProperties INTEGER DEFAULT 0,
    rrule TEXT,
    rdate TEXT,
    exrule TEXT,
    exdate TEXT,
    original_id INTEGER,
    originalInstanceTime INTEGER,
    originalAllDay INTEGER,
    lastDate INTEGER,
    hasAttendeeData INTEGER DEFAULT 0,
    guestsCanModify INTEGER DEFAULT 0,
    guestsCanInviteOthers INTEGER DEFAULT 1,
    guestsCanSeeGuests INTEGER DEFAULT 1,
    organizer TEXT,
    _sync_id TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE reminders (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    event_id INTEGER,
    minutes INTEGER,
    method INTEGER DEFAULT 0
);

CREATE TABLE attendees (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    event_id INTEGER,
    attendeeName TEXT,
    attendeeEmail TEXT
);

CREATE TABLE calendar_alerts (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    event_id INTEGER,
    begin INTEGER,
    end INTEGER,
    alarmTime INTEGER,
    creationTime INTEGER,
    state INTEGER DEFAULT 0
);
