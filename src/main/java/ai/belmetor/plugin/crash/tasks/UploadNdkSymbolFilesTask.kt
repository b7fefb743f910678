package ai.belmetor.plugin.crash.tasks

import ai.belmetor.plugin.crash.utilities.UploadUrlResolver
import ai.belmetor.plugin.networking.FileUploader
import ai.belmetor.plugin.utilities.log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.GradleException
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

@Suppress("UnstableApiUsage")
abstract class UploadNdkSymbolFilesTask : BelmetorUploadTask() {

    @get:Internal
    abstract val cxxIntermediatesDir: Property<File>

    @get:Internal
    abstract val customNativeLibsDir: Property<File>

    @get:Input
    abstract val variantName: Property<String>

    @get:Input
    @get:Optional
    abstract val apiKey: Property<String>

    @get:Input
    abstract val autoUploadEnabled: Property<Boolean>

    @get:Input
    @get:Optional
    abstract val includeLibraries: ListProperty<String>

    @get:Input
    abstract val maxRetries: Property<Int>

    @TaskAction
    fun uploadNdkSymbolFiles() {
        log("[BelmetorPlugin-NDK]: Starting NDK symbol files upload.")
        if (!autoUploadEnabled.get()) {
            logger.warn("[BelmetorPlugin-NDK]: Auto upload is disabled .. skipping NDK symbol upload")
            return
        }
        val token = requireToken()

        val key = apiKey.orNull?.trim()?.takeIf { it.isNotBlank() }
            ?: throw GradleException("Please add your API key to the ndkSymbol configuration.")

        val abiDirs = resolveAbiDirs()

        if (abiDirs.isEmpty()) {
            logger.warn("[BelmetorPlugin-NDK]: No ABI directories with .so files found .. skipping NDK symbol upload")
            return
        }

        val url = resolveUploadUrl()
        val hashCache = loadHashCache()
        val filter = resolveFilter()
        var cacheModified = false
        val failedAbis = mutableListOf<Pair<String, Exception>>()

        for (abiDir in abiDirs) {
            try {
                if (processAbiDir(abiDir, filter, hashCache, url, token, key)) {
                    cacheModified = true
                }
            } catch (e: Exception) {
                failedAbis.add(abiDir.name to e)
            }
        }

        if (cacheModified) {
            saveHashCache(hashCache)
        }

        if (failedAbis.isNotEmpty()) {
            val archNames = failedAbis.joinToString { it.first }
            throw GradleException(
                "Failed to upload NDK symbol files for ${failedAbis.size} ABI(s) [$archNames]: ${failedAbis.first().second.message}",
                failedAbis.first().second
            )
        }

        logger.warn("[BelmetorPlugin-NDK]: NDK symbol files upload completed successfully.")
    }

    /**
     * Processes a single ABI directory: filters, hashes, checks cache, zips, uploads.
     * Returns true if the hash cache was modified (a new upload succeeded).
     */
    private fun processAbiDir(
        abiDir: File,
        filter: List<String>?,
        hashCache: Properties,
        url: String,
        token: String,
        key: String
    ): Boolean {
        val allSoFiles = abiDir.listFiles { file -> file.name.endsWith(".so") } ?: return false

        log("[BelmetorPlugin-NDK]: ${abiDir.name} contains: ${allSoFiles.map { it.name }}")

        val soFiles = filterSoFiles(allSoFiles, filter)

        if (soFiles.isEmpty()) {
            if (filter != null) {
                logger.warn("[BelmetorPlugin-NDK]: No .so files matched includeLibraries filter for ${abiDir.name} (found ${allSoFiles.size} total)")
            }
            return false
        }

        val currentHash = computeHash(soFiles)
        val cacheKey = "${variantName.get()}:${fullVersion()}:${abiDir.name}"
        if (hashCache.getProperty(cacheKey) == currentHash) {
            log("[BelmetorPlugin-NDK]: Skipping ${abiDir.name} — symbols unchanged since last upload")
            return false
        }

        log("[BelmetorPlugin-NDK]: Found ${soFiles.size} .so file(s) for ${abiDir.name}")

        val zipFile = zipSoFiles(soFiles, abiDir)

        try {
            uploadWithRetry(zipFile, url, token, key, abiDir.name)
            hashCache.setProperty(cacheKey, currentHash)
            return true
        } finally {
            if (zipFile.delete()) {
                log("[BelmetorPlugin-NDK]: Cleaned up zip file for ${abiDir.name}")
            } else {
                logger.warn("[BelmetorPlugin-NDK]: Failed to delete zip file for ${abiDir.name}")
            }
        }
    }

