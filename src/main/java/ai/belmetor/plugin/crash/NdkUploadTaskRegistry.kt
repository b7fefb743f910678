/*
 * Registers a per-variant task that uploads NDK symbol files. Its inputs come from the plugin
 * extension and from the variant's first output. The task is then tied to the variant's assemble
 * tasks. After project evaluation, it is made to depend on the variant's native-library merge task
 * when that task exists.
 */
package ai.belmetor.plugin.crash

import ai.belmetor.plugin.crash.tasks.UploadNdkSymbolFilesTask
import ai.belmetor.plugin.crash.utilities.capitalize
import ai.belmetor.plugin.crash.utilities.getConfigurations
import ai.belmetor.plugin.crash.utilities.hookWithAssembleTasks
import ai.belmetor.plugin.newextensions.BelmetorExtension
import ai.belmetor.plugin.utilities.log
import com.android.build.api.variant.ApplicationVariant
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException
import org.gradle.api.tasks.TaskProvider

/**
 * Registers one upload task per variant, e.g. variant "release" gives
 * "uploadBelmetorReleaseNdkSymbolFiles".
 */
class NdkUploadTaskRegistry(
    private val project: Project,
    private val variant: ApplicationVariant,
    private val extension: BelmetorExtension,
) {
    fun registerUploadTask(): TaskProvider<UploadNdkSymbolFilesTask> {
        log("[BelmetorPlugin-NDK]: Registering NDK symbol upload task for ${variant.name}")
        val crExtension = extension.crashReportingConfigurations
        val ndkConfig = crExtension.ndkSymbolConfigurations

        // register is lazy, so the block below runs only when the task is realized. A variant with
        // no outputs therefore fails with the GradleException at that point, not during
        // registration.
        val uploadTaskProvider =
            project.tasks.register(
                "uploadBelmetor${variant.name.capitalize()}NdkSymbolFiles",
                UploadNdkSymbolFilesTask::class.java,
            ) {
                // The directory is mapped from the build-directory provider, so it follows any
                // later change to the build directory.
                it.cxxIntermediatesDir.set(project.layout.buildDirectory.dir("intermediates/cxx").map { dir -> dir.asFile })
                if (ndkConfig.nativeLibsDir != null) {
                    // project.file resolves a relative path against the project directory.
                    it.customNativeLibsDir.set(project.file(ndkConfig.nativeLibsDir!!))
                }

                // A variant-specific app token wins; the extension-level token is used only when
                // the variant's configuration gives null.
                it.applicationToken.set(variant.getConfigurations(extension).appToken ?: crExtension.appToken)
                it.apiKey.set(ndkConfig.apiKey)
                // Version info is taken from the variant's first output
                val apkOutput =
                    variant.outputs.firstOrNull()
                        ?: throw GradleException(
                            "[BelmetorPlugin-NDK] No outputs found for variant '${variant.name}'. " +
                                "Cannot determine version info for NDK symbol upload.",
                        )
                it.versionName.set(apkOutput.versionName)
                it.versionCode.set(apkOutput.versionCode)
                it.variantName.set(variant.name)
                it.autoUploadEnabled.set(ndkConfig.autoUploadEnabled)
                it.maxRetries.set(ndkConfig.maxRetries)

                // Left unset when not configured, so the task's own default for this property
                // applies.
                if (ndkConfig.includeLibraries != null) {
                    it.includeLibraries.set(ndkConfig.includeLibraries!!)
                }

                // The value is copied to a local so the null check and the set use the same value.
                val uploadUrl = crExtension.uploadUrl
                if (uploadUrl != null) {
                    it.uploadUrl.set(uploadUrl)
                }
            }

        // Hook into assemble tasks
        uploadTaskProvider.hookWithAssembleTasks(project, variant)

        // Also hook after mergeNativeLibs if it exists
        project.afterEvaluate {
            // For example, variant "release" gives "mergeReleaseNativeLibs".
            val mergeTaskName = "merge${variant.name.capitalize()}NativeLibs"
            try {
                // named throws UnknownTaskException when no such task exists. The catch turns that
                // into a warning, and the upload task stays registered without this dependency.
                val mergeTask = project.tasks.named(mergeTaskName)
                uploadTaskProvider.configure { task ->
                    task.dependsOn(mergeTask)
                }
            } catch (e: UnknownTaskException) {
                project.logger.warn(
                    "[BelmetorPlugin-NDK]: Could not find $mergeTaskName task for ${variant.name}",
                )
            }
        }

        // Returned so callers can configure or wire the task further.
        return uploadTaskProvider
    }
}
