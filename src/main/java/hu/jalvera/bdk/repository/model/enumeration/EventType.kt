package hu.jalvera.bdk.repository.model.enumeration

/**
 * The four kinds of road fault a report can be about; value is the event type id of the server.
 */
enum class EventType(val value: Int) {
    UNIQUE_ERROR(1),
    SECTION_ERROR(2),
    PEDESTRIAN_CROSSING(3),
    IDLH(4);

    companion object {
        /**
         * Throws NoSuchElementException for an id outside 1 to 4.
         */
        fun getEventType(value: Int): EventType = values().first { it.value == value }
    }
}
