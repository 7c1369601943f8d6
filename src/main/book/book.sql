-- The sample book. Build from this folder: sqlite3 <out>/book.db < book.sql
-- Positions and sizes are in design units of the 1024 x 768 book (see schema.sql).
.read schema.sql

INSERT INTO books (id, title, width, height, show_words, auto_words, play_enabled, background_hidden, recording_enabled, paint_enabled)
VALUES (1, 'The Little Frog', 1024, 768, 1, 1, 1, 0, 1, 1);

-- Language filters: the preference Main.CurrentLanguage holds a name; settings.xml's default_language is the first.
INSERT INTO filters (id, name, subtitle, icon, sort_order, flags, language_filter) VALUES
    (1, 'English', 'English', 'flag_en', 1, 0, 1),
    (2, 'Español', 'Spanish', 'flag_es', 2, 0, 1);

INSERT INTO pages (id, page_number, name, width, height) VALUES
    (1, 1, 'The Little Frog', 1024, 768),
    (2, 2, 'The Pond', 1024, 768),
    (3, 3, 'The Frog Sings', 1024, 768),
    (4, 4, 'Things to Do', 1024, 1536);

-- Assets. Images are sized in design units at scale 1; sounds and videos have no size.
INSERT INTO assets (id, name, type, file_name, add_info, linked_page, delay, width, height, scale, content) VALUES
    (1, 'bg_cover', 'image/png', '', '', '', 0, 1024, 768, 1, readfile('art/bg_cover.png')),
    (2, 'clouds', 'image/png', '', '', '', 0, 1024, 320, 1, readfile('art/clouds.png')),
    (3, 'icon_web', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_web.png')),
    (4, 'icon_arrow', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_arrow.png')),
    (5, 'icon_doc', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_doc.png')),
    (6, 'icon_es', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_es.png')),
    (7, 'icon_en', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_en.png')),
    (8, 'icon_menu', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_menu.png')),
    (10, 'bg_pond', 'image/png', '', '', '', 0, 1024, 768, 1, readfile('art/bg_pond.png')),
    (11, 'frog_1', 'image/png', '', '', '', 0, 160, 160, 1, readfile('art/frog_1.png')),
    (12, 'frog_2', 'image/png', '', '', '', 0, 160, 160, 1, readfile('art/frog_2.png')),
    (13, 'frog_3', 'image/png', '', '', '', 0, 160, 160, 1, readfile('art/frog_3.png')),
    (14, 'frog_4', 'image/png', '', '', '', 0, 160, 160, 1, readfile('art/frog_4.png')),
    (15, 'fly_1', 'image/png', '', '', '', 0, 64, 64, 1, readfile('art/fly_1.png')),
    (16, 'fly_2', 'image/png', '', '', '', 0, 64, 64, 1, readfile('art/fly_2.png')),
    (17, 'fly_3', 'image/png', '', '', '', 0, 64, 64, 1, readfile('art/fly_3.png')),
    (18, 'lily_normal', 'image/png', '', 'normal', '', 0, 96, 96, 1, readfile('art/lily_normal.png')),
    (19, 'lily_selected', 'image/png', '', 'selected', '', 0, 96, 96, 1, readfile('art/lily_selected.png')),
    (20, 'flower', 'image/png', '', '', '', 0, 96, 96, 1, readfile('art/flower.png')),
    (21, 'icon_video', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_video.png')),
    (24, 'icon_hide', 'image/png', '', '', '', 0, 48, 48, 1, readfile('art/icon_hide.png')),
    -- a read-along word whose text block says "play;link;pond_link" opens this asset's linked page
    (22, 'pond_link', 'image/png', '', '', '3', 0, 80, 80, 1, readfile('art/icon_arrow.png')),
    -- the video: played inline (type 200) and by the command "play;video;intro" (matched on add_info)
    (23, 'intro', 'video/mp4', 'sample.mp4', 'intro', '', 0, 0, 0, 1, NULL),
    (30, 'bg_song', 'image/png', '', '', '', 0, 1024, 768, 1, readfile('art/bg_song.png')),
    (32, 'big_frog', 'image/png', '', '', '', 0, 512, 512, 1, readfile('art/big_frog.png')),
    (33, 'icon_play', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_play.png')),
    (34, 'icon_camera', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_camera.png')),
    (35, 'icon_mic', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_mic.png')),
    (36, 'icon_show', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_show.png')),
    (40, 'bg_todo', 'image/png', '', '', '', 0, 1024, 1536, 1, readfile('art/bg_todo.png')),
    (41, 'icon_trash', 'image/png', '', '', '', 0, 60, 60, 1, readfile('art/icon_trash.png')),
    (42, 'icon_pick', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_pick.png')),
    (43, 'icon_down', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_down.png')),
    (44, 'icon_up', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_up.png')),
    (45, 'icon_start', 'image/png', '', '', '', 0, 80, 80, 1, readfile('art/icon_start.png')),
    (50, 'music', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/music.wav')),
    (51, 'pond_loop', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/pond_loop.wav')),
    (52, 'splash', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/splash.wav')),
    (53, 'pop', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/pop.wav')),
    (54, 'croak', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/croak.wav')),
    (55, 'word_1', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/word_1.wav')),
    (56, 'word_2', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/word_2.wav')),
    (57, 'word_3', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/word_3.wav')),
    (58, 'letter_1', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/letter_1.wav')),
    (59, 'letter_2', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/letter_2.wav')),
    (60, 'letter_3', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/letter_3.wav')),
    (61, 'narr_p1_en', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/narr_p1_en.wav')),
    (62, 'narr_p1_es', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/narr_p1_es.wav')),
    (63, 'narr_p2_en', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/narr_p2_en.wav')),
    (64, 'narr_p2_es', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/narr_p2_es.wav')),
    (65, 'narr_p3_en', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/narr_p3_en.wav')),
    (66, 'narr_p3_es', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/narr_p3_es.wav')),
    (67, 'narr_p4_en', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/narr_p4_en.wav')),
    (68, 'narr_p4_es', 'audio/wav', '', '', '', 0, 0, 0, 1, readfile('art/narr_p4_es.wav')),
    (70, 'thumb_p1_en', 'image/png', '', '', '', 0, 160, 120, 1, readfile('art/thumb_p1_en.png')),
    (71, 'thumb_p1_es', 'image/png', '', '', '', 0, 160, 120, 1, readfile('art/thumb_p1_es.png')),
    (72, 'thumb_p2_en', 'image/png', '', '', '', 0, 160, 120, 1, readfile('art/thumb_p2_en.png')),
    (73, 'thumb_p2_es', 'image/png', '', '', '', 0, 160, 120, 1, readfile('art/thumb_p2_es.png')),
    (74, 'thumb_p3_en', 'image/png', '', '', '', 0, 160, 120, 1, readfile('art/thumb_p3_en.png')),
    (75, 'thumb_p3_es', 'image/png', '', '', '', 0, 160, 120, 1, readfile('art/thumb_p3_es.png')),
    (76, 'thumb_p4_en', 'image/png', '', '', '', 0, 160, 120, 1, readfile('art/thumb_p4_en.png')),
    (77, 'thumb_p4_es', 'image/png', '', '', '', 0, 160, 120, 1, readfile('art/thumb_p4_es.png')),
    (80, 'sketch_p1', 'image/png', '', '', '', 0, 1024, 768, 1, readfile('art/sketch_p1.png')),
    (81, 'sketch_p2', 'image/png', '', '', '', 0, 1024, 768, 1, readfile('art/sketch_p2.png')),
    (82, 'sketch_p3', 'image/png', '', '', '', 0, 1024, 768, 1, readfile('art/sketch_p3.png')),
    (83, 'sketch_p4', 'image/png', '', '', '', 0, 1024, 768, 1, readfile('art/sketch_p4.png'));

INSERT INTO page_thumbs (id, page_id, asset_id) VALUES
    (11, 1, 70), (12, 1, 71), (21, 2, 72), (22, 2, 73), (31, 3, 74), (32, 3, 75), (41, 4, 76), (42, 4, 77);
INSERT INTO page_thumbs_filters (page_thumb_id, filter_id) VALUES
    (11, 1), (12, 2), (21, 1), (22, 2), (31, 1), (32, 2), (41, 1), (42, 2);

INSERT INTO page_sketches (page_id, asset_id) VALUES (1, 80), (2, 81), (3, 82), (4, 83);

-- Elements, front-most first on each page. filter_id NULL: shown in both languages.
-- info and link commands by type:
--   300 read-along text: text, words, text_blocks, the narration as its audio asset
--   500 links: web link = a URL command; page link = a page number command; info 'bookmark' = page 1;
--       'hide sibling' command (a child of a 502 button hides the button's children);
--       'play;video;<asset add_info>' plays that video; info 'autoplay'; info 'switch_language:<filter name>';
--       info 'reset_user_data' + the text box key as command; info 'show_image' + an image and a sound;
--       a '.pdf' command + info '<name>;<page>' opens that PDF page; command 'capture' + info '<file.png>;hide_self';
--       command 'record_audio' + info '<name>;<title>'; info 'access_photo' + the picture card key as command.
--       A link with an image asset (and info not 'show_image') shows the image.
--   505 command 'open menu'; 5001 command = index of a language filter; 600 command = text box key;
--   50001 info 'textview…' or 'switch…' = the key; 10 info = the picture card key;
--   2 timeline + frames + a link ('play' = tap to play); 100 flags background_audio / looping_audio
--       (page music sets both: it plays while its page is shown; neither: an effect played on tap).
INSERT INTO elements (id, page_id, filter_id, parent_id, sort_order, type, name, description, info, text, x, y, width, height, parallax, looping_audio, background_audio, auto_play) VALUES
    -- page 1
    (101, 1, 1, 0, 1, 300, 'title_en', 'The Little Frog', NULL, 'The Little Frog', 112, 96, 800, 96, 0, 0, 0, 0),
    (102, 1, 2, 0, 1, 300, 'title_es', 'La Ranita', NULL, 'La Ranita', 112, 96, 800, 96, 0, 0, 0, 0),
    (103, 1, NULL, 0, 2, 500, 'web_link', 'Visit the website', '', NULL, 40, 640, 80, 80, 0, 0, 0, 0),
    (104, 1, NULL, 0, 3, 500, 'start_link', 'Start reading', '', NULL, 904, 640, 80, 80, 0, 0, 0, 0),
    (105, 1, NULL, 0, 4, 5001, 'spanish_button', 'Español', NULL, NULL, 140, 640, 80, 80, 0, 0, 0, 0),
    (112, 1, NULL, 0, 4, 1, 'spanish_label', 'false', NULL, NULL, 140, 640, 80, 80, 0, 0, 0, 0),
    (106, 1, NULL, 0, 5, 500, 'english_link', 'English', 'switch_language:English', NULL, 240, 640, 80, 80, 0, 0, 0, 0),
    (107, 1, NULL, 0, 6, 505, 'menu_link', 'Open the menu', NULL, NULL, 440, 640, 80, 80, 0, 0, 0, 0),
    (113, 1, NULL, 0, 6, 1, 'menu_label', 'false', NULL, NULL, 440, 640, 80, 80, 0, 0, 0, 0),
    (111, 1, NULL, 0, 7, 500, 'teacher_note', 'Teacher note', 'teachernote;1', NULL, 340, 640, 80, 80, 0, 0, 0, 0),
    (108, 1, NULL, 0, 8, 100, 'cover_music', 'false', NULL, NULL, 0, 0, 1, 1, 0, 1, 1, 0),
    (109, 1, NULL, 0, 9, 1, 'clouds', 'false', NULL, NULL, 0, 0, 1024, 320, 12, 0, 0, 0),
    (110, 1, NULL, 0, 10, 1, 'cover_background', 'A frog by a pond', NULL, NULL, 0, 0, 1024, 768, 0, 0, 0, 0),
    -- page 2
    (201, 2, 1, 0, 1, 300, 'text_en', 'The frog sees the pond.', NULL, 'The frog sees the pond.', 112, 560, 800, 80, 0, 0, 0, 0),
    (202, 2, 2, 0, 1, 300, 'text_es', 'La rana ve el estanque.', NULL, 'La rana ve el estanque.', 112, 560, 800, 80, 0, 0, 0, 0),
    (209, 2, NULL, 0, 2, 300, 'section_title', 'At the pond', NULL, 'At the pond', 624, 660, 380, 100, 0, 0, 0, 0),
    (207, 2, NULL, 206, 3, 1, 'flower', 'A flower', NULL, NULL, 0, -120, 96, 96, 0, 0, 0, 0),
    (208, 2, NULL, 206, 4, 500, 'close_flower', 'Hide the flower', '', NULL, 100, -120, 48, 48, 0, 0, 0, 0),
    (206, 2, NULL, 0, 5, 502, 'lily_button', 'Lily pad', NULL, NULL, 700, 420, 96, 96, 0, 0, 0, 0),
    (203, 2, NULL, 0, 6, 2, 'frog_anim', 'A jumping frog', NULL, NULL, 300, 380, 160, 160, 0, 0, 0, 0),
    (204, 2, NULL, 0, 7, 2, 'fly_anim', 'A fly', NULL, NULL, 520, 200, 64, 64, 0, 0, 0, 0),
    (211, 2, NULL, 0, 8, 500, 'video_link', 'Play the video', '', NULL, 40, 660, 80, 80, 0, 0, 0, 0),
    (205, 2, NULL, 0, 9, 100, 'splash_sound', 'Splash', NULL, NULL, 380, 300, 240, 100, 0, 0, 0, 0),
    (212, 2, NULL, 0, 10, 100, 'pond_sound', 'false', NULL, NULL, 0, 0, 1, 1, 0, 1, 1, 0),
    (210, 2, NULL, 0, 11, 1, 'pond_background', 'A pond', NULL, NULL, 0, 0, 1024, 768, 0, 0, 0, 0),
    -- page 3
    (301, 3, 1, 0, 1, 300, 'text_en', 'The frog sings.', NULL, 'The frog sings.', 112, 600, 800, 80, 0, 0, 0, 0),
    (302, 3, 2, 0, 1, 300, 'text_es', 'La rana canta.', NULL, 'La rana canta.', 112, 600, 800, 80, 0, 0, 0, 0),
    (303, 3, NULL, 0, 2, 200, 'frog_video', 'A video of the frog', NULL, NULL, 560, 120, 400, 300, 0, 0, 0, 0),
    (304, 3, NULL, 0, 3, 33, 'sign_video', 'Sign language video', NULL, NULL, 80, 120, 240, 180, 0, 0, 0, 0),
    (305, 3, NULL, 0, 4, 500, 'autoplay_link', 'Read to me', 'autoplay', NULL, 40, 660, 80, 80, 0, 0, 0, 0),
    (306, 3, NULL, 0, 5, 500, 'show_frog', 'Show the frog', 'show_image', NULL, 140, 660, 80, 80, 0, 0, 0, 0),
    (310, 3, NULL, 0, 5, 1, 'show_frog_label', 'false', NULL, NULL, 140, 660, 80, 80, 0, 0, 0, 0),
    (307, 3, NULL, 0, 6, 500, 'share_page', 'Share this page', 'frog_page.png;hide_self', NULL, 240, 660, 80, 80, 0, 0, 0, 0),
    (308, 3, NULL, 0, 7, 500, 'record_page', 'Record yourself', 'recording;Read this page aloud', NULL, 340, 660, 80, 80, 0, 0, 0, 0),
    -- plays the video in this page's sign-language VideoView (page 2's, which has none, plays it full screen)
    (311, 3, NULL, 0, 8, 500, 'sign_video_link', 'Play the video here', '', NULL, 440, 660, 80, 80, 0, 0, 0, 0),
    (309, 3, NULL, 0, 9, 1, 'song_background', 'false', NULL, NULL, 0, 0, 1024, 768, 0, 0, 0, 0),
    -- page 4 (twice as tall; it scrolls). No read-along text in Español: autoplay passes it through an AutoPlayView.
    (411, 4, 1, 0, 1, 300, 'text_en', 'Draw and write.', NULL, 'Draw and write.', 112, 80, 800, 80, 0, 0, 0, 0),
    (401, 4, NULL, 0, 2, 600, 'name_box', 'Your name', NULL, NULL, 112, 200, 400, 60, 0, 0, 0, 0),
    (402, 4, NULL, 0, 3, 500, 'reset_name', 'Clear your name', 'reset_user_data', NULL, 530, 200, 60, 60, 0, 0, 0, 0),
    (403, 4, NULL, 0, 4, 50001, 'notes', 'Notes', 'textview_notes', NULL, 112, 300, 800, 200, 0, 0, 0, 0),
    (404, 4, NULL, 0, 5, 50001, 'likes_frogs', 'I like frogs', 'switch_likes_frogs', NULL, 112, 540, 200, 60, 0, 0, 0, 0),
    (405, 4, NULL, 0, 6, 10, 'photo_card', 'Your photo', 'photo1', NULL, 112, 900, 300, 300, 0, 0, 0, 0),
    (406, 4, NULL, 0, 7, 500, 'choose_photo', 'Choose a photo', 'access_photo', NULL, 440, 900, 80, 80, 0, 0, 0, 0),
    (412, 4, NULL, 0, 7, 1, 'choose_photo_label', 'false', NULL, NULL, 440, 900, 80, 80, 0, 0, 0, 0),
    (407, 4, NULL, 0, 8, 400, 'to_bottom', 'Scroll down', NULL, NULL, 900, 40, 80, 80, 0, 0, 0, 0),
    (413, 4, NULL, 0, 8, 1, 'to_bottom_label', 'false', NULL, NULL, 900, 40, 80, 80, 0, 0, 0, 0),
    (408, 4, NULL, 0, 9, 400, 'to_top', 'Scroll up', NULL, NULL, 900, 1400, 80, 80, 0, 0, 0, 0),
    (414, 4, NULL, 0, 9, 1, 'to_top_label', 'false', NULL, NULL, 900, 1400, 80, 80, 0, 0, 0, 0),
    (410, 4, NULL, 0, 10, 500, 'bookmark', 'Back to the start', 'bookmark', NULL, 40, 1400, 80, 80, 0, 0, 0, 0),
    (409, 4, NULL, 0, 11, 1, 'todo_background', 'false', NULL, NULL, 0, 0, 1024, 1536, 0, 0, 0, 0);

INSERT INTO sections (id, page_id, element_id, title) VALUES (1, 2, 209, 'At the pond');

INSERT INTO element_assets (element_id, asset_id, sort_order) VALUES
    (101, 61, 0), (102, 62, 0),
    (103, 3, 0), (104, 4, 0), (112, 6, 0), (106, 7, 0), (113, 8, 0), (111, 5, 0), (108, 50, 0), (109, 2, 0), (110, 1, 0),
    (201, 63, 0), (202, 64, 0), (207, 20, 0), (208, 24, 0),
    (206, 18, 0), (206, 19, 1), (206, 53, 2),
    (203, 11, 0), (203, 12, 1), (203, 13, 2), (203, 14, 3),
    (204, 15, 0), (204, 16, 1), (204, 17, 2),
    (211, 21, 0), (205, 52, 0), (212, 51, 0), (210, 10, 0),
    (301, 65, 0), (302, 66, 0), (303, 23, 0), (305, 33, 0), (306, 32, 0), (306, 54, 1),
    (307, 34, 0), (308, 35, 0), (309, 30, 0), (310, 36, 0), (311, 21, 0),
    (411, 67, 0), (402, 41, 0), (409, 40, 0), (412, 42, 0), (413, 43, 0), (414, 44, 0), (410, 45, 0);

INSERT INTO links (element_id, sort_order, command) VALUES
    (103, 0, 'https://www.example.org/'),
    (104, 0, '2'),
    (105, 0, '1'),
    (107, 0, 'open menu'),
    (111, 0, 'teachernote.pdf'),
    (208, 0, 'hide sibling'),
    (203, 0, 'play'),
    (204, 0, 'loop'),
    (211, 0, 'play;video;intro'),
    (311, 0, 'play;video;intro'),
    (307, 0, 'capture'),
    (308, 0, 'record_audio'),
    (401, 0, 'name'),
    (402, 0, 'name'),
    (406, 0, 'photo1');

INSERT INTO timelines (element_id, auto_play, looping, loop_delay, frame_interval, hold_last_frame) VALUES
    (203, 0, 0, 0, 9, 0),
    (204, 1, 1, 45, 9, 0);

-- Word boxes cover the words' glyphs as PageView draws them: the default typeface with the words' height (64)
-- as its text size, from the element's top left. A box runs from 11 below the element's top (the tallest
-- letters) to the descenders, and across the glyphs as drawn at any scale from 1/3 to 4 (glyph advances are
-- rounded to whole pixels, so a word shifts a little with the scale). So a letter's box (a sub-word) may
-- overlap its neighbours'; the word's own box holds them all.
INSERT INTO words (id, element_id, parent_id, sort_order, text, x, y, width, height, start, length, asset_id) VALUES
    (10101, 101, 0, 0, 'The', 110, 107, 109, 64, 0, 3, 55),
    (10102, 101, 0, 1, 'Little', 234, 107, 143, 64, 4, 6, 56),
    (10103, 101, 0, 2, 'Frog', 385, 107, 135, 64, 11, 4, 57),
    (10150, 101, 10103, 0, 'Frog', 385, 107, 135, 64, 11, 4, 57),
    (10151, 101, 10103, 1, 'F', 385, 107, 45, 64, 11, 1, 58),
    (10152, 101, 10103, 2, 'r', 419, 107, 32, 64, 12, 1, 59),
    (10153, 101, 10103, 3, 'o', 439, 107, 46, 64, 13, 1, 60),
    (10154, 101, 10103, 4, 'g', 474, 107, 45, 64, 14, 1, 58),
    (10201, 102, 0, 0, 'La', 114, 107, 66, 64, 0, 2, 55),
    (10250, 102, 10201, 0, 'La', 114, 107, 66, 64, 0, 2, 55),
    (10251, 102, 10201, 1, 'L', 114, 107, 33, 64, 0, 1, 58),
    (10252, 102, 10201, 2, 'a', 145, 107, 35, 64, 1, 1, 59),
    (10202, 102, 0, 1, 'Ranita', 195, 107, 183, 64, 3, 6, 56),
    (20101, 201, 0, 0, 'The', 110, 571, 109, 64, 0, 3, 55),
    (20102, 201, 0, 1, 'frog', 230, 571, 119, 64, 4, 4, 56),
    (20103, 201, 0, 2, 'sees', 361, 571, 139, 64, 9, 4, 57),
    (20104, 201, 0, 3, 'the', 503, 571, 105, 64, 14, 3, 55),
    (20105, 201, 0, 4, 'pond', 608, 571, 158, 64, 18, 4, 56),
    (20201, 202, 0, 0, 'La', 114, 571, 66, 64, 0, 2, 55),
    (20202, 202, 0, 1, 'rana', 194, 571, 130, 64, 3, 4, 56),
    (20203, 202, 0, 2, 've', 327, 571, 77, 64, 8, 2, 57),
    (20204, 202, 0, 3, 'el', 406, 571, 62, 64, 11, 2, 55),
    (20205, 202, 0, 4, 'estanque', 469, 571, 280, 64, 14, 8, 56),
    (30101, 301, 0, 0, 'The', 110, 611, 109, 64, 0, 3, 55),
    (30102, 301, 0, 1, 'frog', 230, 611, 119, 64, 4, 4, 56),
    (30103, 301, 0, 2, 'sings', 361, 611, 159, 64, 9, 5, 57),
    (30201, 302, 0, 0, 'La', 114, 611, 66, 64, 0, 2, 55),
    (30202, 302, 0, 1, 'rana', 194, 611, 130, 64, 3, 4, 56),
    (30203, 302, 0, 2, 'canta', 328, 611, 170, 64, 8, 5, 57),
    (41101, 411, 0, 0, 'Draw', 114, 91, 146, 64, 0, 4, 55),
    (41102, 411, 0, 1, 'and', 269, 91, 108, 64, 5, 3, 56),
    (41103, 411, 0, 2, 'write', 385, 91, 152, 64, 9, 5, 57);

INSERT INTO text_blocks (element_id, name, command, start, length, time, duration) VALUES
    (101, 'The', '', 0, 3, 0.0, 0.3),
    (101, 'Little', '', 4, 6, 0.3, 0.3),
    (101, 'Frog', '', 11, 4, 0.6, 0.3),
    (102, 'La', '', 0, 2, 0.0, 0.3),
    (102, 'Ranita', '', 3, 6, 0.3, 0.3),
    (201, 'The', '', 0, 3, 0.0, 0.3),
    (201, 'frog', '', 4, 4, 0.3, 0.3),
    (201, 'sees', '', 9, 4, 0.6, 0.3),
    (201, 'the', '', 14, 3, 0.9, 0.3),
    (201, 'pond', 'play;link;pond_link', 18, 4, 1.2, 0.3),
    (202, 'La', '', 0, 2, 0.0, 0.3),
    (202, 'rana', '', 3, 4, 0.3, 0.3),
    (202, 've', '', 8, 2, 0.6, 0.3),
    (202, 'el', '', 11, 2, 0.9, 0.3),
    (202, 'estanque', '', 14, 8, 1.2, 0.3),
    (301, 'The', '', 0, 3, 0.0, 0.3),
    (301, 'frog', '', 4, 4, 0.3, 0.3),
    (301, 'sings', '', 9, 5, 0.6, 0.3),
    (302, 'La', '', 0, 2, 0.0, 0.3),
    (302, 'rana', '', 3, 4, 0.3, 0.3),
    (302, 'canta', '', 8, 5, 0.6, 0.3),
    (411, 'Draw', '', 0, 4, 0.0, 0.3),
    (411, 'and', '', 5, 3, 0.3, 0.3),
    (411, 'write', '', 9, 5, 0.6, 0.3);

-- Page cues (element_id NULL) play an animation during read-aloud; element triggers aim the scroll links.
INSERT INTO event_triggers (page_id, element_id, filter_id, target, time, on_load, enabled) VALUES
    (2, NULL, 1, 'frog_anim', 900, 0, 1),
    (2, NULL, 2, 'frog_anim', 300, 0, 1),
    (4, 407, NULL, 'bottom', 0, 0, 1),
    (4, 408, NULL, 'start', 0, 0, 1);

INSERT INTO view_ports (page_id, name, x, y) VALUES
    (4, 'start', 0, 0),
    (4, 'bottom', 0, 768);
