/*
 * Names the JVM classes and method descriptors that the URLConnection rewrites match and emit, and
 * decides whether a call instruction is one of URL's openConnection forms.
 */
package ai.belmetor.plugin.asmTransformation.url

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.util.getKey
import org.objectweb.asm.Opcodes

object UrlAsmClass : AsmClass() {
    override val name = "java/net/URL"
    val openConnection = AsmMethod("openConnection", "()Ljava/net/URLConnection;")
    val openConnectionWithProxy = AsmMethod("openConnection", "(Ljava/net/Proxy;)Ljava/net/URLConnection;")
    override val methods = arrayOf(openConnection, openConnectionWithProxy)
}

/** The SDK's interceptor: static twins of URL's openConnection that take the URL first. */
object BelmetorUrlConnectionAsmClass : AsmClass() {
    /**
     * Each descriptor is URL's own with java/net/URL prepended, so the receiver already on the
     * stack becomes the first argument.
     */
    override val name = "ai/belmetor/library/apm/network/urlconnection/BelmetorUrlConnection"
    val openConnection = AsmMethod("openConnection", "(Ljava/net/URL;)Ljava/net/URLConnection;")
    val openConnectionWithProxy = AsmMethod("openConnection", "(Ljava/net/URL;Ljava/net/Proxy;)Ljava/net/URLConnection;")
    override val methods = arrayOf(openConnection, openConnectionWithProxy)
}

object LegacyApmUrlConnectionAsmClass : AsmClass() {
    override val name = "ai/belmetor/library/apm/network/urlconnection/LegacyApmUrlConnection"
    /**
     * Takes and returns a URLConnection, so it can follow an openConnection call on the stack.
     */
    val wrap = AsmMethod("wrap", "(Ljava/net/URLConnection;)Ljava/net/URLConnection;")
    override val methods = arrayOf(wrap)
}

/** Keyed by getKey of each URL.openConnection form: the interceptor method that replaces it. */
val urlOpenConnectionInterceptors = mapOf(
    UrlAsmClass.openConnection.getKey() to BelmetorUrlConnectionAsmClass.openConnection,
    UrlAsmClass.openConnectionWithProxy.getKey() to BelmetorUrlConnectionAsmClass.openConnectionWithProxy,
)

/**
 * Only a virtual call whose owner is exactly java/net/URL counts, e.g.
 * openConnection(Ljava/net/Proxy;)Ljava/net/URLConnection; on java/net/URL; the same call through
 * any other owner is not matched.
 */
fun isUrlOpenConnection(opcode: Int, owner: String?, name: String?, descriptor: String?): Boolean =
    opcode == Opcodes.INVOKEVIRTUAL && owner == UrlAsmClass.name && "$name$descriptor" in urlOpenConnectionInterceptors
