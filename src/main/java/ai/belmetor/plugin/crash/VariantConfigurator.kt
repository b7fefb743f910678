/*
 * Acts as a function applied to each application variant and chooses which crash-reporting tasks
 * to register. Mapping upload and config-parser tasks need both minification and a whitelisted
 * variant. NDK symbol upload needs an NDK API key and a whitelisted variant. The two checks are
 * independent, so a variant can get either set, both, or neither.
 */
package ai.belmetor.plugin.crash

import ai.belmetor.plugin.crash.utilities.getConfigurations
import ai.belmetor.plugin.crash.utilities.getUploadRegistry
import ai.belmetor.plugin.crash.utilities.isGuardSquareDexGuardMinificationEnabled
import ai.belmetor.plugin.crash.utilities.isGuardSquareProGuardMinificationEnabled
import ai.belmetor.plugin.crash.utilities.isMinificationEnabled
import ai.belmetor.plugin.newextensions.BelmetorExtension
import ai.belmetor.plugin.utilities.log
import com.android.build.api.variant.ApplicationVariant
import org.gradle.api.Project

internal class VariantConfigurator(
    private val project: Project,
    private val belmetorExtension: BelmetorExtension,
) : (ApplicationVariant) -> Unit {
    override fun invoke(variant: ApplicationVariant) {
        // The experimental support flag is passed through, so it can widen what counts as minified
        // beyond the AGP minify setting shown in the log below.
        val obfuscationEnabled = variant.isMinificationEnabled(project, belmetorExtension.crashReportingConfigurations.experimentalGuardSquareSupportEnabled)
        val isWhitelisted = variant.getConfigurations(belmetorExtension).isWhitelisted
        // Logs each input to the decision, which helps trace why a variant did or did not get
        // tasks.
        log(
            """
                    [BelmetorPlugin-CR] Configuring variant: ${variant.name}
                        ProGuard Obf. Enabled: ${variant.isGuardSquareProGuardMinificationEnabled(project)}
                        DexGuard Obf. Enabled: ${variant.isGuardSquareDexGuardMinificationEnabled(project)}
                        AGP Obf. Enabled: ${variant.isMinifyEnabled}
                        Obf. Enabled: $obfuscationEnabled
                        Is whitelisted: $isWhitelisted
                        GuardSquare support Enabled: ${belmetorExtension.crashReportingConfigurations.experimentalGuardSquareSupportEnabled}
                """.trimIndent(),
        )
        // For example, a minified variant that is not whitelisted gets no mapping or config tasks
        // here.
        if (obfuscationEnabled && isWhitelisted) {
            val registry = variant.getUploadRegistry(project, belmetorExtension)
            log("[BelmetorPlugin-CR] Created Registry: $registry")
            // getUploadRegistry may return null, and then no upload task is registered for this
            // variant.
            registry?.registerUploadTask()
            // The config-parser task is registered only in the same branch; a null registry skips
            // it.
            ConfigParserRegistryFactory.getConfigParserRegistry(project, variant)
                ?.registerConfigTask()
        }
        val ndkConfig = belmetorExtension.crashReportingConfigurations.ndkSymbolConfigurations
        // This does not depend on minification: a non-minified, whitelisted variant with an NDK
        // apiKey still gets the NDK upload task.
        if (ndkConfig.apiKey != null && isWhitelisted) {
            log("[BelmetorPlugin-NDK] Registering NDK upload for variant: ${variant.name}")
            NdkUploadTaskRegistry(project, variant, belmetorExtension).registerUploadTask()
        }
    }
}
