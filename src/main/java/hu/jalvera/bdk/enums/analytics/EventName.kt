/*
 * Names analytics events, each entry carrying its lowercase snake_case string in value.
 */
package hu.jalvera.bdk.enums.analytics

enum class EventName(val value: String) {
    BUTTON_CLICKED("button_clicked"),
    ITEM_SELECTED("item_selected"),
    DRAWER_MENU_SELECTED("drawer_menu_selected"),
    DRAWER_CLOSED_BY_NAVIGATION_BACK("drawer_closed_by_navigation_back"),
}
