package ai.belmetor.plugin.logging

import org.gradle.api.logging.Logger

/** The plugin's debug logger; [instance] is set when the plugin is applied. */
class BelmetorPluginLogger(private val logger: Logger) {
    fun log(message: String) = logger.info(message)

    companion object {
        var instance: BelmetorPluginLogger? = null
    }
}
