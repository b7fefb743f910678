/*
 * Names the React Native community RNCWebView class by its internal slash-separated name, and
 * declares no methods.
 */
package ai.belmetor.plugin.asmTransformation.rn_webviews.asm_class

import ai.belmetor.plugin.asmTransformation.AsmClass

object RNWebViewAsmClass : AsmClass() {
    override val name = "com/reactnativecommunity/webview/RNCWebView"
}
