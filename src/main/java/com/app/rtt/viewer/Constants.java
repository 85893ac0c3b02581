/*
 * Central set of shared values for any class that references or implements the interface: integer
 * codes for modes, item kinds, login states, events, request codes, map engines and tile sources;
 * string keys for stored settings and table names; a polling interval; and a newest-first list of
 * release names. Interface fields are implicitly public, static and final, so each value is fixed
 * at compile time and inlined wherever it is used.
 */
package com.app.rtt.viewer;

public interface Constants {

    int SIGNALLING = 0;
    int VIEWER = 1;

    /**
     * Day and night variants of the same setting differ only by a suffix on the key, a pattern
     * that MAP_TYPE and MAP_PARAM repeat below.
     */
    String TRACKER_TEXT_COLOR = "tracker_text_color";
    String TRACKER_TEXT_COLOR_NIGHT = "tracker_text_color_n";
    String TRACKER_TEXT_SIZE = "tracker_text_size";

    int ITEM_DEVICE = 1;
    int ITEM_STAT_OBJECT = 2;

    int LOGIN_APPROVED = 1;
    int LOGIN_NOT_APPROVED = 2;
    int LOGIN_NEED_TO_BE_APPROVED = 3;

    /**
     * Event group codes; the finer codes further down reuse the group's digit as a prefix, so
     * EVENT_TURN_ON_OFF 3 splits into 31 and 32, and EVENT_IN_OUT_ZONE 2 into 21, 22 and 23.
     */
    int EVENT_TURN_ON_OFF = 3;
    int EVENT_IN_OUT_ZONE = 2;
    int EVENT_OTHER = 4;
    int EVENT_ENGINE = 5;
    int EVENT_SPEED = 6;
    int EVENT_CHARGE = 8;
    int EVENT_FUEL = 7;

    int EVENT_TURN_ON = 31;
    int EVENT_TURN_OFF= 32;

    boolean is_hosting = false;

    String CHECKED_ITEMS = "checked_items";

    /**
     * Strings from here on act as keys, and a value stored under one of them is found again only
     * while the key text stays identical, so renaming a constant is harmless but editing its
     * string is not.
     */
    String HIDE_TIME = "pref_hide_time";
    String BLOCK_SCREEN_TYPE = "pref_block_screen";
    String SCREEN_ON = "pref_screen_on";
    String SIGNALLING_ALERT_TYPE = "pref_signalling_alert_type";

    String TARIF_TYPE = "tarif_type";
    String LOG_MODE = "pref_log_mode";
    String EXPORT_FOLDER = "pref_export_folder";
    String EXPORT_FOLDER_TREE = "export_folder_tree";
    String MULTIPLE_DEVICES_POSITION = "multiple_device_position";
    String DEVICES_LIST = "pref_devices_list";
    String CURRENT_MULTIPLE_DEVICE = "pref_current_multiple_device";
    String RETURN_TIME = "pref_return_time";
    String STAT_CODE = "stat_code";
    String STAT_NAME = "stat_name";
    String STAT_TYPE = "stat_type";
    String STAT_ID = "stat_id";
    String STAT_LAT = "stat_lat";
    String STAT_LON = "stat_lon";
    String STAT_PIC = "stat_pic";
    String TRACK_LBS = "track_lbs";
    String CURRENT_DEVICE = "pref_current_devices";
    String RETURN_TRACK = "pref_return_track";
    String MAP_TYPE = "map_type";
    String MAP_TYPE_NIGHT = "map_type_night";
    String MAP_PARAM = "map_param";
    String MAP_PARAM_NIGHT = "map_param_night";
    String DEVICE_POSITION = "pref_device_position";

    /**
     * Codes from 100 upward form a separate range from the group codes and their subcodes above,
     * so the two sets never collide.
     */
    int EVENT_RTT_START = 100;
    int EVENT_RTT_STOP = 101;
    int EVENT_RTT_CHARGE = 102;
    int EVENT_RTT_ACCELEROMETER = 104;
    int EVENT_RTT_SOS = 106;
    int EVENT_RTT_SETTINGS = 107;
    int EVENT_RTT_SCREEN = 110;

    int EVENT_RTT_INTERNET = 112;
    int EVENT_RTT_GPS_TURN = 114;
    int EVENT_RTT_GPS_LOST = 116;
    int EVENT_RTT_RESTART = 120;
    int EVENT_RTT_CUSTOM = 121;
    String UPDATE_LOCATION = "update_location";

    int EVENT_IN_ZONE = 21;
    int EVENT_OUT_ZONE = 22;
    int EVENT_NEAR_ZONE = 23;

    /**
     * Result codes above 10000 stay clear of every other integer constant in this interface.
     */
    int BACK_SETTINGS = 10001;
    int LOGIN_BACK_CODE= 10004;
    int CALENDAR_BACK_CODE= 10005;
    int PARAMSLIST_BACK_CODE= 10006;

