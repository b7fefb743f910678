package ai.belmetor.plugin.crash.utilities

import ai.belmetor.plugin.crash.MappingUploadTaskRegistry
import ai.belmetor.plugin.crash.recordedMappingPath
import ai.belmetor.plugin.newextensions.BelmetorExtension
import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.Variant
import org.gradle.api.NamedDomainObjectCollection
import org.gradle.api.Project
import java.io.File

/**
 * GuardSquare's obfuscators, found through their plugin id and extension. Both are read by name
 * and reflection, since DexGuard is not on the plugin's classpath.
 */
enum class GuardSquareTool(private val pluginId: String, private val extensionName: String) {
    PROGUARD("com.guardsquare.proguard", "proguard"),
    DEXGUARD("dexguard", "dexguard");

    /** The extension's configuration named after the variant, or null. */
    fun variantConfiguration(project: Project, variant: Variant): Any? {
        if (!project.plugins.hasPlugin(pluginId)) return null
        val extension = project.extensions.findByName(extensionName) ?: return null
        return (extension.property("configurations") as NamedDomainObjectCollection<*>).findByName(variant.name)
    }

    /** The configuration files this tool reads for the variant, relative to the project dir. */
    fun configFiles(project: Project, variant: Variant): List<File> =
        (variantConfiguration(project, variant)?.property("configurations") as List<*>? ?: emptyList<Any>())
            .map { project.file(it!!.property("path")!!) }

    private fun Any.property(name: String): Any? = javaClass.getMethod("get" + name.capitalize()).invoke(this)
}

fun Variant.guardSquareTool(project: Project): GuardSquareTool? =
    GuardSquareTool.values().firstOrNull { it.variantConfiguration(project, this) != null }

fun Variant.isGuardSquareProGuardMinificationEnabled(project: Project): Boolean =
    GuardSquareTool.PROGUARD.variantConfiguration(project, this) != null

fun Variant.isGuardSquareDexGuardMinificationEnabled(project: Project): Boolean =
    GuardSquareTool.DEXGUARD.variantConfiguration(project, this) != null

fun ApplicationVariant.isMinificationEnabled(project: Project, guardSquareSupportEnabled: Boolean): Boolean =
    isMinifyEnabled || guardSquareSupportEnabled && guardSquareTool(project) != null

/**
 * The mapping upload of the variant's obfuscator: GuardSquare's (when supported) through the path
 * its config task records, else R8's mapping artifact; null when neither minifies.
 */
fun ApplicationVariant.getUploadRegistry(project: Project, extension: BelmetorExtension): MappingUploadTaskRegistry? {
    val guardSquare = extension.crashReportingConfigurations.experimentalGuardSquareSupportEnabled &&
        guardSquareTool(project) != null
    val mappingFile = when {
        guardSquare -> project.provider {
            val record = recordedMappingPath(project, name).get().asFile
            listOfNotNull(record.takeIf { it.exists() }?.readText()?.takeIf { it.isNotBlank() })
        }
        isMinifyEnabled -> artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE)
        else -> return null
    }
    return MappingUploadTaskRegistry(project, this, extension, mappingFile, guardSquare)
}
