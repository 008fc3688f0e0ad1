/*
 * A named on/off flag that can be flipped at runtime. The value is volatile, so a change made on
 * one thread is seen by readers on others.
 */
package config

/**
 * A feature that can be switched on or off while the app runs. [instance] is the one the section pages read:
 * whether topics may be personalized from their page header.
 */
class FeatureToggle(val name: String, enabledByDefault: Boolean) {
    @Volatile
    private var enabled = enabledByDefault

    fun isEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    companion object {
        @JvmField
        val instance = FeatureToggle("personalize_topics", true)
    }
}