    int TYPE_ONE = 0;
    String PARAM_CODE = "param_code";
    String PARAM_DEV = "param_dev";
    int TYPE_MULTIPLE = 1;

    /**
     * These are map engine selectors, kept apart from the tile source ids below, which also start
     * at 1.
     */
    int MAP_ONLINE = 1;
    int MAP_MAPSFORGE = 2;

    String TRACK_DATE = "track_date";
    String TRACK_COLOR = "track_color";
    String TRACK_WIDTH = "track_width";
    String PATH_COLOR = "path_color";
    String TRACK_BBOX = "track_bbox";
    String PATH_WIDTH = "path_width";
    String TRACK_TIME_FROM = "track_time_from";
    String TRACK_TIME_TO = "track_time_to";
    String TRACK_FILTR = "track_filtr";

    String WEB_PARAM_DATE = "web_param_date";
    String WEB_PARAM_NAME = "web_param_name";
    String WEB_PARAM_CODE = "web_param_code";
    String DBNAME = "md_db";
    String TABLE_PARAMS_WEB = "table_params_web";
    String TABLE_DEV_PARAMS = "table_dev_params";
    String TABLE_STAT_OBJECTS = "table_stat_objects";
    String TABLE_HEADER_PARAMS = "table_header_params";

    /**
     * Tile source ids run from 1 to 11 without gaps and each is used once; they are declared out
     * of numeric order.
     */
    int CyclOSM = 6;
    int OpenTopoMap = 5;
    int Hydda_FULL = 7;
    int Stamen_Terrain = 8;
    int CartoDB_Voyager = 9;
    int CartoDB_Dark = 10;
    int ARCGIS_SATELLITE = 11;
    int MAPNIK = 1;
    int OpenStreetMap_HOT = 3;
    int OpenStreetMap_DE = 2;

    int OpenStreetMap_FR = 4;

    int PREVIOUSE_CODE = 1;
    int NEXT_CODE = 0;
    /**
     * Ten seconds, written with an underscore separator and an L suffix so the value is a long.
     */
    long TRACKER_POLLING_INTERVAL_MS = 10_000L;
    /**
     * Release names, newest first; the first entry equals BuildConfig.VERSION_NAME.
     */
    String[] versions = new String[] {"3.5.0", "3.4.0", "3.3.0", "3.2.2", "3.2.1", "3.2.0", "3.1.2", "3.1.1", "3.1.0", "3.0.0", "2.9.3", "2.9.2", "2.9.1","2.9.0", "2.8.1", "2.8.0", "2.7.0", "2.6", "2.5", "2.4.1", "2.4", "2.3.1", "2.3", "2.2", "2.1", "2.0", "1.9.9", "1.9.8", "1.9.7", "1.9.6", "1.9.5", "1.9.4", "1.9.3", "1.9.2", "1.9.1", "1.9", "1.8", "1.7", "1.6", "1.5", "1.4", "1.3", "1.2", "1.1.2", "1.1.1", "1.1"};
    String APP_FOLDER_TREE = "app_folder_tree";
    String MAPSFORGE_FOLDER_TREE = "mapsforge_folder_tree";
    String SELECT_LIMIT = "select_limit";

    String MAP_FOLDER = "pref_map_folder";
    String MAP_MAPSFORGE_FOLDER = "pref_mapsforge_folder";
    String APP_FOLDER = "pref_app_folder";
    String UPDATE_NOTIFICATION = "pref_update_notification";
    String HIDE_BOTTOM_PANEL = "pref_hide_bottom_panel";
    String MAP_FOLDER_TREE = "map_folder_tree";
    String COUNTRY_LIST = "country_request_list";
    String PREF_EXTERNAL_MAP_PACKAGE = "external_map_package";
    String PREF_EXTERNAL_MAP_ACTIVITY = "external_map_activity";
    String PREF_EXTERNAL_MAP_REMEMBER = "external_map_remember";
    String HDPI_MAP = "pref_hdpi_map";
    String STATOBJS_SHOW_HIDE = "statobjs_show_hide";
    String SHOW_UPDATE_CHANGES = "show_update_changes";
    String PREF_EXTERNAL_MAP_TITLE = "external_map_title";

    int NOTE_VK = 7;
    int NOTE_VIBER = 6;
    int NOTE_JOURNAL = 4;
    int NOTE_SMS = 3;
    int NOTE_EMAIL = 2;
    String ROTATE_MAP = "rotate_map";

    String HEADER_ROW = "header_row";
    String HEADER_ROW_ENABLE = "header_row_enable";
    String HEADER_ROW_SHOW_IN_HIDE = "header_row_show_in_hide";

    String HEADER_TABLE_HEADER = "header_table_header";
    String HEADER_TABLE_VALUES = "header_table_values";

    String ACCOUNT_INFO = "account_info";

    /**
     * Unlike the other keys, this value carries a dotted package-style prefix rather than a short
     * lowercase name.
     */
    String CREATE_REPORT_WITHOUT_TEMPLATE = "com.app.rtt.start_form_without_template";
}
