/*
 * Checks the class rewrites end to end. Each test builds a one-method class that calls the given
 * methods on nulls and runs it through a project's release instrumentation with a belmetor block.
 * It then verifies the result with ASM and compares the rewritten calls in order. The cases cover
 * the interceptor with and without the Firebase exclusion, the blacklist, the legacy wrap, both
 * flags off, and the React Native WebView helpers.
 */
package ai.belmetor.plugin

import ai.belmetor.plugin.example.ExampleHost
import org.junit.Assert.assertEquals
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.Opcodes.ACONST_NULL
import org.objectweb.asm.Opcodes.INVOKEVIRTUAL
import org.objectweb.asm.Opcodes.POP
import org.objectweb.asm.Opcodes.RETURN
import org.objectweb.asm.Opcodes.V11
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.util.CheckClassAdapter
import org.junit.Test
import java.io.PrintWriter
import java.io.StringWriter

class InstrumentationTest {
    private val url = "java/net/URL"
    /**
     * Calls are written as owner.name followed by the descriptor, the same form that callsAfter
     * returns.
     */
    private val openConnection = "$url.openConnection()Ljava/net/URLConnection;"
    private val openConnectionProxy = "$url.openConnection(Ljava/net/Proxy;)Ljava/net/URLConnection;"
    private val sdk = "ai/belmetor/library/apm/network/urlconnection/"
    private val intercepted = "${sdk}BelmetorUrlConnection.openConnection(Ljava/net/URL;)Ljava/net/URLConnection;"
    private val interceptedProxy = "${sdk}BelmetorUrlConnection.openConnection(Ljava/net/URL;Ljava/net/Proxy;)Ljava/net/URLConnection;"
    private val wrap = "${sdk}LegacyApmUrlConnection.wrap(Ljava/net/URLConnection;)Ljava/net/URLConnection;"

    private fun apm(settings: String) = androidProject("belmetor { apmConfigurations { $settings } }")

    /** A class whose one method makes each "owner.name(descriptor)" virtual call on nulls. */
    private fun classCalling(name: String, vararg calls: String): ByteArray {
        // COMPUTE_MAXS fills in the stack and local sizes that are left as zero below.
        val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
        writer.visit(V11, ACC_PUBLIC, name, null, "java/lang/Object", null)
        val mv = writer.visitMethod(ACC_PUBLIC, "run", "()V", null, null)
        for (call in calls) {
            val owner = call.substringBefore('.')
            val descriptor = "(" + call.substringAfter('(')
            // Pushes one null for the receiver and one per argument, e.g. two for
            // openConnection(Proxy).
            repeat(Type.getArgumentTypes(descriptor).size + 1) { mv.visitInsn(ACONST_NULL) }
            mv.visitMethodInsn(INVOKEVIRTUAL, owner, call.substringAfter('.').substringBefore('('), descriptor, false)
            // Popping the result keeps the stack empty before RETURN.
            if (Type.getReturnType(descriptor) != Type.VOID_TYPE) mv.visitInsn(POP)
        }
        mv.visitInsn(RETURN)
        mv.visitMaxs(0, 0)
        writer.visitEnd()
        return writer.toByteArray()
    }

    /** The calls of the rewritten class, after ASM's verifier has passed it. */
    private fun ExampleHost.callsAfter(name: String, vararg calls: String): List<String> {
        val output = instrument("release", classCalling(name, *calls))
        val errors = StringWriter()
        // Verification errors land in the writer, so an empty string means the rewritten class is
        // valid.
        CheckClassAdapter.verify(ClassReader(output), false, PrintWriter(errors))
        assertEquals("", errors.toString())
        val node = ClassNode().also { ClassReader(output).accept(it, 0) }
        // Only method calls are kept, in instruction order.
        return node.methods.single { it.name == "run" }.instructions.filterIsInstance<MethodInsnNode>()
            .map { "${it.owner}.${it.name}${it.desc}" }
    }

    @Test
    fun urlConnectionCallsBecomeInterceptorCallsOutsideTheBlacklist() {
        val example = apm("urlConnectionExcludeFirebase = false")
        val interceptedCalls = listOf(intercepted, interceptedProxy)
        assertEquals(interceptedCalls, example.callsAfter("app/Net", openConnection, openConnectionProxy))
        // With the exclusion off, a Firebase class is intercepted like any other.
        assertEquals(interceptedCalls, example.callsAfter("com/google/firebase/perf/Net", openConnection, openConnectionProxy))
        val own = listOf(openConnection, openConnectionProxy)
        // The interceptor class itself is blacklisted and keeps its own calls.
        assertEquals(own, example.callsAfter("${sdk}BelmetorUrlConnection", *own.toTypedArray()))
    }

    @Test
    fun legacyWrapFollowsEachCallAndFirebaseIsExcluded() {
        val example = apm("urlConnectionLegacyInterceptorEnabled = true; urlConnectionExcludeFirebase = true")
        // Each call gets the interceptor and then the wrap, in that order.
        assertEquals(
            listOf(intercepted, wrap, interceptedProxy, wrap),
            example.callsAfter("app/Net", openConnection, openConnectionProxy),
        )
        // With the exclusion on, neither rewrite touches the Firebase class.
        assertEquals(listOf(openConnection), example.callsAfter("com/google/firebase/perf/Net", openConnection))
    }

    @Test
    fun bothUrlConnectionFlagsOffLeaveCallsAsTheyWere() {
        val example = apm("urlConnectionInterceptorEnabled = false; urlConnectionLegacyInterceptorEnabled = false")
        assertEquals(listOf(openConnection), example.callsAfter("app/Net", openConnection))
    }

    @Test
    fun reactNativeWebViewCallsBecomeHelperCalls() {
        val s = "Ljava/lang/String;"
        // The five mapped WebView methods, in the same order as their helpers listed below.
        val methods = listOf("loadUrl($s${"Ljava/util/Map;"})V", "loadUrl($s)V", "postUrl($s[B)V", "loadData($s$s$s)V", "loadDataWithBaseURL($s$s$s$s$s)V")
        val setClient = "setWebViewClient(Landroid/webkit/WebViewClient;)V"
        val rn = "com/reactnativecommunity/webview/RNCWebView"
        val helpers = "ai/belmetor/library/webview/dispatch/util/BelmetorRNWebViewKtxKt"
        val calls = androidProject("").callsAfter(
            "app/Rn",
            *(methods + setClient).map { "$rn.$it" }.toTypedArray(),
            "android/webkit/WebView.loadUrl($s)V",
        )
        // Both loadUrl overloads map to the same helper name and are told apart by descriptor.
        val helperNames = listOf("belmetorRNLoadUrl", "belmetorRNLoadUrl", "belmetorRNPostUrl", "belmetorRNLoadData", "belmetorRNLoadDataWithBaseURL")
        // Helpers take the WebView first and then the original arguments. wrapRNWebView comes just
        // before the kept setWebViewClient call, and the call on plain WebView is left alone.
        assertEquals(
            methods.zip(helperNames) { m, h -> "$helpers.$h(Landroid/webkit/WebView;" + m.substringAfter('(') } +
                listOf("$helpers.wrapRNWebView(Landroid/webkit/WebViewClient;)Landroid/webkit/WebViewClient;", "$rn.$setClient", "android/webkit/WebView.loadUrl($s)V"),
            calls,
        )
    }
}
