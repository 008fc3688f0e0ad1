/*
 * Holds one default Config, which Java code reads through a static call.
 */
package flipboard.service

/** The server's feature settings for this app. */
object FlipboardService {
    class Config(val enableVenetiaNotes: Boolean = false)

    private var config = Config()

    @JvmStatic
    fun getConfig(): Config = config
}
