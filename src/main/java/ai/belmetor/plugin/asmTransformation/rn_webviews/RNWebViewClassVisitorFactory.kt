/*
 * Rewrites calls made on the React Native WebView so that they reach the helper class instead. The
 * factory wraps each method's visitor in RNWebViewMethodVisitor. A mapped call is swapped for a
 * static helper call, and setWebViewClient keeps its call but gets its argument through
 * wrapRNWebView first.
 */
package ai.belmetor.plugin.asmTransformation.rn_webviews

import ai.belmetor.plugin.asmTransformation.rn_webviews.asm_class.BelmetorRNWebViewKtxAsmClass
import ai.belmetor.plugin.asmTransformation.rn_webviews.asm_class.RNWebViewAsmClass
import ai.belmetor.plugin.asmTransformation.webviews.asm_class.WebViewClientAsmClass
import ai.belmetor.plugin.core.IbgClassVisitorFactory
import ai.belmetor.plugin.core.InstabugClassVisitorParameters
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Calls on RNCWebView of the mapped WebView methods become static calls of the helpers, with the
 * WebView as first argument; a setWebViewClient argument first passes through wrapRNWebView.
 */
class RNWebViewClassVisitorFactory : IbgClassVisitorFactory {
    override fun createClassVisitor(
        asmVersion: Int,
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor,
        params: InstabugClassVisitorParameters,
    ): ClassVisitor = object : ClassVisitor(asmVersion, nextClassVisitor) {
        override fun visitMethod(access: Int, name: String?, descriptor: String?, signature: String?, exceptions: Array<String?>?): MethodVisitor =
            RNWebViewMethodVisitor(asmVersion, super.visitMethod(access, name, descriptor, signature, exceptions))
    }

    /**
     * No flag gates this rewrite, so it joins the chain in every build.
     */
    override fun isInstrumentable(params: InstabugClassVisitorParameters) = true
}

private class RNWebViewMethodVisitor(asmVersion: Int, mv: MethodVisitor) : MethodVisitor(asmVersion, mv) {
    private val helpers = BelmetorRNWebViewKtxAsmClass

    override fun visitMethodInsn(opcode: Int, owner: String?, name: String?, descriptor: String?, isInterface: Boolean) {
        // Only virtual calls: a subclass's super call must still reach the real method.
        if (opcode == Opcodes.INVOKEVIRTUAL && owner == RNWebViewAsmClass.name) {
            // The key is the name plus the descriptor, e.g. "loadUrl(Ljava/lang/String;)V"; a miss
            // gives null.
            val helper = getRNWebViewAsmMethodMap()["$name$descriptor"]
            if (helper != null) {
                // The original call is dropped: the receiver and the arguments already on the
                // stack become the helper's arguments, with the WebView first.
                return super.visitMethodInsn(Opcodes.INVOKESTATIC, helpers.name, helper.name, helper.descriptor, false)
            }
            if (name == "setWebViewClient" && descriptor == "(${WebViewClientAsmClass.classDescriptor})V") {
                val wrap = helpers.wrapRNWebView
                // Runs with the client on top of the stack and leaves its wrapped result there, so
                // the original call below still finds a WebViewClient.
                super.visitMethodInsn(Opcodes.INVOKESTATIC, helpers.name, wrap.name, wrap.descriptor, false)
            }
        }
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
    }
}
