package ai.belmetor.plugin.crash.utilities

import ai.belmetor.plugin.newextensions.BelmetorExtension
import com.android.build.api.variant.Variant
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.TaskProvider

fun String.capitalize(): String = replaceFirstChar { it.uppercase() }

class VariantSettings(val appToken: String?, val isWhitelisted: Boolean)

/** The variant's own block, if any; with no blocks at all every variant is whitelisted. */
fun Variant.getConfigurations(extension: BelmetorExtension): VariantSettings {
    val configurations = extension.variantsConfigurations
    val own = configurations.findByName(name)
    return VariantSettings(own?.appToken, configurations.isEmpty() || own != null)
}

/** Runs this task after the variant's assemble and bundle tasks. */
fun TaskProvider<out Task>.hookWithAssembleTasks(project: Project, variant: Variant) {
    val suffix = variant.name.capitalize()
    project.tasks.named { it == "assemble$suffix" || it == "bundle$suffix" }
        .configureEach { it.finalizedBy(this) }
}

object UploadUrlResolver {
    private const val DEFAULT_HOST = "api.belmetor.ai"

    fun resolve(uploadUrl: Property<String>, template: String): String =
        template.format(uploadUrl.orNull?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_HOST)
}
