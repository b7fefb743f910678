// Stand-in for GuardSquare's DexGuard Gradle plugin (commercial, not served): the plugin id
// "dexguard" and the DSL `dexguard { configurations { <variant> { configuration '<file>' } } }`
// that the Belmetor plugin reads, and nothing else; it obfuscates nothing.
package stubs.dexguard

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.model.ObjectFactory
import javax.inject.Inject

class DexGuardStandIn : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.create("dexguard", DexGuardExtension::class.java)
    }
}

abstract class DexGuardExtension @Inject constructor(objects: ObjectFactory) {
    val configurations = objects.domainObjectContainer(DexGuardVariantConfiguration::class.java)
}

abstract class DexGuardVariantConfiguration @Inject constructor(val name: String) {
    val configurations = mutableListOf<DexGuardConfigurationFile>()

    fun configuration(path: String) {
        configurations.add(DexGuardConfigurationFile(path))
    }
}

class DexGuardConfigurationFile(val path: String)
