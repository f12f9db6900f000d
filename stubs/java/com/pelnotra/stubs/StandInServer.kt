/*
 * STAND-IN, not part of the app: one small HTTPS server that plays the online services the app
 * calls but that can't be reached here.
 * - For OnlineArtwork: the MusicBrainz release-group search, Cover Art Archive front covers (sent
 *   on to archive.org as the real service does), the Wikidata entity search and claims, Wikimedia
 *   Commons image info, and the images themselves.
 * - For CommunitySettings: the ecosystem catalog and its icons under BASE
 *   (https://community.example/file/app/).
 * Each answer is worked out from the request and the data set in stubs/data (online-artwork.txt
 * and ecosystem/), which is read again on every request. The app keeps its own host names and
 * checks: the JVM points those names at this machine (-Djdk.net.hosts.file=stubs/data/hosts) and
 * trusts this server's self-signed certificate (-Djavax.net.ssl.trustStore=target/stub-tls/trust.p12,
 * password "changeit"), which start() makes with the JDK's keytool when it is missing.
 * Run it alone with: StandInServer [port, default 443] [data folder, default stubs/data].
 */
package com.pelnotra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {
    private const val PASSWORD = "changeit"
    private val hosts = listOf(
        "musicbrainz.org", "coverartarchive.org", "archive.org", "www.wikidata.org",
        "commons.wikimedia.org", "upload.wikimedia.org", "community.example",
    )
    private var server: HttpsServer? = null
    private var turn: FileLock? = null
    private var data = File("stubs/data")

    @Synchronized
    fun start(port: Int = 443, data: File = File("stubs/data")) {
        stop()
        // One port serves the whole machine: a second JVM (the other build slot, a running start)
        // waits here until the first one stops its server.
        turn = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "stand-in-$port.lock"),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock()
        this.data = data
        val keys = KeyStore.getInstance("PKCS12")
        certificate().inputStream().use { keys.load(it, PASSWORD.toCharArray()) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, PASSWORD.toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                try {
                    answer(exchange)
                } catch (error: Exception) {
                    println("stand-in: ${exchange.requestURI} failed: $error")
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        turn?.channel()?.close()
        turn = null
    }

    /**
     * The server's key store, made beside the trust store the JVM is told to use; both are made
     * again when either is missing.
     */
    private fun certificate(): File {
        val trust = File(System.getProperty("javax.net.ssl.trustStore") ?: "target/stub-tls/trust.p12")
        val store = File(trust.absoluteFile.parentFile, "stand-in.p12")
        if (store.isFile && trust.isFile) return store
        store.parentFile.mkdirs()
        store.delete(); trust.delete()
        val cert = File(store.parentFile, "stand-in.crt")
        keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=stand-in", "-validity", "3650", "-keystore", store.path,
            "-ext", "SAN=" + hosts.joinToString(",") { "dns:$it" })
        keytool("-exportcert", "-alias", "stand-in", "-keystore", store.path, "-file", cert.path)
        keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.path, "-keystore", trust.path)
        return store
    }

    private fun keytool(vararg args: String) {
        val tool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(listOf(tool, *args, "-storetype", "PKCS12", "-storepass", PASSWORD))
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw IOException("keytool ${args.first()} failed: $output")
    }

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        println("stand-in: GET https://$host${exchange.requestURI}")
        val records = File(data, "online-artwork.txt").readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { line -> line.split(" | ").map(String::trim) }
        val groups = records.filter { it[0] == "release-group" }
        val coverPath = Regex("""/release-group/([0-9a-f-]{36})/front(?:-\d+)?""")
        val archivePath = Regex("""/download/mbid-([0-9a-f-]{36})/front-500\.png""")
        when {
            // Unlike MusicBrainz, which gives each match a score and pages results by limit and
            // offset, this stub returns every match at once, with offset 0 and no score. It reads
            // only the releasegroup and artist fields of the query.
            host == "musicbrainz.org" && path == "/ws/2/release-group" -> {
                // The search is loose, as a search engine's is: the title and the artist only need
                // to hold the asked words.
                val fields = Regex("""(\w+):"((?:[^"\\]|\\.)*)"""").findAll(query["query"].orEmpty())
                    .associate { it.groupValues[1] to it.groupValues[2].replace(Regex("""\\(.)"""), "$1") }
                val found = groups.filter {
                    it[2].contains(fields["releasegroup"] ?: "\u0000", ignoreCase = true) &&
                        it[3].contains(fields["artist"] ?: "\u0000", ignoreCase = true)
                }.map { mapOf("id" to it[1], "title" to it[2], "artist-credit" to listOf(mapOf("name" to it[3], "joinphrase" to ""))) }
                exchange.json(mapOf("count" to found.size, "offset" to 0, "release-groups" to found))
            }
            host == "coverartarchive.org" && coverPath.matches(path) -> {
                val cover = groups.firstOrNull { it[1] == coverPath.matchEntire(path)!!.groupValues[1] }?.get(4)
                when {
                    cover == null -> exchange.send(404)
                    cover.startsWith("#") -> exchange.send(307, location = "https://archive.org/download/mbid-${coverPath.matchEntire(path)!!.groupValues[1]}/front-500.png")
                    cover.all(Char::isDigit) -> exchange.send(cover.toInt())
                    else -> exchange.send(307, location = cover)
                }
            }
            host == "archive.org" && archivePath.matches(path) ->
                groups.firstOrNull { it[1] == archivePath.matchEntire(path)!!.groupValues[1] }?.get(4)
                    ?.takeIf { it.startsWith("#") }?.let { exchange.image(it) } ?: exchange.send(404)
            host == "www.wikidata.org" && path == "/w/api.php" -> {
                val entities = records.filter { it[0] == "entity" }
                // Unlike Wikidata, this stub ignores the language and limit parameters and labels
                // every match as English.
                if (query["action"] == "wbsearchentities") {
                    val found = entities.filter { it[2].contains(query["search"] ?: "\u0000", ignoreCase = true) }
                        .map { mapOf("id" to it[1], "label" to it[2], "match" to mapOf("type" to "label", "language" to "en", "text" to it[2])) }
                    exchange.json(mapOf("search" to found, "success" to 1))
                } else if (query["action"] == "wbgetentities") {
                    // Each entity here carries only its id and claims, whatever props asks for.
                    // Wikidata also sends labels, descriptions, aliases and sitelinks by default.
                    exchange.json(mapOf("entities" to query["ids"].orEmpty().split('|').associateWith { id ->
                        entities.firstOrNull { it[1] == id }?.let { mapOf("id" to id, "claims" to claims(it[3])) }
                            ?: mapOf("id" to id, "missing" to "")
                    }))
                } else exchange.send(400)
            }
            // This stub looks up only one title, so several titles joined by | find nothing. Pages
            // always come as a list, the form formatversion=2 gives, and thumburl always names a
            // 480 px thumbnail, whatever iiurlwidth asks for.
            host == "commons.wikimedia.org" && path == "/w/api.php" && query["action"] == "query" -> {
                val title = query["titles"].orEmpty()
                val file = records.firstOrNull { it[0] == "file" && "File:" + it[1] == title.replace('_', ' ') }
                val page = if (file == null) mapOf("ns" to 6, "title" to title, "missing" to true) else {
                    val name = encode(file[1].replace(' ', '_'))
                    val meta = mapOf(
                        "LicenseShortName" to mapOf("value" to file[3]),
                        "Artist" to mapOf("value" to file[4]),
                        "LicenseUrl" to mapOf("value" to file[5]),
                    )
                    mapOf("ns" to 6, "title" to title, "imageinfo" to listOf(mapOf(
                        "url" to "https://upload.wikimedia.org/wikipedia/commons/$name",
                        "thumburl" to "https://upload.wikimedia.org/wikipedia/commons/thumb/$name/480px-$name",
                        "descriptionurl" to "https://commons.wikimedia.org/wiki/File:$name",
                        "extmetadata" to meta,
                    )))
                }
                exchange.json(mapOf("batchcomplete" to true, "query" to mapOf("pages" to listOf(page))))
            }
            // Any thumbnail width, and the full file too, gives the same 300 px PNG square,
            // whatever extension the file name has.
            host == "upload.wikimedia.org" && path.startsWith("/wikipedia/commons/") -> {
                val name = path.substringAfterLast('/').removePrefix("480px-").replace('_', ' ')
                records.firstOrNull { it[0] == "file" && it[1] == name }?.let { exchange.image(it[2]) } ?: exchange.send(404)
            }
            host == "community.example" && path.matches(Regex("""/file/app/[a-z0-9_-]+\.(json|webp)""")) -> {
                val file = File(data, "ecosystem/" + path.substringAfterLast('/'))
                val type = if (file.extension == "json") "application/json; charset=utf-8" else "image/webp"
                if (file.isFile) exchange.send(200, type, file.readBytes()) else exchange.send(404)
            }
            else -> exchange.send(404)
        }
    }

    /** Wikidata's statement form of "P434=…; P175=Q1": strings, or item ids for P175. */
    private fun claims(text: String) = text.split("; ").filter { '=' in it }
        .groupBy({ it.substringBefore('=') }, { it.substringAfter('=') })
        .mapValues { (property, values) ->
            values.map { value ->
                val item = property == "P175"
                mapOf("mainsnak" to mapOf("snaktype" to "value", "property" to property, "datavalue" to mapOf(
                    "value" to if (item) mapOf("entity-type" to "item", "id" to value) else value,
                    "type" to if (item) "wikibase-entityid" else "string",
                )), "type" to "statement", "rank" to "normal")
            }
        }

    /** A 300 px square in the record's colour, as PNG. */
    private fun HttpExchange.image(colour: String) {
        val picture = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply { color = java.awt.Color.decode(colour); fillRect(0, 0, 300, 300); dispose() }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        send(200, "image/png", bytes)
    }

    private fun HttpExchange.json(value: Any?) =
        send(200, "application/json; charset=utf-8", toJson(value).toByteArray(Charsets.UTF_8))

    private fun HttpExchange.send(status: Int, type: String? = null, body: ByteArray = ByteArray(0), location: String? = null) {
        type?.let { responseHeaders.set("Content-Type", it) }
        location?.let { responseHeaders.set("Location", it) }
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) responseBody.write(body)
    }

    private fun toJson(value: Any?): String = when (value) {
        null -> "null"
        is String -> value.map { if (it == '"' || it == '\\') "\\$it" else if (it < ' ') "\\u%04x".format(it.code) else "$it" }
            .joinToString("", "\"", "\"")
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { toJson(it.key.toString()) + ":" + toJson(it.value) }
        is List<*> -> value.joinToString(",", "[", "]") { toJson(it) }
        else -> value.toString()
    }

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}
