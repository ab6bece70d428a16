/*
 * Talks to the Google Drive v3 REST API over HttpURLConnection, authorized by a bearer token, and
 * keeps one named backup file plus a set of tagged items in `appDataFolder`. Every call goes
 * through sendRequest, which opens the connection, streams an optional fixed-length body and
 * throws DriveHttpException on a non-2xx status. Callers then either read the JSON text with
 * readResponse or copy the raw stream. Uploads build multipart/related bodies by hand: a JSON
 * metadata part, then a content part, between random boundaries, with the exact byte length worked
 * out before sending. Backups carry the writing device in appProperties, while items carry a kind,
 * a name and a size, so listItems can find them with a query.
 */
package com.zendetec.drive

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the Google Drive REST API (v3), scoped to the `appDataFolder`
 * and authorized by [accessToken]. Names, keys and item content types come
 * from [config].
 */
class ZipArchive(
    private val accessToken: String,
    private val config: DriveConfig
) : CloudStorage {

    /** Email of the signed-in account, or null if unavailable. */
    override fun getAccountEmail(): String? {
        // The fields filter asks only for the user's email; a missing user object or an empty
        // email both come back as null.
        val body = readResponse(
            sendRequest("GET", "https://www.googleapis.com/drive/v3/about?fields=user(emailAddress)")
        )
        return JSONObject(body).optJSONObject("user")?.optString("emailAddress")?.ifEmpty { null }
    }

    /**
     * Newest backup by name.
     */
    override fun getLatestBackup(): ArchiveInfo? {
        val query = URLEncoder.encode("name='${config.backupName}' and trashed=false", "UTF-8")
        // Results are sorted by modifiedTime descending, so index 0 is the most recently modified
        // match; a response without "files" counts as no matches.
        val files = JSONObject(
            readResponse(
                sendRequest(
                    "GET",
                    "https://www.googleapis.com/drive/v3/files" +
                        "?spaces=appDataFolder&q=$query&orderBy=modifiedTime%20desc" +
                        "&fields=files(id,version,modifiedTime,size,appProperties)"
                )
            )
        ).optJSONArray("files") ?: JSONArray()
        return if (files.length() == 0) null else parseFile(files.getJSONObject(0))
    }

    /**
     * Uploads [file] as the backup — patching [existingFileId] if given, else
     * creating the named file in `appDataFolder`.
     */
    override fun saveBackup(
        file: File,
        existingFileId: String?,
        deviceId: String,
        deviceName: String
    ): ArchiveInfo {
        // The device stamp is always sent, but name and parents are set only on create, so an
        // update sends nothing but appProperties.
        val metadata = JSONObject().apply {
            put(
                "appProperties",
                JSONObject()
                    .put("deviceId", deviceId)
                    .put("deviceName", deviceName)
            )
            if (existingFileId == null) {
                put("name", config.backupName)
                put("parents", JSONArray().put("appDataFolder"))
            }
        }
        // A random UUID is appended to the prefix so the boundary is very unlikely to appear
        // inside the metadata or the zip bytes.
        val boundary = "${config.boundaryPrefix}${UUID.randomUUID()}"
        // head holds every byte before the file content: the opening boundary, the JSON part, the
        // second boundary and the zip part's header, all with CRLF line endings.
        val head =
            ("--$boundary\r\n" +
                "Content-Type: application/json; charset=UTF-8\r\n\r\n" +
                "$metadata\r\n" +
                "--$boundary\r\n" +
                "Content-Type: application/zip\r\n\r\n")
                .toByteArray(Charsets.UTF_8)
        val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)

        val url = if (existingFileId == null) {
            "https://www.googleapis.com/upload/drive/v3/files" +
                "?uploadType=multipart&fields=id,version,modifiedTime,size,appProperties"
        } else {
            // The metadata JSON carries only appProperties (no name), so the
            // existing filename is kept.
            "https://www.googleapis.com/upload/drive/v3/files/$existingFileId" +
                "?uploadType=multipart&fields=id,version,modifiedTime,size,appProperties"
        }

        // Updates are sent as POST with a PATCH override header. The length must be exact for
        // fixed-length streaming: with a 300-byte head, a 10,000-byte file and a 50-byte tail it
        // is 10,350, so a file that changes size after length() makes the upload fail.
        val response = sendRequest(
            method = "POST",
            urlString = url,
            contentType = "multipart/related; boundary=$boundary",
            headers = if (existingFileId != null) mapOf(
                "X-HTTP-Method-Override" to "PATCH"
            ) else emptyMap(),
            contentLength = head.size + file.length() + tail.size,
            writeBody = { out -> writeMultipartFile(head, file, tail, out) }
        )
        return parseFile(JSONObject(readResponse(response)))
    }

    /** The provider's items, found by a metadata kind marker (paginated). */
    override fun listItems(): List<DriveItem> {
        val result = ArrayList<DriveItem>()
        // listOfNotNull drops a null legacyKind. Kinds "a" and "b" give two `appProperties has
        // {...}` clauses joined by " or ", and a null legacyKind leaves one clause.
        val kindClause = listOfNotNull(config.itemKind, config.legacyKind)
            .joinToString(" or ") { kind -> "appProperties has { key='kind' and value='$kind' }" }
        var pageToken: String? = null
        do {
            val query = URLEncoder.encode("($kindClause) and trashed=false", "UTF-8")
            // The first request has no token, so orEmpty adds nothing; later pages pass the
            // encoded token from the previous response.
            val pageClause = pageToken?.let { "&pageToken=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
            val response = JSONObject(
                readResponse(
                    sendRequest(
                        "GET",
                        "https://www.googleapis.com/drive/v3/files?spaces=appDataFolder" +
                            "&q=$query&pageSize=1000&fields=nextPageToken,files(id,name,appProperties)$pageClause"
                    )
                )
            )
            val items = response.optJSONArray("files") ?: JSONArray()
            for (i in 0 until items.length()) {
                val fileJson = items.getJSONObject(i)
                // Files without appProperties are skipped; they cannot carry a kind or a name.
                val metadata = fileJson.optJSONObject("appProperties") ?: continue
                // Legacy-kind items only count if their name carries the legacy extension.
                if (config.legacyKind != null && metadata.optString("kind") == config.legacyKind &&
                    !fileJson.optString("name").endsWith(config.legacyExtension, ignoreCase = true)
                ) continue
                // The item's name comes from appProperties, not from the Drive filename, and an
                // item whose name is missing or empty is skipped.
                val name = metadata.optString(config.nameKey).takeIf { it.isNotEmpty() } ?: continue
                // A missing or non-numeric size becomes -1.
                val size = metadata.optString(config.sizeKey).toLongOrNull() ?: -1L
                result.add(DriveItem(fileJson.getString("id"), name, size))
            }
            // An absent or empty nextPageToken ends the loop after the last page.
            pageToken = response.optString("nextPageToken").takeIf { it.isNotEmpty() }
        } while (pageToken != null)
        return result
    }

    /** Uploads one item stream into `appDataFolder` with its kind + name metadata. */
    override fun uploadItem(name: String, size: Long, stream: InputStream, contentLength: Long) {
        // The Drive filename is a random prefix + UUID + extension; the caller's name and size
        // live only in appProperties, where values are strings, which is what listItems reads
        // back.
        val metadata = JSONObject()
            .put("name", "${config.itemFilePrefix}${UUID.randomUUID()}${config.itemFileExtension}")
            .put("parents", JSONArray().put("appDataFolder"))
            .put("appProperties", JSONObject()
                .put("kind", config.itemKind)
                .put(config.nameKey, name)
                .put(config.sizeKey, size.toString()))
        val boundary = "${config.boundaryPrefix}${UUID.randomUUID()}"
        val head = ("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" +
            "$metadata\r\n--$boundary\r\nContent-Type: ${config.itemContentType}\r\n\r\n")
            .toByteArray(Charsets.UTF_8)
        val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        // The contentLength passed in must equal the number of bytes the stream yields, because
        // the body is sent in fixed-length mode.
        val response = sendRequest(
            method = "POST",
            urlString = "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id",
            contentType = "multipart/related; boundary=$boundary",
            contentLength = head.size + contentLength + tail.size,
            writeBody = { out -> writeMultipartStream(head, stream, tail, out) }
        )
        // Only the id is requested and the body is never read; disconnecting releases the
        // connection.
        response.disconnect()
    }

    /** Permanently deletes an item (404 = already gone, treated as success). */
    override fun deleteFile(id: String) {
        // A 404 is swallowed so deleting twice succeeds; any other HTTP error is rethrown.
        try {
            sendRequest("DELETE", "https://www.googleapis.com/drive/v3/files/$id").disconnect()
        } catch (e: DriveHttpException) {
            if (e.statusCode != 404) throw e
        }
    }

    @Throws(FileNotFoundException::class)
    override fun downloadFile(id: String, target: File) {
        // sendRequest has already thrown on a non-2xx status, so this stream is the file's media
        // content; FileOutputStream overwrites target.
        val response = sendRequest("GET", "https://www.googleapis.com/drive/v3/files/$id?alt=media")
        response.inputStream.use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        }
    }

    /**
     * HTTP call with 30 s connect and read timeouts. Non-2xx responses are
     * disconnected and throw [DriveHttpException] with the error body text;
     * otherwise the caller reads the response.
     */
    private fun sendRequest(
        method: String,
        urlString: String,
        contentType: String? = null,
        headers: Map<String, String> = emptyMap(),
        contentLength: Long = -1L,
        writeBody: ((OutputStream) -> Unit)? = null
    ): HttpURLConnection {
        // Each URL goes through GoogleEndpoints.rebase before it is parsed and opened.
        val url = URI(GoogleEndpoints.rebase(urlString)).toURL()
        val connection = (url.openConnection() as HttpURLConnection)
        connection.requestMethod = method
        connection.connectTimeout = 30_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("Authorization", "Bearer $accessToken")
        for ((key, value) in headers) {
            connection.setRequestProperty(key, value)
        }
        if (writeBody != null) {
            connection.doOutput = true
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType)
            }
            // Every caller that passes writeBody also passes the exact total length, so the -1
            // default is used only for body-less requests.
            connection.setFixedLengthStreamingMode(contentLength)
            // Closing the output stream finishes the body before the status is read.
            connection.outputStream.use { out -> writeBody(out) }
        }
        // For body-less requests, reading responseCode is what sends the request; it blocks until
        // the status arrives.
        val status = connection.responseCode
        if (status !in 200..299) {
            // A failure while reading the error body is ignored so the exception still reports the
            // status code.
            val error = try {
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.readText()
            } catch (_: Throwable) { null }
            connection.disconnect()
            throw DriveHttpException(status, error)
        }
        // On success the caller owns the connection and must read or disconnect it.
        return connection
    }

    private fun readResponse(connection: HttpURLConnection): String {
        // Reads the whole body as UTF-8 and closes the stream.
        return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    private fun parseFile(json: JSONObject): ArchiveInfo {
        // appProperties may be absent, in which case both writer fields become null; missing
        // version or size become 0.
        val props = json.optJSONObject("appProperties")
        return ArchiveInfo(
            id = json.getString("id"),
            version = json.optString("version").toLongOrNull() ?: 0L,
            modifiedTime = try {
                // A missing or unparseable modifiedTime yields 0 rather than failing the whole
                // parse.
                parseTimestamp(json.getString("modifiedTime"))
            } catch (_: Throwable) {
                0L
            },
            byteSize = json.optString("size").toLongOrNull() ?: 0L,
            writerDeviceId = props?.optString("deviceId")?.ifEmpty { null },
            writerDeviceName = props?.optString("deviceName")?.ifEmpty { null }
        )
    }

    @Throws(ParseException::class)
    private fun parseTimestamp(value: String): Long {
        // UTC timestamp with milliseconds and a literal 'Z' suffix.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The 'Z' in the pattern is a literal, so the zone must be set to UTC explicitly. A value
        // without exactly the `.SSS` fraction does not match and throws ParseException.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.parse(value)!!.time
    }

    private fun writeMultipartFile(head: ByteArray, file: File, tail: ByteArray, out: OutputStream) {
        out.write(head)
        // The file is streamed in chunks rather than loaded into memory.
        FileInputStream(file).use { input -> input.copyTo(out) }
        out.write(tail)
    }

    private fun writeMultipartStream(head: ByteArray, stream: InputStream, tail: ByteArray, out: OutputStream) {
        out.write(head)
        // The stream is not closed here; the caller of uploadItem keeps ownership of it.
        stream.copyTo(out)
        out.write(tail)
    }

    companion object {
        /** Revokes [token] at the OAuth endpoint. */
        fun revokeToken(token: String) {
            // Only the base URL is rebased; the URL-encoded token is appended afterwards.
            val url = URI(GoogleEndpoints.rebase("https://oauth2.googleapis.com/revoke?token=") +
                URLEncoder.encode(token, "UTF-8")).toURL()
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 30_000
                readTimeout = 30_000
                doOutput = true
                // The revoke call is a POST with an empty body, declared as zero length.
                setFixedLengthStreamingMode(0)
            }
            connection.outputStream.close()
            // Reading responseCode sends the request; the status is not examined, so an error
            // response does not throw.
            connection.responseCode
            connection.disconnect()
        }
    }
}
