/*
 * Builds the multipart body straight onto a streamed POST: each part is a boundary line, its
 * headers, a blank line and the content. Fields and files go in any order, and upload is called
 * once at the end to close the body and read the response code.
 */
package ai.belmetor.plugin.networking

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/** A multipart/form-data POST to [requestUrl], streamed as parts are added. */
class FileUploader(requestUrl: String, private val charset: Charset) {
    /**
     * Based on the time, so the boundary is unlikely to occur inside a part.
     */
    private val boundary = "----Belmetor" + System.nanoTime()
    private val connection = (URL(requestUrl).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        useCaches = false
        // Chunked streaming sends the parts as they are written, so a large mapping file is not
        // held in memory; 0 takes the default chunk size.
        setChunkedStreamingMode(0)
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    }
    private val output = connection.outputStream

    fun addFormField(name: String, value: String) {
        writeHeader("form-data; name=\"$name\"", "text/plain; charset=${charset.name()}")
        output.write(value.toByteArray(charset))
        write(CRLF)
    }

    fun addFilePart(fieldName: String, uploadFile: File) {
        writeHeader("form-data; name=\"$fieldName\"; filename=\"${uploadFile.name}\"", "application/octet-stream")
        uploadFile.inputStream().use { it.copyTo(output) }
        write(CRLF)
    }

    /** Ends the body and returns the HTTP response code. */
    fun upload(): Int {
        write("--$boundary--$CRLF")
        output.close()
        return try {
            connection.responseCode
        } finally {
            // Runs even when reading the code throws.
            connection.disconnect()
        }
    }

    private fun writeHeader(disposition: String, contentType: String) =
        write("--$boundary${CRLF}Content-Disposition: $disposition${CRLF}Content-Type: $contentType$CRLF$CRLF")

    private fun write(text: String) = output.write(text.toByteArray(charset))

    private companion object {
        const val CRLF = "\r\n"
    }
}
