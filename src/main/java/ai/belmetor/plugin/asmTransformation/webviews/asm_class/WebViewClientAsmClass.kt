/*
 * Names android.webkit.WebViewClient, whose descriptor the React Native setWebViewClient match
 * uses.
 */
package ai.belmetor.plugin.asmTransformation.webviews.asm_class

import ai.belmetor.plugin.asmTransformation.AsmClass

object WebViewClientAsmClass : AsmClass() {
    override val name = "android/webkit/WebViewClient"
}
