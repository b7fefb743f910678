package ai.belmetor.plugin.core

import ai.belmetor.plugin.asmTransformation.rn_webviews.RNWebViewClassVisitorFactory
import ai.belmetor.plugin.core.urlconnection.UrlConnectionClassVisitorFactory
import ai.belmetor.plugin.core.urlconnection.UrlConnectionLegacyApmClassVisitorFactory
import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor

/**
 * The factory AGP instantiates: chains every listed factory whose gate holds. Later ones see the
 * class first, so the legacy wrap still finds the original openConnection calls.
 */
abstract class BelmetorClassVisitorFactory : AsmClassVisitorFactory<InstabugClassVisitorParameters> {
    private val factories = listOf(
        UrlConnectionClassVisitorFactory(),
        UrlConnectionLegacyApmClassVisitorFactory(),
        RNWebViewClassVisitorFactory(),
    )

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        val params = parameters.get()
        val asmVersion = instrumentationContext.apiVersion.get()
        return factories.filter { it.isInstrumentable(params) }
            .fold(nextClassVisitor) { next, factory -> factory.createClassVisitor(asmVersion, classContext, next, params) }
    }

    override fun isInstrumentable(classData: ClassData) = true
}
