package ai.belmetor.plugin.crash.tasks

import ai.belmetor.plugin.crash.utilities.UploadUrlResolver
import ai.belmetor.plugin.networking.FileUploader
import ai.belmetor.plugin.utilities.log
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

abstract class UploadMappingFileTask : DefaultTask() {
    /** Empty when the obfuscator prints no mapping. */
    @get:InputFiles
    abstract val mappingFile: ConfigurableFileCollection

    @get:Input
    @get:Optional
    abstract val applicationToken: Property<String>

    @get:Input
    abstract val versionName: Property<String>

    @get:Input
    abstract val versionCode: Property<Int>

    @get:Input
    @get:Optional
    abstract val uploadUrl: Property<String>

    init {
        outputs.upToDateWhen { false }
    }

    @TaskAction
    fun uploadMappingFile() {
        val token = applicationToken.orNull?.trim()?.takeIf { it.isNotBlank() }
            ?: throw GradleException("Please add your application token to the plugin configuration.")
        val file = mappingFile.files.firstOrNull()
        if (file == null || !file.exists()) {
            val reason = if (file == null) "No mapping file is printed" else "Mapping file $file not found"
            logger.warn("[BelmetorPlugin-CR]: $reason .. skipping mapping upload")
            return
        }
        val url = UploadUrlResolver.resolve(uploadUrl, "https://%s/api/web/public/mapping_files")
        log("[BelmetorPlugin-CR]: Uploading $file to $url")
        val uploader = FileUploader(url, Charsets.UTF_8)
        uploader.addFormField("application_token", token)
        uploader.addFormField("app_version", "${versionName.get()} (${versionCode.get()})")
        uploader.addFilePart("mapping_file", file)
        val responseCode = uploader.upload()
        if (responseCode > 299) {
            throw GradleException("Failed to upload mapping file $file, response code: $responseCode")
        }
        log("[BelmetorPlugin-CR]: Successfully uploaded mapping file")
    }
}
