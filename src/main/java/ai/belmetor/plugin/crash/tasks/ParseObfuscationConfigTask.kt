package ai.belmetor.plugin.crash.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Finds where ProGuard / DexGuard print the mapping: the last `-printmapping <file>` of the
 * variant's configuration files, resolved against the project dir. Records that path, or nothing.
 */
abstract class ParseObfuscationConfigTask : DefaultTask() {
    @get:InputFiles
    abstract val configFiles: ConfigurableFileCollection

    @get:OutputFile
    abstract val mappingPathFile: RegularFileProperty

    @TaskAction
    fun parse() {
        var printMapping: String? = null
        for (file in configFiles.files.filter { it.isFile }) {
            val text = file.readLines().joinToString("\n") { it.substringBefore('#') }
            val tokens = TOKEN.findAll(text).map { it.value.trim('\'', '"') }.toList()
            tokens.forEachIndexed { i, token ->
                val next = tokens.getOrNull(i + 1)
                // With no file name ProGuard prints to the console, which gives nothing to upload.
                if (token == "-printmapping" && next != null && !next.startsWith("-")) printMapping = next
            }
        }
        val recorded = printMapping?.let { project.file(it).absolutePath }
        if (recorded == null) logger.warn("[BelmetorPlugin-CR]: No -printmapping found in ${configFiles.files}")
        mappingPathFile.get().asFile.apply { parentFile.mkdirs() }.writeText(recorded ?: "")
    }

    private companion object {
        val TOKEN = Regex("""'[^']*'|"[^"]*"|\S+""")
    }
}