    /**
     * Resolves the optional includeLibraries filter list.
     */
    private fun resolveFilter(): List<String>? {
        return includeLibraries.orNull
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.takeIf { it.isNotEmpty() }
            ?.also { log("[BelmetorPlugin-NDK]: Filtering .so files to: $it") }
    }

    /**
     * Filters .so files based on the optional include list.
     * Returns all files if no filter is specified.
     */
    private fun filterSoFiles(allSoFiles: Array<File>, filter: List<String>?): Array<File> {
        if (filter == null) return allSoFiles
        return allSoFiles.filter { soFile ->
            filter.any { lib -> soFile.name.contains(lib) }
        }.toTypedArray()
    }

    /**
     * Resolves ABI directories from either:
     * - A custom native libs directory (if [customNativeLibsDir] is set), or
     * - CXX build intermediates (unstripped symbols) otherwise.
     */
    private fun resolveAbiDirs(): List<File> {
        val customDir = customNativeLibsDir.orNull
        if (customDir != null) {
            return resolveCustomAbiDirs(customDir)
        }
        return resolveCxxAbiDirs()
    }

    /**
     * Resolves ABI directories from a custom native libs output directory.
     */
    private fun resolveCustomAbiDirs(customDir: File): List<File> {
        log("[BelmetorPlugin-NDK]: Using custom native libs directory: $customDir")
        if (!customDir.exists() || !customDir.isDirectory) {
            logger.warn("[BelmetorPlugin-NDK]: Custom native libs directory does not exist .. skipping NDK symbol upload")
            return emptyList()
        }
        // In custom dirs, ABI directories are direct children (e.g. arm64-v8a/, x86_64/)
        return customDir.listFiles { file -> file.isDirectory }?.toList() ?: emptyList()
    }

    /**
     * Resolves ABI directories from CXX build intermediates (unstripped .so files).
     */
    private fun resolveCxxAbiDirs(): List<File> {
        val cxxDir = cxxIntermediatesDir.orNull
        if (cxxDir == null || !cxxDir.exists()) {
            logger.warn("[BelmetorPlugin-NDK]: No native build intermediates (cxx) directory found .. skipping NDK symbol upload")
            return emptyList()
        }

        val objDirs = cxxDir.listFiles { file -> file.isDirectory }
            ?.flatMap { buildTypeDir ->
                buildTypeDir.listFiles { dir -> dir.isDirectory }
                    ?.mapNotNull { hashDir ->
                        File(hashDir, "obj").takeIf { it.exists() && it.isDirectory }
                    } ?: emptyList()
            } ?: emptyList()

        if (objDirs.isEmpty()) {
            logger.warn("[BelmetorPlugin-NDK]: No obj directories found in cxx intermediates .. skipping NDK symbol upload")
            return emptyList()
        }

        return deduplicateAbiDirs(objDirs)
    }

    /**
     * When multiple obj directories contain the same ABI,
     * keep only the most recently modified one based on the newest .so file timestamp.
     */
    private fun deduplicateAbiDirs(objDirs: List<File>): List<File> {
        val abiMap = LinkedHashMap<String, File>()
        for (objDir in objDirs) {
            val abiDirs = objDir.listFiles { file -> file.isDirectory } ?: continue
            for (abiDir in abiDirs) {
                val existing = abiMap[abiDir.name]
                if (existing == null || newestSoTimestamp(abiDir) > newestSoTimestamp(existing)) {
                    abiMap[abiDir.name] = abiDir
                }
            }
        }

        val abiPaths = abiMap.values.map { dir ->
            val hashDir = dir.parentFile
            val buildTypeDir = hashDir?.parentFile
            "${buildTypeDir?.name}/${hashDir?.name}/obj/${dir.name}"
        }
        log("[BelmetorPlugin-NDK]: Found unstripped .so files in: $abiPaths")
        return abiMap.values.toList()
    }

    /**
     * Returns the most recent lastModified timestamp among .so files in a directory.
     */
    private fun newestSoTimestamp(dir: File): Long {
        return dir.listFiles { file -> file.name.endsWith(".so") }
            ?.maxOfOrNull { it.lastModified() } ?: 0L
    }

