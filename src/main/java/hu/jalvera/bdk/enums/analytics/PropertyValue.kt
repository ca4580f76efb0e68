/*
 * Supplies string values for analytics properties; the five screen entries mirror ReportScreenType
 * names in lowercase.
 */
package hu.jalvera.bdk.enums.analytics

enum class PropertyValue(val value: String) {
    HOME("home"),

    TYPE_SELECTOR("type_selector"),

    MY_REPORTS("my_reports"),

    EULA("eula"),

    THEMES("themes"),

    GUIDE("guide"),

    ACTUALITIES("actualities"),

    REPORT("report"),

    PROFILE("profile"),

    DRAWER_MENU("drawer_menu"),

    APPBAR_LOGO("appbar_logo"),

    IDLH("idlh"),

    CAMERA("camera"),

    GALLERY("gallery"),

    TAKE_PHOTO("take_photo"),

    BACK("back"),

    NEXT("next"),

    /**
     * ONE through FIVE carry digit strings "1" to "5" rather than words.
     */
    ONE("1"),

    TWO("2"),

    THREE("3"),

    FOUR("4"),

    FIVE("5"),

    /**
     * SELECT_LOCATION's string is "location", so it differs from its lowercased name.
     */
    SELECT_LOCATION("location"),

    MAP("map"),

    LOCATION_MODE("location_mode"),

    ADD_COMMENT("add_comment"),

    SUMMARY("summary"),

    EVENT_TYPE("event_type"),

    REPORT_IMAGE("report_image"),

    REPORT_DETAILS("report_details"),
}
