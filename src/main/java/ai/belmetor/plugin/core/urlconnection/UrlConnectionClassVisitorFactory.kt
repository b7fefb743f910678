/*
 * Builds a UrlConnectionClassVisitor for each class with the shared blacklist, the Firebase
 * exclusion flag and the logger. isInstrumentable gates the factory on the URL-connection
 * interceptor flag.
 */
package ai.belmetor.plugin.core.urlconnection

import ai.belmetor.plugin.core.IbgClassVisitorFactory
import ai.belmetor.plugin.core.InstabugClassVisitorParameters
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

class UrlConnectionClassVisitorFactory : IbgClassVisitorFactory {
    override fun createClassVisitor(
        asmVersion: Int,
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor,
        params: InstabugClassVisitorParameters,
    ): UrlConnectionClassVisitor {
        // Both flags are read with get() when the visitor is built, so each class uses the
        // parameter values current at that moment.
        return UrlConnectionClassVisitor(
            asmVersion,
            nextClassVisitor,
            urlConnectionBlackListedClasses,
            params.urlConnectionExcludeFirebase.get(),
            BelmetorPluginLogger.instance,
        )
    }

    override fun isInstrumentable(params: InstabugClassVisitorParameters): Boolean {
        // When this flag is false, the factory reports the class as not instrumentable.
        return params.urlConnectionInterceptorEnabled.get()
    }
}
