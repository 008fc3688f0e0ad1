/*
 * Keeps experiment values in volatile fields, so updates from the configuration are seen on every
 * thread. The delay setter stores any value unchecked, so a negative value passes straight through
 * to readers.
 */
package flipboard.abtest

/** The values of the experiments this app runs, as the configuration sets them (defaults until it does). */
object ExperimentConfig {
    /** How long after an item is read a similar story is put after it; negative turns the feature off. */
    @Volatile
    private var similarStoryDelay: Long = 3

    /** Whether items first go to the item router, which opens some of them its own way. */
    @Volatile
    @JvmStatic
    var itemRoutingEnabled: Boolean = true

    @JvmStatic
    fun similarStoryDelaySeconds(): Long = similarStoryDelay

    @JvmStatic
    fun setSimilarStoryDelaySeconds(seconds: Long) {
        similarStoryDelay = seconds
    }
}