    /**
     * Uploads the zip file with exponential backoff retry.
     *
     * Any failed upload attempt (exception or HTTP response code >= 300) is retried.
     */
    private fun uploadWithRetry(zipFile: File, url: String, token: String, key: String, arch: String) {
        val retries = maxRetries.get().coerceAtLeast(0)
        var lastException: Exception? = null

        for (attempt in 0..retries) {
            if (attempt > 0) {
                val delayMs = (2000L * (1L shl (attempt - 1).coerceAtMost(20))).coerceAtMost(60_000L)
                logger.warn("[BelmetorPlugin-NDK]: Retry $attempt/$retries for $arch in ${delayMs}ms")
                Thread.sleep(delayMs)
            }

            try {
                uploadZipFile(zipFile, url, token, key, arch)
                return
            } catch (e: Exception) {
                lastException = e
                if (attempt < retries) {
                    logger.warn("[BelmetorPlugin-NDK]: Upload failed for $arch: ${e.message}")
                }
            }
        }

        throw GradleException("Failed to upload NDK symbol files for $arch after ${retries + 1} attempt(s): ${lastException?.message}", lastException)
    }

    private fun uploadZipFile(zipFile: File, url: String, token: String, key: String, arch: String) {
        log(
            """
            [BelmetorPlugin-NDK]: Uploading NDK symbols
                File = $zipFile
                URL = $url
                Arch = $arch
                Version = ${fullVersion()}
        """.trimIndent()
        )

        val responseCode = try {
            val uploader = FileUploader(url, Charsets.UTF_8)

            uploader.addFormField("application_token", token)
            uploader.addFormField("api_key", key)
            uploader.addFormField("app_version", fullVersion())
            uploader.addFormField("arch", arch)

            uploader.addFilePart("so_file", zipFile)

            uploader.upload()
        } catch (e: Exception) {
            throw GradleException("Error uploading NDK symbol files for $arch: $e", e)
        }

        if (responseCode > 299) {
            throw GradleException("Failed to upload NDK symbol files for $arch, response code: $responseCode")
        }

        log("[BelmetorPlugin-NDK]: Successfully uploaded symbols for $arch")
    }

    private fun zipSoFiles(soFiles: Array<File>, abiDir: File): File {
        val zipFile = File(buildDir(), "belmetor-ndk-${abiDir.name}.zip")

        if (zipFile.exists()) {
            if (!zipFile.delete()) {
                throw GradleException("[BelmetorPlugin-NDK]: Cannot delete existing zip file: $zipFile. It may be locked by another process.")
            }
        }

        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zipStream ->
            soFiles.forEach { soFile ->
                zipStream.putNextEntry(ZipEntry(soFile.name))

                FileInputStream(soFile).use { inputStream ->
                    val buffer = ByteArray(1024)
                    var len: Int
                    while (inputStream.read(buffer).also { len = it } != -1) {
                        zipStream.write(buffer, 0, len)
                    }
                }

                zipStream.closeEntry()
            }
        }

        return zipFile
    }

    /**
     * Computes a SHA-256 hash of all .so files for a given ABI directory.
     * Skips upload if the hash matches the last successful upload for the same variant, version, and ABI.
     */
    private fun computeHash(soFiles: Array<File>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        soFiles.sortedBy { it.name }.forEach { file ->
            digest.update(file.name.toByteArray(Charsets.UTF_8))
            FileInputStream(file).use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var len: Int
                while (input.read(buffer).also { len = it } != -1) {
                    digest.update(buffer, 0, len)
                }
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun loadHashCache(): Properties {
        val props = Properties()
        val file = getHashCacheFile()
        if (file.exists()) {
            FileInputStream(file).use { props.load(it) }
        }
        return props
    }

    private fun saveHashCache(props: Properties) {
        val file = getHashCacheFile()
        file.parentFile.mkdirs()
        FileOutputStream(file).use { props.store(it, "Belmetor NDK symbol upload hashes — do not edit") }
    }

    private fun buildDir(): File = project.layout.buildDirectory.get().asFile

    private fun getHashCacheFile(): File =
        File(buildDir(), "belmetor-ndk-upload-hashes-${variantName.get()}.properties")

    private fun resolveUploadUrl(): String {
        return UploadUrlResolver.resolve(uploadUrl, "https://%s/api/web/public/so_files")
    }
}
