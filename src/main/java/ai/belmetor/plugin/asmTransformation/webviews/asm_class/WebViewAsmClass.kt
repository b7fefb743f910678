/*
 * Holds the descriptors of the URL and data loading methods of android.webkit.WebView.
 */
package ai.belmetor.plugin.asmTransformation.webviews.asm_class

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod

object WebViewAsmClass : AsmClass() {
    override val name = "android/webkit/WebView"

    /**
     * The JVM descriptor of String, reused in each signature below.
     */
    private const val STRING = "Ljava/lang/String;"

    /**
     * Yields "(Ljava/lang/String;Ljava/util/Map;)V", which is loadUrl with extra headers.
     */
    val loadUrlAsmMethod = AsmMethod("loadUrl", "(${STRING}Ljava/util/Map;)V")
    val loadURLOverloadAsmMethod = AsmMethod("loadUrl", "($STRING)V")
    /**
     * [B is a byte array, the POST body.
     */
    val postUrlAsmMethod = AsmMethod("postUrl", "($STRING[B)V")
    val loadDataAsmMethod = AsmMethod("loadData", "($STRING$STRING$STRING)V")
    val loadDataWithBaseURLAsmMethod = AsmMethod("loadDataWithBaseURL", "($STRING$STRING$STRING$STRING$STRING)V")

    override val methods = arrayOf(
        loadUrlAsmMethod,
        loadURLOverloadAsmMethod,
        postUrlAsmMethod,
        loadDataAsmMethod,
        loadDataWithBaseURLAsmMethod,
    )
}
