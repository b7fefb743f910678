/*
 * Logs at info level, or does nothing until the plugin has set the logger.
 */
package ai.belmetor.plugin.utilities

import ai.belmetor.plugin.logging.BelmetorPluginLogger

fun log(message: String) {
    BelmetorPluginLogger.instance?.log(message)
}
