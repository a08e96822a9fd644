/*
 * Gathers the string keys and fixed values shared across the app in one place: intent extras,
 * shared-preference names and keys, event names, broadcast actions, mushaf identifiers,
 * notification channels and ids, and URL templates.
 */
package com.mivorix.mushaf.mushafapplication.data

object Constants {
    const val FAV_MUSHAF_KEY = "fav_mushaf_key"
    const val MUSHAF_NAME = "mushaf_name"
    const val ENABLE_LOGGING = "log_switch"
    const val IS_DOWNLOAD_COMPLETE = "is_download_complete"
    const val IS_SERVICE_RUNNING = "is_service_running"
    const val KEY_REFRESH_PAGES = "key_refresh_page"
    const val KEY_MAIN_ACTIVITY = "main_activity_key"
    const val KEY_LIST_ACTIVITY = "list_activity_key"
    const val KEY_UTILITY_ACTIVITY = "utility_activity_key"
    const val KEY_SETTINGS_ACTIVITY = "settings_activity_key"


    /**
     * The string values, not the constant names, are what any comparison or lookup sees, so
     * renaming a constant is harmless but changing a value is not.
     */
    const val MUSHAF_HAFS = "7afs"
    const val MUSHAF_WARSH = "warsh"
    const val MUSHAF_KHALAF = "khalaf"
    const val MUSHAF_KHALLAD = "khallad"
    const val MUSHAF_HESHAM = "hesham"
    const val MUSHAF_BAZZY = "bazzy"
    const val MUSHAF_KOMBOL = "kombol"
    const val MUSHAF_KALOON = "kaloon"
    const val MUSHAF_WARDAN = "wardan"
    const val MUSHAF_LAYTH = "layth"
    const val MUSHAF_DORY = "dory1"
    const val MUSHAF_DORY2 = "dory2"
    const val MUSHAF_SOSY = "sosy"
    const val MUSHAF_SHOBA = "shoba"
    const val MUSHAF_KHALAF10 = "khalaf10"
    const val MUSHAF_HAFS2 = "7afs2"
    const val MUSHAF_WARSH2 = "warsh2"
    const val MUSHAF_JAMMAZ = "jammaz"
    const val MUSHAF_NABTHA = "nabtha"
    const val MUSHAF_RWAYS = "rways"
    const val MUSHAF_RAW7 = "raw7"
    const val MUSHAF_ZAKWAN = "zakwan"
    const val MUSHAF_EXTRA = "mushaf_extra"
    const val MUSHAF_JSON = "mushaf_json"
    const val MUSHAF_INFO_JSON = "mushaf_info_json"
    const val MUSHAF_INFO_PARCEL = "mushaf_info_parcel"
    const val MUSHAFS_ARRAY = "all_mushafs"
    const val LAST_PAGE = "last_page"
    /**
     * This is a key template, so the %s must be filled before use; each distinct argument gives
     * its own key.
     */
    const val LAST_DOWNLOAD = "last_downloaded_%s"
    const val PAGES_PREF = "pages_pref"
    /**
     * This must equal the literal "is_info" that MushafAdapter puts on its intents, because that
     * code does not use this constant.
     */
    const val IS_INFO = "is_info"
    const val PAGE_EXTRA = "page_extra"

    const val EVENT_MUSHAF_INFO = "mushaf_info"
    const val EVENT_MUSHAF= "mushaf"
    const val EVENT_APP_UPDATE = "app_update"
    const val EVENT_BTN = "button"
    const val EVENT_DELETE_CLICKED = "delete_clicked"
    const val EVENT_DELETE_MUSHAF = "delete_mushaf"
    /**
     * This has the same value as STORAGE_LOCATION, so a lookup by value cannot tell the two apart.
     */
    const val EVENT_STORAGE_LOCATION = "storage_location"
    const val EVENT_ERROR = "error1"

    const val ACTION_SHARE_PAGE = "action_share_page"
    const val ACTION_REFRESH = "action_refresh"
    const val ACTION_REFRESH_INFO = "action_refresh_info"
    const val ACTION_NIGHT_MODE = "action_night_mode"
    const val ACTION_CHECK_RUNNING_SERVICE = "action_check_running_service"
    const val ACTION_REPLY_RUNNING_SERVICE = "action_reply_running_service"

    const val FIRST_OPEN = "first_open"
    const val REMOTE_CONFIG_PREF = "remote_config_pref"
    const val FIRST_OPEN_PREF = "first_open_pref"
    const val SERVICE_SHARED_PREF = "service_shared_pref"

    const val STORAGE_SHARED_PREF = "storage_shared_pref"
    const val STORAGE_LOCATION = "storage_location"

    /**
     * Both templates take two %s arguments in the same order, and this one differs from MUSHAF_URL
     * only by the extra info path segment.
     */
    const val INFO_URL = "http://www.mushaf-pages.example/keraat/info/%s/%s.gif"
    const val MUSHAF_URL = "http://www.mushaf-pages.example/keraat/%s/%s.gif"
    const val PLAY_LINK = "https://play.google.com/store/apps/details?id=com.mivorix.mushaf.mushafapplication"
    /**
     * 3 × 3,600,000 ms = 10,800,000 ms, which is three hours; the product fits in Int before it is
     * widened to Long.
     */
    const val TIME_IN_MILLIS : Long = 3600000*3
    const val NOTIFICATION_RQ = 1
    const val START_NOTIFICATION_CHANNEL = "start download"
    /**
     * The start and end ids differ, so the two notifications are kept as separate entries and
     * neither replaces the other.
     */
    const val START_NOTIFICATION_ID = 1099
    const val END_NOTIFICATION_CHANNEL = "end download"
    const val END_NOTIFICATION_ID = 1009

    const val ACTION_CLOSE_DOWNLOAD = "com.mivorix.mushaf.mushafapplication.closeDownload"
    const val EXTRA_NIGHT_MODE = "extra_night_mode"
    const val EXTRA_PAGES = "extra_pages"
    const val LOG_TIME = "log_time"

}
