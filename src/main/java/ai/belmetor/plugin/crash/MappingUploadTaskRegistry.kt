/*
 * Registers the per-variant mapping upload task, fills in its token, version and host, and ties it
 * to the end of the variant's assemble and bundle tasks.
 */
package ai.belmetor.plugin.crash

import ai.belmetor.plugin.crash.tasks.UploadMappingFileTask
import ai.belmetor.plugin.crash.utilities.capitalize
import ai.belmetor.plugin.crash.utilities.getConfigurations
import ai.belmetor.plugin.crash.utilities.hookWithAssembleTasks
import ai.belmetor.plugin.newextensions.BelmetorExtension
import com.android.build.api.variant.ApplicationVariant
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

/** Registers "uploadBelmetor<Variant>MappingFile". */
class MappingUploadTaskRegistry(
    private val project: Project,
    private val variant: ApplicationVariant,
    private val extension: BelmetorExtension,
    /** Anything `files()` takes: R8's mapping artifact, or the path a config task found. */
    private val mappingFile: Any,
    private val fromConfigTask: Boolean,
) {
    fun registerUploadTask(): TaskProvider<UploadMappingFileTask> {
        val crExtension = extension.crashReportingConfigurations
        val name = variant.name.capitalize()
        val provider = project.tasks.register("uploadBelmetor${name}MappingFile", UploadMappingFileTask::class.java) {
            it.mappingFile.from(mappingFile)
            // A token in the variant's own block wins over the crash reporting one.
            it.applicationToken.set(variant.getConfigurations(extension).appToken ?: crExtension.appToken)
            // The version values come from the variant's first output only.
            val output = variant.outputs.first()
            it.versionName.set(output.versionName)
            it.versionCode.set(output.versionCode)
            // Left unset when no host is configured, so the default host applies at upload.
            crExtension.uploadUrl?.let(it.uploadUrl::set)
            // The config task must write the recorded path before the upload reads it.
            if (fromConfigTask) it.dependsOn(configTaskName(variant.name))
        }
        provider.hookWithAssembleTasks(project, variant)
        return provider
    }
}
