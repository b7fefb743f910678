package ai.belmetor.plugin.asmTransformation.util

import ai.belmetor.plugin.asmTransformation.AsmMethod
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.VarInsnNode
import kotlin.reflect.KClass

/** True when [node] loads or stores the same local variable with the same opcode. */
fun VarInsnNode.matches(node: AbstractInsnNode?): Boolean =
    node is VarInsnNode && node.opcode == opcode && node.`var` == `var`

fun getDescriptor(kClass: KClass<*>): String = Type.getDescriptor(kClass.java)

/** Name and descriptor together, as a method call is identified. */
fun AsmMethod.getKey(): String = name + descriptor
