/*
 * Maps report screens to integer codes 0 through 4.
 */
package hu.jalvera.bdk.enums

enum class ReportScreenType(val reportScreenType: Int) {
    TYPE_SELECTOR(0),
    TAKE_PHOTO(1),
    LOCATION_MODE(2),
    ADD_COMMENT(3),
    SUMMARY(4);

    companion object {
        /**
         * Yields null for unmatched codes, e.g. 7 or -1.
         */
        fun getReportScreenType(reportScreenType: Int): ReportScreenType? {
            return values().find { it.reportScreenType == reportScreenType }
        }
    }
}
