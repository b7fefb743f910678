/*
 * Turns a stored VarInsnNode into a function-typed predicate that can be passed as a node filter,
 * handing each invocation to the receiver's matches extension.
 */
package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.util.matches

import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.VarInsnNode

internal class StartFragmentFieldLoadMatcher(
    private val receiver: VarInsnNode
) : (AbstractInsnNode?) -> Boolean {
    override operator fun invoke(node: AbstractInsnNode?): Boolean =
        receiver.matches(node)
}
