/*
 * Adds a wrap after each matched URL.openConnection call and leaves the call itself in place.
 * Whether a class is passed over is decided in visit and read by every later visitMethod of that
 * class.
 */
package ai.belmetor.plugin.asmTransformation.url

import ai.belmetor.plugin.asmTransformation.Constants
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/** Passes the connection each URL.openConnection call returns through LegacyApmUrlConnection.wrap. */
class LegacyApmUrlOpenConnectionVisitor(
    private val asmVersion: Int,
    next: ClassVisitor,
    private val excludeFirebase: Boolean,
) : ClassVisitor(asmVersion, next) {
    private var skip = false

    override fun visit(version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<String?>?) {
        super.visit(version, access, name, signature, superName, interfaces)
        // With excludeFirebase on, e.g. "com/google/firebase/perf/Net" matches the first pattern,
        // so its methods pass through unchanged.
        skip = excludeFirebase && name != null && Constants.firebaseIgnores.any { it.matches(name) }
    }

    override fun visitMethod(access: Int, name: String?, descriptor: String?, signature: String?, exceptions: Array<String?>?): MethodVisitor {
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
        if (skip) return mv
        return object : MethodVisitor(asmVersion, mv) {
            override fun visitMethodInsn(opcode: Int, owner: String?, name: String?, descriptor: String?, isInterface: Boolean) {
                // The call is emitted first so that wrap takes the URLConnection it returns and
                // leaves one in its place; the stack keeps its shape.
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                if (isUrlOpenConnection(opcode, owner, name, descriptor)) {
                    val wrap = LegacyApmUrlConnectionAsmClass.wrap
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, LegacyApmUrlConnectionAsmClass.name, wrap.name, wrap.descriptor, false)
                }
            }
        }
    }
}
