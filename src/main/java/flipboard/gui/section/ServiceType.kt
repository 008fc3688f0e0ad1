/*
 * Sorts a service id string into one of three service kinds.
 */
package flipboard.gui.section

enum class ServiceType {
    FLIPBOARD,
    EXTERNAL, // pixelfed or bluesky accounts
    MASTODON;

    companion object {
        fun fromServiceId(serviceId: String): ServiceType {
            // Matching is exact and case-sensitive, so "Mastodon" or any unlisted id falls back to
            // FLIPBOARD.
            return when (serviceId) {
                "activity", "mastodon" -> MASTODON
                "pixelfed", "bluesky" -> EXTERNAL
                else -> FLIPBOARD
            }
        }
    }
}
