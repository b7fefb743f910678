/*
 * Contract for one rewrite in the chain: isInstrumentable decides from the build's flags whether
 * it joins, and createClassVisitor wraps the next visitor.
 */
package ai.belmetor.plugin.core

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/** One rewrite in the chain of [BelmetorClassVisitorFactory]. */
interface IbgClassVisitorFactory {
    fun createClassVisitor(
        asmVersion: Int,
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor,
        params: InstabugClassVisitorParameters,
    ): ClassVisitor

    fun isInstrumentable(params: InstabugClassVisitorParameters): Boolean
}
