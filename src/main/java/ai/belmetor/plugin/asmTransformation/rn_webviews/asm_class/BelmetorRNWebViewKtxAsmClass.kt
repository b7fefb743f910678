/*
 * Describes the BelmetorRNWebViewKtxKt class and six of its methods as AsmMethod name and
 * descriptor pairs. Each descriptor is built once, in JVM method descriptor form, from the
 * WebViewAsmClass and WebViewClientAsmClass class descriptors plus getDescriptor results. The
 * methods array exposes all six, and RNWebViewConstants reaches the five loading methods through
 * its key map.
 */
package ai.belmetor.plugin.asmTransformation.rn_webviews.asm_class

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.util.getDescriptor
import ai.belmetor.plugin.asmTransformation.webviews.asm_class.WebViewAsmClass
import ai.belmetor.plugin.asmTransformation.webviews.asm_class.WebViewClientAsmClass

object BelmetorRNWebViewKtxAsmClass : AsmClass() {
    /**
     * This is the internal JVM name, with slashes rather than dots, which is the form bytecode
     * uses for class references.
     */
    override val name = "ai/belmetor/library/webview/dispatch/util/BelmetorRNWebViewKtxKt"

    private const val wrapRNWebViewMethodName = "wrapRNWebView"
    private const val belmetorRNLoadUrlMethodName = "belmetorRNLoadUrl"
    private const val belmetorRNPostUrlMethodName = "belmetorRNPostUrl"
    private const val belmetorRNLoadDataMethodName = "belmetorRNLoadData"
    private const val belmetorRNLoadDataWithBaseURLMethodName = "belmetorRNLoadDataWithBaseURL"

    /**
     * The parameter list and the return type are both the WebViewClient descriptor, so the wrapper
     * takes a client and returns a client of the same declared type.
     */
    private val wrapRNWebViewMethodDescriptor = StringBuilder("(")
        .append(WebViewClientAsmClass.classDescriptor)
        .append(")")
        .append(WebViewClientAsmClass.classDescriptor)
        .toString()

    /**
     * Each load descriptor puts the WebView first, ahead of the remaining arguments, and ends with
     * )V for a void return. The parameter order must match the target method exactly.
     */
    private val belmetorRNLoadURLMethodDescriptor = StringBuilder("(")
        .append(WebViewAsmClass.classDescriptor) // webView
        .append(getDescriptor(String::class)) // Url
        .append(getDescriptor(Map::class)) // additionalHttpHeaders
        .append(")V")
        .toString()

    /**
     * This differs from the descriptor above only by lacking the headers Map, which gives the
     * second belmetorRNLoadUrl its own signature.
     */
    private val belmetorRNLoadURLOverloadMethodDescriptor = StringBuilder("(")
        .append(WebViewAsmClass.classDescriptor) // webView
        .append(getDescriptor(String::class)) // Url
        .append(")V")
        .toString()

    /**
     * [B is the JVM descriptor for byte[], and it is written literally rather than built through
     * getDescriptor.
     */
    private val belmetorRNPostUrlMethodDescriptor = StringBuilder("(")
        .append(WebViewAsmClass.classDescriptor) // webView
        .append(getDescriptor(String::class)) // Url
        .append("[B)V") // postData
        .toString()

    private val belmetorRNLoadDataMethodDescriptor = StringBuilder("(")
        .append(WebViewAsmClass.classDescriptor) // webView
        .append(getDescriptor(String::class)) // data
        .append(getDescriptor(String::class)) // mimeType
        .append(getDescriptor(String::class)) // encoding
        .append(")V")
        .toString()

    /**
     * Five String parameters follow the WebView, so the result is the WebView descriptor, then the
     * String descriptor five times, then a void return.
     */
    private val belmetorRNLoadDataWithBaseURLMethodDescriptor = StringBuilder("(")
        .append(WebViewAsmClass.classDescriptor) // webView
        .append(getDescriptor(String::class)) // baseUrl
        .append(getDescriptor(String::class)) // data
        .append(getDescriptor(String::class)) // mimeType
        .append(getDescriptor(String::class)) // encoding
        .append(getDescriptor(String::class)) // historyUrl
        .append(")V")
        .toString()

    /*
     * This `wrapRNWebView` method wraps a react native `WebViewClient` to add Belmetor tracking
     * and returns the wrapping `WebViewClient`
     **/
    internal val wrapRNWebView = AsmMethod(
        name = wrapRNWebViewMethodName,
        descriptor = wrapRNWebViewMethodDescriptor
    )

    /**
     * This method and the overload below share the name belmetorRNLoadUrl. Only their descriptors
     * tell them apart, so both must stay distinct.
     */
    internal val belmetorRNLoadUrlAsmMethod = AsmMethod(
        name = belmetorRNLoadUrlMethodName,
        descriptor = belmetorRNLoadURLMethodDescriptor
    )

    internal val belmetorRNLoadURLOverloadAsmMethod = AsmMethod(
        name = belmetorRNLoadUrlMethodName,
        descriptor = belmetorRNLoadURLOverloadMethodDescriptor
    )

    internal val belmetorRNPostUrlAsmMethod = AsmMethod(
        name = belmetorRNPostUrlMethodName,
        descriptor = belmetorRNPostUrlMethodDescriptor
    )

    internal val belmetorRNLoadDataAsmMethod = AsmMethod(
        name = belmetorRNLoadDataMethodName,
        descriptor = belmetorRNLoadDataMethodDescriptor
    )

    internal val belmetorRNLoadDataWithBaseURLAsmMethod = AsmMethod(
        name = belmetorRNLoadDataWithBaseURLMethodName,
        descriptor = belmetorRNLoadDataWithBaseURLMethodDescriptor
    )

    /**
     * Holds all six AsmMethod values declared above, including both belmetorRNLoadUrl overloads. A
     * newly declared method is not part of this array until it is added here.
     */
    override val methods = arrayOf<AsmMethod>(
        wrapRNWebView,
        belmetorRNLoadUrlAsmMethod,
        belmetorRNLoadURLOverloadAsmMethod,
        belmetorRNPostUrlAsmMethod,
        belmetorRNLoadDataAsmMethod,
        belmetorRNLoadDataWithBaseURLAsmMethod
    )
}
