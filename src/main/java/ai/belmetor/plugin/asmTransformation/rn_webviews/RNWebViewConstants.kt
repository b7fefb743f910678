/*
 * Maps the getKey value of each of five WebViewAsmClass methods to its counterpart AsmMethod in
 * BelmetorRNWebViewKtxAsmClass, so a lookup by a WebView method's key yields the matching Belmetor
 * React Native method.
 */
package ai.belmetor.plugin.asmTransformation.rn_webviews

import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.rn_webviews.asm_class.BelmetorRNWebViewKtxAsmClass
import ai.belmetor.plugin.asmTransformation.util.getKey
import ai.belmetor.plugin.asmTransformation.webviews.asm_class.WebViewAsmClass

/**
 * Both loadUrl entries need getKey to produce different keys for the two overloads, because mapOf
 * keeps only the last value for a repeated key and a clash would silently drop one mapping.
 */
private val RNWebViewAsmMethodMap: Map<String, AsmMethod> = mapOf(
    WebViewAsmClass.loadUrlAsmMethod.getKey() to BelmetorRNWebViewKtxAsmClass.belmetorRNLoadUrlAsmMethod,
    WebViewAsmClass.loadURLOverloadAsmMethod.getKey() to BelmetorRNWebViewKtxAsmClass.belmetorRNLoadURLOverloadAsmMethod,
    WebViewAsmClass.postUrlAsmMethod.getKey() to BelmetorRNWebViewKtxAsmClass.belmetorRNPostUrlAsmMethod,
    WebViewAsmClass.loadDataAsmMethod.getKey() to BelmetorRNWebViewKtxAsmClass.belmetorRNLoadDataAsmMethod,
    WebViewAsmClass.loadDataWithBaseURLAsmMethod.getKey() to BelmetorRNWebViewKtxAsmClass.belmetorRNLoadDataWithBaseURLAsmMethod
)

fun getRNWebViewAsmMethodMap(): Map<String, AsmMethod> = RNWebViewAsmMethodMap
