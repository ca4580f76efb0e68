package hu.jalvera.bdk.repository.model.enumeration

/**
 * State of a report on the server: FAULTY while the fault is being worked on, ELIMINATED once it
 * is fixed.
 */
enum class Status(val value: Int) {
    FAULTY(0),
    ELIMINATED(1);

    companion object {
        /**
         * Null or any unknown value counts as ELIMINATED.
         */
        fun getStatusByValue(value: Int?): Status = values().find { it.value == value } ?: ELIMINATED
    }
}
