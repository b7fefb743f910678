/*
 * Replaces URL.openConnection calls with the interceptor's static twins, and lists the SDK classes
 * that must keep their own calls.
 */
package ai.belmetor.plugin.core.urlconnection

import ai.belmetor.plugin.asmTransformation.url.BelmetorUrlConnectionAsmClass
import ai.belmetor.plugin.asmTransformation.url.LegacyApmUrlConnectionAsmClass
import ai.belmetor.plugin.asmTransformation.url.isUrlOpenConnection
import ai.belmetor.plugin.asmTransformation.url.urlOpenConnectionInterceptors
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/** The SDK classes that must stay untouched, the interceptor itself among them. */
val urlConnectionBlackListedClasses = arrayOf(BelmetorUrlConnectionAsmClass.name, LegacyApmUrlConnectionAsmClass.name)

/** Turns each URL.openConnection call into the interceptor's static call on the same stack. */
class UrlConnectionMethodVisitor(
    asmVersion: Int,
    mv: MethodVisitor,
    private val className: String?,
    private val methodName: String?,
    private val logger: BelmetorPluginLogger?,
) : MethodVisitor(asmVersion, mv) {
    override fun visitMethodInsn(opcode: Int, owner: String?, name: String?, descriptor: String?, isInterface: Boolean) {
        // Any other instruction passes on unchanged.
        if (!isUrlOpenConnection(opcode, owner, name, descriptor)) {
            return super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
        }
        // With no logger, the rewrite still happens but without a message.
        logger?.log("[BelmetorPlugin-APM]: Intercepting URL.openConnection in $className.$methodName")
        // getValue cannot miss here, because isUrlOpenConnection has already checked that this key
        // is in the map.
        val interceptor = urlOpenConnectionInterceptors.getValue("$name$descriptor")
        // E.g. with [url, proxy] on the stack, URL.openConnection(Proxy) becomes
        // BelmetorUrlConnection.openConnection(URL, Proxy); nothing is pushed or popped.
        super.visitMethodInsn(Opcodes.INVOKESTATIC, BelmetorUrlConnectionAsmClass.name, interceptor.name, interceptor.descriptor, false)
    }
}
