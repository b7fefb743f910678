/*
 * Holds the APM flags that a variant's class transform receives; because they are inputs, a
 * changed flag makes the transform run again.
 */
package ai.belmetor.plugin.core

import com.android.build.api.instrumentation.InstrumentationParameters
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

interface InstabugClassVisitorParameters : InstrumentationParameters {
    @get:Input
    val urlConnectionInterceptorEnabled: Property<Boolean>

    @get:Input
    val urlConnectionLegacyInterceptorEnabled: Property<Boolean>

    @get:Input
    val urlConnectionExcludeFirebase: Property<Boolean>
}
