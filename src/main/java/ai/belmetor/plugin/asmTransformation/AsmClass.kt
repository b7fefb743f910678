package ai.belmetor.plugin.asmTransformation

/** A class known to the bytecode rewrites, by its JVM internal [name]. */
abstract class AsmClass {
    abstract val name: String
    open val methods: Array<AsmMethod> = emptyArray()
    val classDescriptor: String get() = "L$name;"
}

data class AsmMethod(val name: String, val descriptor: String)
