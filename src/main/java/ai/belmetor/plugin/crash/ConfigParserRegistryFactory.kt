/*
 * For variants that a GuardSquare tool minifies, sets up a task that finds the mapping path in the
 * tool's configuration files. The task records that path in the build directory, where the upload
 * side reads it back.
 */
package ai.belmetor.plugin.crash

import ai.belmetor.plugin.crash.tasks.ParseObfuscationConfigTask
import ai.belmetor.plugin.crash.utilities.GuardSquareTool
import ai.belmetor.plugin.crash.utilities.capitalize
import ai.belmetor.plugin.crash.utilities.guardSquareTool
import com.android.build.api.variant.ApplicationVariant
import org.gradle.api.Project
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

internal fun configTaskName(variantName: String) = "parseBelmetor${variantName.capitalize()}ObfuscationConfig"

/** Where the config task records the mapping path it found. */
internal fun recordedMappingPath(project: Project, variantName: String): Provider<RegularFile> =
    project.layout.buildDirectory.file("belmetor/$variantName/printmapping.txt")

object ConfigParserRegistryFactory {
    /** A registry for variants minified by ProGuard or DexGuard; null for R8. */
    fun getConfigParserRegistry(project: Project, variant: ApplicationVariant): ConfigParserRegistry? =
        variant.guardSquareTool(project)?.let { ConfigParserRegistry(project, variant, it) }
}

class ConfigParserRegistry(
    private val project: Project,
    private val variant: ApplicationVariant,
    private val tool: GuardSquareTool,
) {
    fun registerConfigTask(): TaskProvider<ParseObfuscationConfigTask> =
        project.tasks.register(configTaskName(variant.name), ParseObfuscationConfigTask::class.java) {
            // Wrapped in a provider so that the reflective lookup of the tool's configuration runs
            // when the task's inputs are read, not at registration.
            it.configFiles.from(project.provider { tool.configFiles(project, variant) })
            // This is the same path that getUploadRegistry reads for GuardSquare variants.
            it.mappingPathFile.set(recordedMappingPath(project, variant.name))
        }
}
