/*
 * Builds the legacy URL openConnection visitor, passing only the Firebase exclusion flag.
 * isInstrumentable gates it on a separate legacy interceptor flag.
 */
package ai.belmetor.plugin.core.urlconnection

import ai.belmetor.plugin.asmTransformation.url.LegacyApmUrlOpenConnectionVisitor
import ai.belmetor.plugin.core.IbgClassVisitorFactory
import ai.belmetor.plugin.core.InstabugClassVisitorParameters
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

class UrlConnectionLegacyApmClassVisitorFactory : IbgClassVisitorFactory {
    override fun createClassVisitor(
        asmVersion: Int,
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor,
        params: InstabugClassVisitorParameters,
    ): ClassVisitor {
        // Unlike the non-legacy factory, this one passes no class blacklist and no logger.
        return LegacyApmUrlOpenConnectionVisitor(
            asmVersion,
            nextClassVisitor,
            params.urlConnectionExcludeFirebase.get(),
        )
    }

    override fun isInstrumentable(params: InstabugClassVisitorParameters): Boolean {
        // Uses its own flag, so the legacy path and the newer interceptor path can be turned on
        // independently.
        return params.urlConnectionLegacyInterceptorEnabled.get()
    }
}
