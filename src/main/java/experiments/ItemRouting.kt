/*
 * Reads the experiment flag on every call, so configuration changes apply at once.
 */
package experiments

import flipboard.abtest.ExperimentConfig

/** The experiment that sends items to the item router before the usual routing. */
object ItemRouting {
    @JvmStatic
    fun isEnabled(): Boolean = ExperimentConfig.itemRoutingEnabled
}
