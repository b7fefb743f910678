/*
 * Checks the mapping-file upload tasks on an androidProject with a local stub server. It covers
 * which variants get upload and config-parse tasks, that nothing is sent before a mapping file
 * exists, how the last -printmapping path is chosen, and the error for a missing token.
 */
package ai.belmetor.plugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class MappingUploadTest {
    /**
     * Builds a one-line Groovy block; the semicolons let appToken and any other settings share the
     * line with uploadUrl.
     */
    private fun belmetor(host: String, settings: String) =
        "belmetor { crashReportingConfigurations { uploadUrl = '$host'; $settings } }\n"

    private val dexGuard = "apply plugin: 'dexguard'\n"

    @Test
    fun uploadsR8MappingOnceWrittenAndOnlyForMinifiedVariants() = UploadStub().use { stub ->
        val example = androidProject(
            dexGuard + "dexguard { configurations { debug { configuration 'rules.pro' } } }\n" +
                belmetor(stub.host, "appToken = 'app-token'"),
            "rules.pro" to "-printmapping debug.txt",
        )
        // debug: not minified by AGP, and GuardSquare support is off
        assertNull(example.project.tasks.findByName("uploadBelmetorDebugMappingFile"))
        assertNull(example.project.tasks.findByName("parseBelmetorReleaseObfuscationConfig"))

        example.run("uploadBelmetorReleaseMappingFile")
        // With no mapping file, the task ends without a request and without failing.
        assertEquals(0, stub.requests().size)
        // Written at the R8 mapping path that the upload reads; its folders do not exist yet,
        // hence mkdirs.
        File(example.project.projectDir, "build/outputs/mapping/release/mapping.txt").apply { parentFile.mkdirs() }.writeText("a.B -> c:")
        example.run("uploadBelmetorReleaseMappingFile")

        val request = stub.requests().single()
        assertEquals("/api/web/public/mapping_files", request["path"])
        // The version is versionName '1.0' followed by versionCode 3 in parentheses, both from
        // androidProject's defaultConfig.
        assertEquals(listOf("app-token", "1.0 (3)"), listOf(request["application_token"], request["app_version"]))
        assertEquals("a.B -> c:", request["mapping_file/mapping.txt"])
    }

    @Test
    fun guardSquareConfigTaskFindsTheLastPrintMappingForTheUpload() = UploadStub().use { stub ->
        val example = androidProject(
            dexGuard + "dexguard { configurations {\n" +
                "release { configuration 'rules.pro'; configuration 'more.pro' }\n debug { configuration 'none.pro' }\n} }\n" +
                belmetor(stub.host, "appToken = 'app-token'; experimentalGuardSquareSupportEnabled = true"),
            "rules.pro" to "-printmapping first.txt\n",
            "more.pro" to "-keep class A # -printmapping commented.txt\n-printmapping\n  'out/map.txt'\n",
            "none.pro" to "-printmapping -keep class B\n",
            "out/map.txt" to "obfuscated",
        )
        // run does not execute dependencies, so the parse task is named first and its result is
        // there when the upload runs.
        example.run("parseBelmetorReleaseObfuscationConfig", "uploadBelmetorReleaseMappingFile")
        // more.pro wins as the later file. Its -printmapping after # is ignored, and its quoted
        // path on the following line gives out/map.txt, stored under the file name map.txt.
        assertEquals("obfuscated", stub.requests().single()["mapping_file/map.txt"])

        // debug's -printmapping names no file: nothing to upload
        assertNotNull(example.project.tasks.findByName("uploadBelmetorDebugMappingFile"))
        example.run("parseBelmetorDebugObfuscationConfig", "uploadBelmetorDebugMappingFile")
        assertEquals(1, stub.requests().size)
    }

    @Test
    fun missingAppTokenFailsTheUpload() {
        val example = androidProject(belmetor("localhost", ""), "build/outputs/mapping/release/mapping.txt" to "m")
        val error = runCatching { example.run("uploadBelmetorReleaseMappingFile") }.exceptionOrNull()
        assertEquals("Please add your application token to the plugin configuration.", error?.message)
    }
}
