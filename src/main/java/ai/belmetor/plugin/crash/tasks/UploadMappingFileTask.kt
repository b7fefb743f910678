/*
 * Posts the variant's mapping file with its token and version as a multipart form, or skips the
 * upload when there is no file.
 */
package ai.belmetor.plugin.crash.tasks

import ai.belmetor.plugin.crash.utilities.UploadUrlResolver
import ai.belmetor.plugin.networking.FileUploader
import ai.belmetor.plugin.utilities.log
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.TaskAction

abstract class UploadMappingFileTask : BelmetorUploadTask() {
    /** Empty when the obfuscator prints no mapping. */
    @get:InputFiles
    abstract val mappingFile: ConfigurableFileCollection

    @TaskAction
    fun uploadMappingFile() {
        // Checked first, so a missing token fails the build even when there is no mapping to send.
        val token = requireToken()
        // Only the first file of the collection is sent.
        val file = mappingFile.files.firstOrNull()
        // A printed path whose file is gone is skipped, not failed.
        if (file == null || !file.exists()) {
            val reason = if (file == null) "No mapping file is printed" else "Mapping file $file not found"
            logger.warn("[BelmetorPlugin-CR]: $reason .. skipping mapping upload")
            return
        }
        val url = UploadUrlResolver.resolve(uploadUrl, "https://%s/api/web/public/mapping_files")
        log("[BelmetorPlugin-CR]: Uploading $file to $url")
        val uploader = FileUploader(url, Charsets.UTF_8)
        uploader.addFormField("application_token", token)
        uploader.addFormField("app_version", fullVersion())
        uploader.addFilePart("mapping_file", file)
        val responseCode = uploader.upload()
        // Codes 200 to 299 pass; e.g. 404 fails the build.
        if (responseCode > 299) {
            throw GradleException("Failed to upload mapping file $file, response code: $responseCode")
        }
        log("[BelmetorPlugin-CR]: Successfully uploaded mapping file")
    }
}
