package ai.belmetor.plugin

import ai.belmetor.plugin.example.ExampleHost
import java.io.File
import java.nio.file.Files

/** An Android app project in a temp dir: AGP's preamble, then [script], opened by the example host. */
fun androidProject(script: String, vararg files: Pair<String, String>): ExampleHost {
    val dir = Files.createTempDirectory("belmetor").toFile()
    files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(text) }
    File(dir, "build.gradle").writeText(
        """
        apply plugin: 'com.android.application'
        apply plugin: 'ai.belmetor.plugin'
        android {
            namespace 'ai.belmetor.test'
            compileSdk 34
            defaultConfig { versionName '1.0'; versionCode 3 }
            buildTypes { release { minifyEnabled true } }
        }
        """.trimIndent() + "\n" + script,
    )
    return ExampleHost(dir)
}

/** The upload stand-in of stubs/, run as its README line says, failing the first [failFirst] requests. */
class UploadStub(failFirst: Int = 0) : AutoCloseable {
    val store: File = Files.createTempDirectory("store").toFile()
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/UploadStub.java", "0", store.path, "$failFirst",
    ).redirectErrorStream(true).start()
    val host = process.inputStream.bufferedReader().readLine().substringAfter("listening on ")

    /** Each stored request: its files by relative path, with their text. */
    fun requests(): List<Map<String, String>> = (1..(store.list()?.size ?: 0)).map { n ->
        File(store, "$n").walk().filter { it.isFile }.associate { it.relativeTo(File(store, "$n")).path to it.readText(Charsets.ISO_8859_1) }
    }

    override fun close() {
        process.destroy()
    }
}
