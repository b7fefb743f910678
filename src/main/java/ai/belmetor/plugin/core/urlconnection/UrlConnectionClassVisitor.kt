/*
 * Wraps every method of a visited class in a UrlConnectionMethodVisitor, unless the class is
 * blacklisted or, with Firebase exclusion on, matches a Firebase ignore entry. The visit callback
 * stores the class's internal name first. visitMethod then uses that name both to filter and to
 * give context to the method visitor. This depends on ASM calling visit before any visitMethod for
 * the same class.
 */
package ai.belmetor.plugin.core.urlconnection

import ai.belmetor.plugin.asmTransformation.Constants
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

class UrlConnectionClassVisitor(
    private val asmVersion: Int,
    val nextVisitor: ClassVisitor,
    private val blacklistedClassNames: Array<String>,
    private val excludeFirebase: Boolean,
    private val logger: BelmetorPluginLogger?,
) : ClassVisitor(asmVersion, nextVisitor) {
    /**
     * Stays null until visit runs for the current class; it is overwritten on each new visit, so
     * one instance handles one class at a time.
     */
    private var className: String? = null

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<String?>?,
    ) {
        super.visit(version, access, name, signature, superName, interfaces)
        // Stored after forwarding, so the downstream visitor sees the header unchanged; only this
        // instance's filtering relies on the saved name.
        className = name
    }

    private fun isFirebasePackage(className: String?): Boolean {
        // Returns true only when exclusion is switched on, the class name is known, and at least
        // one entry of Constants.firebaseIgnores matches it; every other case is false.
        return if (excludeFirebase && className != null) {
            Constants.firebaseIgnores.any { it.matches(className) }
        } else {
            false
        }
    }

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<String?>?,
    ): MethodVisitor {
        // The method is always forwarded to the next visitor first; the choice below only decides
        // whether that visitor gets wrapped.
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
        // blacklisted classes and (optionally) Firebase packages are left uninstrumented
        return if (blacklistedClassNames.contains(className) || isFirebasePackage(className)) {
            mv
        } else {
            // The method name travels with the class name, so the wrapper knows which class and
            // method it is rewriting and can report through the optional logger.
            UrlConnectionMethodVisitor(asmVersion, mv, className, name, logger)
        }
    }
}
