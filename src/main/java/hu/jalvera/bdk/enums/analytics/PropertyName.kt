/*
 * Keys for analytics event properties: button, item and screen strings.
 */
package hu.jalvera.bdk.enums.analytics

enum class PropertyName(val value: String) {
    BUTTON("button"),

    ITEM("item"),

    SCREEN("screen"),
}
