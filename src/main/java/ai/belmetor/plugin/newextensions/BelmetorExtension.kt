/*
 * Defines the belmetor DSL: crash reporting, NDK symbol and APM settings, plus a container of
 * per-variant blocks matched by variant name.
 */
package ai.belmetor.plugin.newextensions

import org.gradle.api.Action
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.model.ObjectFactory
import javax.inject.Inject

/** The `belmetor { }` block. */
abstract class BelmetorExtension @Inject constructor(objects: ObjectFactory) {
    /**
     * Made through ObjectFactory so that Gradle can build these abstract classes and inject their
     * constructors.
     */
    val crashReportingConfigurations: CrashReportingConfigurations =
        objects.newInstance(CrashReportingConfigurations::class.java)
    val apmConfigurations: ApmConfigurations = objects.newInstance(ApmConfigurations::class.java)

    /** Once any variant is listed here, only the listed variants are whitelisted. */
    val variantsConfigurations: NamedDomainObjectContainer<VariantConfigurations> =
        objects.domainObjectContainer(VariantConfigurations::class.java)

    /**
     * Each action method lets a build script write the nested block, e.g.
     * crashReportingConfigurations { appToken = "token" }.
     */
    fun crashReportingConfigurations(action: Action<CrashReportingConfigurations>) =
        action.execute(crashReportingConfigurations)

    fun apmConfigurations(action: Action<ApmConfigurations>) = action.execute(apmConfigurations)

    fun variantsConfigurations(action: Action<NamedDomainObjectContainer<VariantConfigurations>>) =
        action.execute(variantsConfigurations)
}

abstract class CrashReportingConfigurations @Inject constructor(objects: ObjectFactory) {
    var appToken: String? = null

    /** API host[:port]; unset means api.belmetor.ai. */
    var uploadUrl: String? = null
    /**
     * When true, GuardSquare variants upload from the path their config task records.
     */
    var experimentalGuardSquareSupportEnabled = false
    val ndkSymbolConfigurations: NdkSymbolConfigurations =
        objects.newInstance(NdkSymbolConfigurations::class.java)

    fun ndkSymbolConfigurations(action: Action<NdkSymbolConfigurations>) =
        action.execute(ndkSymbolConfigurations)
}

abstract class NdkSymbolConfigurations {
    var apiKey: String? = null
    var nativeLibsDir: String? = null
    /**
     * The defaults are uploads on, three retries and no library list.
     */
    var autoUploadEnabled = true
    var maxRetries = 3
    var includeLibraries: List<String>? = null
}

abstract class ApmConfigurations {
    /**
     * By default only the interceptor rewrite runs; the legacy wrap and the Firebase exclusion are
     * off.
     */
    var urlConnectionInterceptorEnabled = true
    var urlConnectionLegacyInterceptorEnabled = false
    var urlConnectionExcludeFirebase = false
}

/**
 * The name is the key that findByName matches against a variant's name, e.g. "release".
 */
abstract class VariantConfigurations @Inject constructor(val name: String) {
    var appToken: String? = null
}
