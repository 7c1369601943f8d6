-- The book database. Sizes and positions are in design units (the book's width x height); the app
-- multiplies them by the scale that fits the book to the screen. filter_id NULL means "in every
-- language"; otherwise the row belongs to that language filter (filters.name is what the
-- preference Main.CurrentLanguage holds).

CREATE TABLE books (
    id INTEGER PRIMARY KEY,
    title TEXT NOT NULL,
    width REAL NOT NULL,
    height REAL NOT NULL,
    show_words INTEGER NOT NULL DEFAULT 1,       -- PageOptions: a tap on a word plays it
    auto_words INTEGER NOT NULL DEFAULT 1,       -- PageOptions: a double tap spells it
    play_enabled INTEGER NOT NULL DEFAULT 1,     -- MenuFeatures
    background_hidden INTEGER NOT NULL DEFAULT 0,
    recording_enabled INTEGER NOT NULL DEFAULT 1,
    paint_enabled INTEGER NOT NULL DEFAULT 1
);

-- Read by position (id, name, subtitle, icon, sort_order, flags): keep this column order.
CREATE TABLE filters (
    id INTEGER PRIMARY KEY,
    name TEXT NOT NULL UNIQUE,
    subtitle TEXT NOT NULL DEFAULT '',
    icon TEXT NOT NULL DEFAULT '',
    sort_order INTEGER NOT NULL,
    flags INTEGER NOT NULL DEFAULT 0,
    language_filter INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE pages (
    id INTEGER PRIMARY KEY,
    page_number INTEGER NOT NULL UNIQUE,         -- 1-based
    name TEXT NOT NULL,
    width REAL NOT NULL,
    height REAL NOT NULL
);

-- type: MIME type ("image/png", "audio/wav", "video/mp4"); file_name: a video in the app's assets;
-- add_info: "normal"/"selected" for button images, or the key of a "play;...;key" link;
-- linked_page: where a text block's "play;...;name" command goes; delay in seconds;
-- width/height: the image's size in pixels at `scale` (the design size times scale).
CREATE TABLE assets (
    id INTEGER PRIMARY KEY,
    name TEXT NOT NULL DEFAULT '',
    type TEXT NOT NULL,
    file_name TEXT NOT NULL DEFAULT '',
    add_info TEXT NOT NULL DEFAULT '',
    linked_page TEXT NOT NULL DEFAULT '',
    delay REAL NOT NULL DEFAULT 0,
    width REAL NOT NULL DEFAULT 0,
    height REAL NOT NULL DEFAULT 0,
    scale REAL NOT NULL DEFAULT 1,
    content BLOB
);

CREATE TABLE page_thumbs (
    id INTEGER PRIMARY KEY,
    page_id INTEGER NOT NULL REFERENCES pages(id),
    asset_id INTEGER NOT NULL REFERENCES assets(id)
);

CREATE TABLE page_thumbs_filters (
    page_thumb_id INTEGER NOT NULL REFERENCES page_thumbs(id),
    filter_id INTEGER NOT NULL REFERENCES filters(id)
);

-- The line art the paint screen shows for a page.
CREATE TABLE page_sketches (
    page_id INTEGER NOT NULL REFERENCES pages(id),
    asset_id INTEGER NOT NULL REFERENCES assets(id)
);

-- Elements are added to the page in sort_order, each behind the ones before: list the front-most
-- first. parent_id: the command button (type 502) that shows this element; x, y are then relative
-- to the parent. parallax: the intensity of a parallax image, 0 for none. group_index -1: no group.
CREATE TABLE elements (
    id INTEGER PRIMARY KEY,
    page_id INTEGER NOT NULL REFERENCES pages(id),
    filter_id INTEGER REFERENCES filters(id),
    parent_id INTEGER NOT NULL DEFAULT 0,
    sort_order INTEGER NOT NULL DEFAULT 0,
    type INTEGER NOT NULL,
    name TEXT NOT NULL,
    description TEXT NOT NULL DEFAULT '',
    info TEXT,
    text TEXT,
    x REAL NOT NULL,
    y REAL NOT NULL,
    width REAL NOT NULL,
    height REAL NOT NULL,
    parallax INTEGER NOT NULL DEFAULT 0,
    looping_audio INTEGER NOT NULL DEFAULT 0,
    background_audio INTEGER NOT NULL DEFAULT 0,
    auto_play INTEGER NOT NULL DEFAULT 0,
    group_index INTEGER NOT NULL DEFAULT -1
);

-- The page whose section begins here and the text element that shows its number.
CREATE TABLE sections (
    id INTEGER PRIMARY KEY,
    page_id INTEGER NOT NULL UNIQUE REFERENCES pages(id),
    element_id INTEGER NOT NULL REFERENCES elements(id),
    title TEXT NOT NULL DEFAULT ''
);

CREATE TABLE element_assets (
    element_id INTEGER NOT NULL REFERENCES elements(id),
    asset_id INTEGER NOT NULL REFERENCES assets(id),
    sort_order INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE links (
    id INTEGER PRIMARY KEY,
    element_id INTEGER NOT NULL REFERENCES elements(id),
    sort_order INTEGER NOT NULL DEFAULT 0,
    command TEXT NOT NULL
);

-- Frame animations (type 2); delays in 1/90 s.
CREATE TABLE timelines (
    element_id INTEGER NOT NULL REFERENCES elements(id),
    auto_play INTEGER NOT NULL DEFAULT 0,
    looping INTEGER NOT NULL DEFAULT 0,
    loop_delay REAL NOT NULL DEFAULT 0,
    frame_interval REAL NOT NULL,
    hold_last_frame INTEGER NOT NULL DEFAULT 0
);

-- Words of a read-along text (type 300): start/length index the element's text; parent_id > 0
-- makes a sub-word (a letter group spelt on double tap); asset_id: its sound, 0 for none.
CREATE TABLE words (
    id INTEGER PRIMARY KEY,
    element_id INTEGER NOT NULL REFERENCES elements(id),
    parent_id INTEGER NOT NULL DEFAULT 0,
    sort_order INTEGER NOT NULL DEFAULT 0,
    text TEXT NOT NULL,
    x REAL NOT NULL,
    y REAL NOT NULL,
    width REAL NOT NULL,
    height REAL NOT NULL,
    start INTEGER NOT NULL,
    length INTEGER NOT NULL,
    asset_id INTEGER NOT NULL DEFAULT 0
);

-- When the narration (the element's audio asset) speaks each word, in seconds.
CREATE TABLE text_blocks (
    id INTEGER PRIMARY KEY,
    element_id INTEGER NOT NULL REFERENCES elements(id),
    name TEXT NOT NULL,
    command TEXT NOT NULL DEFAULT '',
    start INTEGER NOT NULL,
    length INTEGER NOT NULL,
    time REAL NOT NULL,
    duration REAL NOT NULL
);

-- element_id NULL: a page cue that plays the animation named target at `time` ms into the reading;
-- otherwise a trigger of that element (a scroll link's target view port, on_load, enabled).
CREATE TABLE event_triggers (
    id INTEGER PRIMARY KEY,
    page_id INTEGER NOT NULL REFERENCES pages(id),
    element_id INTEGER REFERENCES elements(id),
    filter_id INTEGER REFERENCES filters(id),
    target TEXT NOT NULL,
    time INTEGER NOT NULL DEFAULT 0,
    on_load INTEGER NOT NULL DEFAULT 0,
    enabled INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE view_ports (
    id INTEGER PRIMARY KEY,
    page_id INTEGER NOT NULL REFERENCES pages(id),
    name TEXT NOT NULL,
    x REAL NOT NULL,
    y REAL NOT NULL
);
