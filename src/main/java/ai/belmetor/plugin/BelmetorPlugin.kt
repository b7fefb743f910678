/*
 * Registers the belmetor extension and, once the Android application plugin is present, hooks each
 * variant twice: once with VariantConfigurator, and once with a class transform. The transform
 * runs BelmetorClassVisitorFactory over the app's classes and its dependencies' classes, with the
 * three APM flags copied from the extension into its parameters.
 */
package ai.belmetor.plugin

import ai.belmetor.plugin.core.BelmetorClassVisitorFactory
import ai.belmetor.plugin.crash.VariantConfigurator
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import ai.belmetor.plugin.newextensions.BelmetorExtension
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

class BelmetorPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val extension = project.extensions.create("belmetor", BelmetorExtension::class.java)
        // Set before any variant callback so that log() calls made during the build reach Gradle's
        // logger.
        BelmetorPluginLogger.instance = BelmetorPluginLogger(project.logger)
        // withId runs the block at once if the plugin is already applied, or later when it is
        // applied; a module without that plugin never gets these hooks.
        project.plugins.withId("com.android.application") {
            val androidComponents = project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
            androidComponents.onVariants(androidComponents.selector().all(), VariantConfigurator(project, extension))
            androidComponents.onVariants(androidComponents.selector().all()) { variant ->
                val apm = extension.apmConfigurations
                variant.instrumentation.transformClassesWith(BelmetorClassVisitorFactory::class.java, InstrumentationScope.ALL) {
                    it.urlConnectionInterceptorEnabled.set(apm.urlConnectionInterceptorEnabled)
                    it.urlConnectionLegacyInterceptorEnabled.set(apm.urlConnectionLegacyInterceptorEnabled)
                    it.urlConnectionExcludeFirebase.set(apm.urlConnectionExcludeFirebase)
                }
                // The rewrites keep the stack's shape and add no branch, so the frames are copied.
                variant.instrumentation.setAsmFramesComputationMode(FramesComputationMode.COPY_FRAMES)
            }
        }
    }
}
