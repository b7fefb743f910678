/*
 * Checks the per-ABI native symbol upload tasks against libraries under libs/<abi>/ and a local
 * stub server. It covers one zip per ABI filtered by includeLibraries, no repeat upload of
 * unchanged files, retries and failure reporting, which variants get a task, where the app token
 * comes from, and the default upload host.
 */
package ai.belmetor.plugin

import ai.belmetor.plugin.crash.tasks.UploadNdkSymbolFilesTask
import ai.belmetor.plugin.crash.utilities.UploadUrlResolver
import org.gradle.api.GradleException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

class NdkSymbolUploadTest {
    /**
     * Two ABIs with three libraries; ndk goes inside ndkSymbolConfigurations and extra at the
     * belmetor level.
     */
    private fun ndkProject(host: String, ndk: String, extra: String = "") = androidProject(
        """
        belmetor {
            crashReportingConfigurations {
                appToken = 'app-token'
                uploadUrl = '$host'
                ndkSymbolConfigurations { nativeLibsDir = 'libs'; $ndk }
            }
            $extra
        }
        """,
        "libs/arm64-v8a/libfoo.so" to "arm-foo",
        "libs/x86_64/libfoo.so" to "x86-foo",
        "libs/x86_64/libbar.so" to "x86-bar",
    )

    /**
     * The stub stored the zip as ISO-8859-1 text, so encoding it back with the same charset
     * restores each byte. The sequence ends when nextEntry returns null.
     */
    private fun zipEntries(zip: String): List<String> = ZipInputStream(ByteArrayInputStream(zip.toByteArray(Charsets.ISO_8859_1)))
        .use { generateSequence { it.nextEntry?.name }.toList() }

    @Test
    fun uploadsOneFilteredZipPerAbiAndSkipsUnchangedSymbols() = UploadStub().use { stub ->
        val example = ndkProject(stub.host, "apiKey = 'key'; includeLibraries = ['libfoo']")
        example.run("uploadBelmetorReleaseNdkSymbolFiles")
        // The second run sends nothing, so only two requests remain, one per ABI.
        example.run("uploadBelmetorReleaseNdkSymbolFiles")

        // Sorted by arch so the checks do not depend on the order in which ABIs were uploaded.
        val requests = stub.requests().sortedBy { it["arch"] }
        assertEquals(listOf("arm64-v8a", "x86_64"), requests.map { it["arch"] })
        val x86 = requests[1]
        assertEquals("/api/web/public/so_files", x86["path"])
        assertEquals(listOf("app-token", "key", "1.0 (3)"), listOf(x86["application_token"], x86["api_key"], x86["app_version"]))
        // libbar.so is left out by includeLibraries = ['libfoo'], and the zip name carries the
        // ABI.
        assertEquals(listOf("libfoo.so"), zipEntries(x86.getValue("so_file/belmetor-ndk-x86_64.zip")))
    }

    @Test
    fun retriesFailedUploadsThenFailsNamingTheAbi() = UploadStub(failFirst = 3).use { stub ->
        val example = ndkProject(stub.host, "apiKey = 'key'; maxRetries = 1")
        val error = runCatching { example.run("uploadBelmetorReleaseNdkSymbolFiles") }.exceptionOrNull()
        // The first ABI fails twice; the second fails once, then its retry succeeds.
        assertTrue(error is GradleException && error.message!!.contains(Regex("""1 ABI\(s\) \[(arm64-v8a|x86_64)]""")))
        // maxRetries = 1 allows two attempts per ABI: 2 failed requests for one ABI, then 1 failed
        // and 1 successful request for the other, gives 4.
        assertEquals(4, stub.requests().size)
    }

    @Test
    fun variantWhitelistTokenFallbackAndApiKeyGate() {
        val whitelisted = ndkProject("localhost", "apiKey = 'key'", "variantsConfigurations { release { } }")
        assertNull(whitelisted.project.tasks.findByName("uploadBelmetorDebugNdkSymbolFiles"))
        val release = whitelisted.project.tasks.getByName("uploadBelmetorReleaseNdkSymbolFiles")
        // The ndk block sets no token, so the task takes appToken from
        // crashReportingConfigurations.
        assertEquals("app-token", (release as UploadNdkSymbolFilesTask).applicationToken.get())
        assertTrue(release.taskDependencies.getDependencies(release).any { it.name == "mergeReleaseNativeLibs" })
        val assemble = whitelisted.project.tasks.getByName("assembleRelease")
        assertTrue(assemble.finalizedBy.getDependencies(assemble).contains(release))

        val noKey = ndkProject("localhost", "")
        // Without apiKey, no NDK upload task is registered.
        assertNull(noKey.project.tasks.findByName("uploadBelmetorReleaseNdkSymbolFiles"))
        val defaultHost = noKey.project.objects.property(String::class.java)
        // An unset property makes the resolver put api.belmetor.ai in place of %s.
        assertEquals("https://api.belmetor.ai/x", UploadUrlResolver.resolve(defaultHost, "https://%s/x"))
    }

    @Test
    fun missingAppTokenFailsWithThePluginsMessage() {
        val example = androidProject(
            "belmetor.crashReportingConfigurations { ndkSymbolConfigurations { apiKey = 'key'; nativeLibsDir = 'libs' } }",
            "libs/x86_64/libfoo.so" to "x",
        )
        val error = runCatching { example.run("uploadBelmetorReleaseNdkSymbolFiles") }.exceptionOrNull()
        assertEquals("Please add your application token to the plugin configuration.", error?.message)
    }
}
