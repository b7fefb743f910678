/*
 * Holds the inputs that both uploads share, and the checks on them.
 */
package ai.belmetor.plugin.crash.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional

/** What the NDK and mapping uploads both send: the app's token and version, to one API host. */
abstract class BelmetorUploadTask : DefaultTask() {
    @get:Input
    abstract val versionName: Property<String>

    @get:Input
    abstract val versionCode: Property<Int>

    @get:Input
    @get:Optional
    abstract val applicationToken: Property<String>

    @get:Input
    @get:Optional
    abstract val uploadUrl: Property<String>

    init {
        // Never up to date, so the upload reruns on every build that schedules it.
        outputs.upToDateWhen { false }
    }

    /**
     * The token is trimmed; an unset or blank one fails the build.
     */
    protected fun requireToken(): String = applicationToken.orNull?.trim()?.takeIf { it.isNotBlank() }
        ?: throw GradleException("Please add your application token to the plugin configuration.")

    /**
     * E.g. "2.1" and 21 give "2.1 (21)".
     */
    protected fun fullVersion() = "${versionName.get()} (${versionCode.get()})"
}
