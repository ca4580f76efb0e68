/*
 * Stand-in for the city portal's API (https://portal.example: api/, documents/, wp-json/ and the
 * news feeds) and for Google's Places/Geocoding web API, for tests and the start run, in memory.
 * It does the real work (accounts, tokens, reports, pictures, address search) on in-memory state;
 * nothing is persisted. Built only on the JDK's com.sun.net.httpserver and Gson.
 */
package hu.jalvera.bdk.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.cos

/**
 * Serves an HTTP API on a loopback port from start, which returns the origin that picture, feed
 * and news URLs are built from. Every request goes through handle, which reads it into Req,
 * dispatches it through route, and turns HttpError, JSON errors and other exceptions into JSON
 * error bodies with a matching status. Paths under /api/ run in api and reportRoute while holding
 * lock, which guards users, tokens, reports and the id counters; login and the social logins hand
 * out random bearer tokens that auth maps back to a user. Paths under /maps/api/ answer
 * autocomplete, place details and reverse geocoding from the address list read at construction.
 * The other GET paths serve generated PDFs, the EULA page, the news feeds and pages, and
 * one-colour PNGs, and the test helpers read and change the same state under the lock without
 * HTTP.
 */
class StandInServer(addressFile: File = File("stubs/server/addresses.json")) {
    /** Status the ping answers with; tests set e.g. 503 to simulate a portal outage. */
    @Volatile var pingStatus: Int = 200

    private class User(val id: Int, var name: String, val email: String, var password: String?) {
        var picture: ByteArray? = null
        var pictureVersion = 0
        var rss: List<String> = emptyList()
        var fcm: String? = null
    }

    private class Report(
        val id: Int, val owner: Int, val type: Int, val description: String?, val timestamp: Long?,
        val place: String?, val zip: String?, val street: String?, val house: String?,
        val lat: Double?, val lng: Double?, val created: Long,
    ) {
        var status = 0 // 0 = FAULTY, 1 = ELIMINATED
        var picture: ByteArray? = null
    }

    @Suppress("PropertyName")
    private class Address(
        val place_id: String, val route: String, val street_number: String,
        val postal_code: String, val locality: String, val lat: Double, val lng: Double,
    )

    private class Req(val method: String, val path: String, val query: Map<String, String>, val headers: Headers, val body: ByteArray) {
        val bearer: String? get() = headers.getFirst("Authorization")?.trim()?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
    }

    private class Resp(val status: Int, val body: ByteArray, val type: String)
    private class HttpError(val status: Int, val body: Any) : Exception()

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val addresses: List<Address> = gson.fromJson(addressFile.readText(), Array<Address>::class.java).toList()
    private val random = SecureRandom()

    // All portal state lives behind this one lock; every /api/ request is handled while holding it.
    private val lock = Any()
    private val users = LinkedHashMap<Int, User>()
    private val tokens = HashMap<String, Int>()
    private val reports = sortedMapOf<Int, Report>()
    private var nextUserId = 1
    private var nextReportId = 1

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    @Volatile private var origin = ""

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val ex = Executors.newCachedThreadPool()
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        origin = "http://127.0.0.1:${s.address.port}"
        return origin
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ---- helpers for tests: inspect and seed state without HTTP ----
    fun userExists(email: String): Boolean = synchronized(lock) { byEmail(email) != null }
    fun fcmTokenOf(email: String): String? = synchronized(lock) { byEmail(email)?.fcm }
    fun reportsOf(email: String): List<Map<String, Any?>> = synchronized(lock) {
        val u = byEmail(email) ?: return emptyList()
        reports.values.filter { it.owner == u.id }.map { view(it, full = true) }
    }
    fun pictureOf(reportId: Int): ByteArray? = synchronized(lock) { reports[reportId]?.picture }
    fun setReportStatus(reportId: Int, status: Int): Boolean = synchronized(lock) {
        reports[reportId]?.let { it.status = status; true } ?: false
    }

    // ---- plumbing ----
    private fun handle(ex: HttpExchange) {
        try {
            val req = Req(ex.requestMethod.uppercase(), ex.requestURI.path, parseQuery(ex.requestURI.rawQuery), ex.requestHeaders, ex.requestBody.readBytes())
            val resp = try {
                route(req)
            } catch (e: HttpError) {
                json(e.status, e.body)
            } catch (e: JsonParseException) {
                json(400, msg("Hibás JSON: ${e.message}"))
            } catch (e: IllegalStateException) { // Gson accessor on the wrong JSON kind
                json(400, msg("Hibás kérés: ${e.message}"))
            } catch (e: UnsupportedOperationException) {
                json(400, msg("Hibás kérés: ${e.message}"))
            } catch (e: Exception) {
                e.printStackTrace()
                json(500, msg("Belső hiba: $e"))
            }
            ex.responseHeaders.set("Content-Type", resp.type)
            ex.sendResponseHeaders(resp.status, if (resp.body.isEmpty()) -1 else resp.body.size.toLong())
            if (resp.body.isNotEmpty()) ex.responseBody.use { it.write(resp.body) }
        } finally {
            ex.close()
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2)
        URLDecoder.decode(kv[0], Charsets.UTF_8) to URLDecoder.decode(kv.getOrElse(1) { "" }, Charsets.UTF_8)
    }

    private fun json(status: Int, value: Any?) = Resp(status, gson.toJson(value).toByteArray(Charsets.UTF_8), JSON)
    private fun html(text: String) = Resp(200, text.toByteArray(Charsets.UTF_8), "text/html; charset=UTF-8")
    private fun ok() = json(200, msg("ok"))
    private fun msg(text: String) = mapOf("message" to text)
    private fun fail(status: Int, text: String): Nothing = throw HttpError(status, msg(text))
    private fun notFound(): Nothing = fail(404, "Nem található")

    private fun parse(r: Req): JsonElement = JsonParser().parse(String(r.body, Charsets.UTF_8))
    private fun obj(r: Req): JsonObject = parse(r).takeIf { it.isJsonObject }?.asJsonObject ?: fail(400, "JSON objektum kell")
    private fun jsonString(r: Req): String = parse(r).takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString ?: fail(400, "JSON szöveg kell")
    private fun JsonObject.opt(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }

    private fun route(r: Req): Resp {
        val seg = r.path.split('/').filter { it.isNotEmpty() }
        return when {
            seg.firstOrNull() == "api" -> synchronized(lock) { api(r, seg.drop(1).joinToString("/")) }
            r.path.startsWith("/maps/api/") -> google(r)
            r.method != "GET" -> notFound()
            r.path == "/documents/privacypolicy.pdf" -> Resp(200, policyPdf, "application/pdf")
            r.path == "/documents/privacynotice.pdf" -> Resp(200, noticePdf, "application/pdf")
            r.path == "/documents/eula.html" -> html(EULA)
            r.path == "/wp-json/categories" -> json(200, CATEGORIES.map { (c, t) -> mapOf("url" to "$origin/feeds/$c/", "text" to t, "category" to c) })
            seg.size == 3 && seg[0] == "feeds" && seg[2] == "json" && seg[1] in CATEGORIES -> json(200, mapOf("items" to feed(seg[1])))
            seg.size == 3 && seg[0] == "news" && seg[1] in CATEGORIES -> newsFile(seg[1], seg[2])
            else -> notFound()
        }
    }

    // ---- portal API (called with the lock held) ----
    private fun auth(r: Req): User = r.bearer?.let { tokens[it] }?.let { users[it] } ?: fail(401, "Hiányzó vagy érvénytelen token")
    private fun byEmail(email: String): User? = users.values.find { it.email.equals(email.trim(), ignoreCase = true) }
    private fun newToken(u: User): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }.also { tokens[it] = u.id }
    private fun newUser(name: String, email: String, password: String?) = User(nextUserId++, name.trim(), email.trim(), password).also { users[it.id] = it }
    private fun pictureUrl(u: User) = u.picture?.let { "$origin/api/me/picture/file?u=${u.id}&v=${u.pictureVersion}" }
    private fun userView(u: User) = linkedMapOf("id" to u.id, "full_name" to u.name, "email" to u.email, "profile_image_url" to pictureUrl(u), "rss" to u.rss)

    // Password rule: at least 8 characters, with at least one letter and at least one digit.
    private fun strong(pw: String) = pw.length >= 8 && pw.any { it.isLetter() } && pw.any { it.isDigit() }
    private fun setPassword(u: User, pw: String): Resp {
        if (!strong(pw)) fail(400, WEAK)
        u.password = pw
        return ok()
    }

    private fun api(r: Req, path: String): Resp = when ("${r.method} $path") {
        "GET ping" -> if (pingStatus == 200) json(200, msg("pong")) else fail(pingStatus, "A portál most nem érhető el")
        "GET eula" -> html(EULA)
        "POST register" -> {
            val o = obj(r)
            val name = o.opt("name")?.asString
            val email = o.opt("email")?.asString?.trim()
            val pw = o.opt("password")?.asString
            if (name.isNullOrBlank() || email.isNullOrBlank() || pw.isNullOrBlank()) fail(400, "Hiányzó mező (name, email, password)")
            if (!EMAIL.matches(email)) fail(400, "Hibás e-mail cím")
            if (!strong(pw)) fail(401, WEAK)
            if (byEmail(email) != null) fail(409, "Ez az e-mail cím már regisztrálva van")
            newUser(name, email, pw)
            ok()
        }
        "POST login" -> {
            val email = r.query["email"]
            val pw = r.query["password"]
            if (email.isNullOrBlank() || pw == null) fail(400, "Hiányzó e-mail cím vagy jelszó")
            val u = byEmail(email) ?: fail(404, "Nincs ilyen felhasználó")
            if (u.password == null || u.password != pw) fail(401, "Hibás jelszó")
            json(200, mapOf("access_token" to newToken(u)))
        }
        "POST googlelogin" -> social(r.query["token"], "google", "Google user")
        "POST facebooklogin" -> social(r.query["code"], "facebook", "Facebook user")
        "GET logout" -> {
            auth(r)
            tokens.remove(r.bearer)
            ok()
        }
        "GET me" -> json(200, userView(auth(r)))
        "POST me" -> {
            val u = auth(r)
            val name = obj(r).opt("full_name")?.asString
            if (name.isNullOrBlank()) fail(400, "Hiányzó név (full_name)")
            u.name = name.trim()
            json(200, userView(u))
        }
        "DELETE me" -> {
            val u = auth(r)
            users.remove(u.id)
            tokens.values.removeIf { it == u.id }
            reports.values.removeIf { it.owner == u.id }
            ok()
        }
        "GET me/picture" -> json(200, pictureUrl(auth(r)) ?: notFound())
        "POST me/picture" -> {
            val u = auth(r)
            u.picture = picturePart(r)
            u.pictureVersion++
            ok()
        }
        "DELETE me/picture" -> {
            val u = auth(r)
            if (u.picture == null) notFound()
            u.picture = null
            ok()
        }
        "GET me/picture/file" -> Resp(200, r.query["u"]?.toIntOrNull()?.let { users[it]?.picture } ?: notFound(), JPEG)
        "PATCH me/fcm" -> {
            val u = auth(r)
            u.fcm = jsonString(r)
            ok()
        }
        "PATCH me/password" -> auth(r).let { setPassword(it, jsonString(r)) }
        "PATCH me/rss" -> {
            val u = auth(r)
            val list = parse(r).asJsonArray.map { it.asString }
            list.firstOrNull { it !in CATEGORIES }?.let { fail(400, "Ismeretlen kategória: $it") }
            u.rss = list.distinct()
            ok()
        }
        "POST reports" -> {
            val u = auth(r)
            val o = obj(r)
            val type = o.opt("event_type_id")?.let { runCatching { it.asInt }.getOrNull() }
            if (type == null || type !in 1..4) fail(400, "Hiányzó vagy hibás event_type_id (1..4)")
            val rep = Report(
                nextReportId++, u.id, type, o.opt("event_description")?.asString, o.opt("event_timestamp")?.asLong,
                o.opt("address_place")?.asString, o.opt("address_zipcode")?.asString, o.opt("address_street")?.asString,
                o.opt("address_house_number")?.asString, o.opt("address_gps_x")?.asDouble, o.opt("address_gps_y")?.asDouble,
                System.currentTimeMillis(),
            )
            reports[rep.id] = rep
            json(200, rep.id)
        }
        "GET reports/json" -> {
            val u = auth(r)
            val after = r.query["last_queried_id"]?.takeIf { it.isNotEmpty() }?.let { it.toIntOrNull() ?: fail(400, "Hibás last_queried_id") }
            json(200, reports.values.filter { it.owner == u.id && (after == null || it.id > after) }.map { view(it) })
        }
        else -> reportRoute(r, path)
    }

    private fun reportRoute(r: Req, path: String): Resp {
        val m = Regex("reports/(\\d+)/(picture|json)").matchEntire(path) ?: notFound()
        val u = auth(r)
        val rep = m.groupValues[1].toIntOrNull()?.let { reports[it] }?.takeIf { it.owner == u.id } ?: notFound()
        return when ("${r.method} ${m.groupValues[2]}") {
            "GET json" -> json(200, view(rep))
            "GET picture" -> Resp(200, rep.picture ?: notFound(), JPEG)
            "POST picture" -> {
                rep.picture = picturePart(r)
                json(200, msg("ok"))
            }
            else -> notFound()
        }
    }

    private fun view(r: Report, full: Boolean = false): Map<String, Any?> = linkedMapOf(
        "id" to r.id, "status" to r.status, "address_place" to r.place, "address_zipcode" to r.zip,
        "address_gps_x" to r.lat, "address_gps_y" to r.lng, "event_type_id" to r.type, "event_type_name" to EVENT_TYPES[r.type],
        "event_description" to r.description, "event_timestamp" to r.timestamp,
        "imageUrl" to r.picture?.let { "$origin/api/reports/${r.id}/picture" },
        "date" to DATE.format(Instant.ofEpochMilli(r.timestamp ?: r.created)),
    ).also { if (full) { it["address_street"] = r.street; it["address_house_number"] = r.house } }

    private fun social(token: String?, kind: String, name: String): Resp {
        if (token.isNullOrBlank()) fail(400, "Hiányzó token")
        val hash = MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).take(4).joinToString("") { "%02x".format(it) }
        val email = "$kind-$hash@example.com"
        val u = byEmail(email) ?: newUser(name, email, null)
        return json(200, mapOf("access_token" to newToken(u)))
    }

    /** The bytes of the multipart part named "picture"; 400 when it is missing or empty. */
    private fun picturePart(r: Req): ByteArray {
        val boundary = r.headers.getFirst("Content-Type")?.let { Regex("boundary=\"?([^\";]+)\"?").find(it) }?.groupValues?.get(1)
            ?: fail(400, "multipart/form-data kell")
        val body = String(r.body, Charsets.ISO_8859_1) // 1:1 byte <-> char, so binary data survives
        for (part in body.split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val sep = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            if (!Regex("(^|[;\\s])name=\"picture\"", RegexOption.IGNORE_CASE).containsMatchIn(part.substring(0, sep))) continue
            val data = part.substring(sep + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            return data.takeIf { it.isNotEmpty() } ?: fail(400, "Üres kép")
        }
        fail(400, "Hiányzó \"picture\" rész")
    }

    // ---- Google Places / Geocoding stand-in ----
    private fun google(r: Req): Resp {
        // Any non-blank key is accepted here, and a missing key is answered with HTTP 400.
        // Google's web service checks the key and reports REQUEST_DENIED in the status field of an
        // HTTP 200 response.
        if (r.query["key"].isNullOrBlank()) throw HttpError(400, mapOf("status" to "REQUEST_DENIED", "error_message" to "The provided API key is invalid."))
        return when (r.path) {
            "/maps/api/place/autocomplete/json" -> {
                val words = fold(r.query["input"].orEmpty()).split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
                val hits = if (words.isEmpty()) emptyList() else addresses.filter { a -> fold(describe(a)).let { d -> words.all { it in d } } }.take(5)
                // Each prediction carries only description and place_id. Google's predictions also
                // have fields such as structured_formatting, terms, matched_substrings and types,
                // and those are absent here.
                json(200, mapOf("predictions" to hits.map { mapOf("description" to describe(it), "place_id" to it.place_id) }, "status" to if (hits.isEmpty()) "ZERO_RESULTS" else "OK"))
            }
            "/maps/api/place/details/json" -> {
                // A missing id is answered with HTTP 400 and an unknown id with HTTP 404. Google
                // answers both with HTTP 200 and puts INVALID_REQUEST or NOT_FOUND only in the
                // status field.
                val id = r.query["placeid"] ?: r.query["place_id"] ?: throw HttpError(400, mapOf("status" to "INVALID_REQUEST"))
                val a = addresses.find { it.place_id == id } ?: throw HttpError(404, mapOf("status" to "NOT_FOUND"))
                json(200, mapOf("result" to result(a), "status" to "OK"))
            }
            "/maps/api/geocode/json" -> {
                val ll = r.query["latlng"].orEmpty().split(',').mapNotNull { it.trim().toDoubleOrNull() }
                // A bad or out-of-range latlng gives HTTP 400 here, whereas Google's Geocoding API
                // returns HTTP 200 with INVALID_REQUEST in the status field.
                if (ll.size != 2 || ll[0] !in -90.0..90.0 || ll[1] !in -180.0..180.0) throw HttpError(400, mapOf("status" to "INVALID_REQUEST"))
                val (lat, lng) = ll
                val k = cos(Math.toRadians(lat)) // equirectangular distance
                // The reply always holds exactly one result, the address-file entry nearest to the
                // point. Google's reverse geocoding returns a list of results of several types,
                // such as route, locality and postal code as well as street addresses.
                val a = addresses.minByOrNull { (it.lat - lat) * (it.lat - lat) + (it.lng - lng) * k * (it.lng - lng) * k }!!
                json(200, mapOf("plus_code" to plusCode(lat, lng), "results" to listOf(result(a)), "status" to "OK"))
            }
            else -> notFound()
        }
    }

    private fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
    private fun describe(a: Address) = "${a.route} ${a.street_number}, ${a.postal_code} ${a.locality}, Magyarország"
    private fun component(long: String, short: String, type: String) = mapOf("long_name" to long, "short_name" to short, "types" to listOf(type))

    private fun result(a: Address) = linkedMapOf(
        "address_components" to listOf(
            component(a.street_number, a.street_number, "street_number"),
            component(a.route, a.route.replace(Regex(" utca$"), " u.").replace(Regex(" körút$"), " krt."), "route"),
            component(a.locality, a.locality, "locality"),
            component(a.postal_code, a.postal_code, "postal_code"),
        ),
        "formatted_address" to "${a.locality}, ${a.route} ${a.street_number}, ${a.postal_code} Magyarország",
        "geometry" to mapOf("location" to mapOf("lat" to a.lat, "lng" to a.lng)),
        "place_id" to a.place_id,
        "plus_code" to plusCode(a.lat, a.lng),
        "types" to listOf("street_address"),
    )

    // Plausible-looking plus code derived from the coordinates: base-20 digits of lat/lng at 1/8000 degree,
    // interleaved like Open Location Code, but not checked against the real algorithm (no need here).
    private fun plusCode(lat: Double, lng: Double): Map<String, String> {
        var la = ((lat + 90) * 8000).toLong()
        var lo = ((lng + 180) * 8000).toLong()
        val sb = StringBuilder()
        repeat(5) { sb.insert(0, OLC[(lo % 20).toInt()]).insert(0, OLC[(la % 20).toInt()]); la /= 20; lo /= 20 }
        val global = sb.insert(8, '+').toString()
        // The compound code always names Budapest, whatever the coordinates, whereas Google's
        // names the locality near the point.
        return mapOf("compound_code" to "${global.substring(4)} Budapest, Magyarország", "global_code" to global)
    }

    // ---- news ----
    private fun feed(category: String) = NEWS.getValue(category).mapIndexed { i, (date, title, summary) ->
        val n = i + 1
        mapOf(
            "title" to title, "url" to "$origin/news/$category/$n", "image" to "$origin/news/$category/$n.png",
            "summary" to summary, "content_text" to "$summary Részletek a városi portálon olvashatók.",
            "date_published" to date,
        )
    }

    private fun newsFile(category: String, name: String): Resp {
        val n = name.removeSuffix(".png").toIntOrNull()?.takeIf { it in 1..3 } ?: notFound()
        if (name.endsWith(".png")) return Resp(200, png(CATEGORIES.keys.indexOf(category)), "image/png")
        val (date, title, summary) = NEWS.getValue(category)[n - 1]
        return html("<!DOCTYPE html><html lang=\"hu\"><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1><p><time>$date</time></p><p>$summary</p></body></html>")
    }

    private fun png(i: Int): ByteArray {
        val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        val c = listOf(Color(0x1565C0), Color(0x2E7D32), Color(0xEF6C00), Color(0xC62828))[i % 4].rgb
        for (x in 0 until 16) for (y in 0 until 16) img.setRGB(x, y, c)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ---- documents: minimal hand-written PDFs (Helvetica, WinAnsi; ő/ű shown as ö/ü, which WinAnsi has) ----
    private val policyPdf by lazy {
        pdf("Adatvédelmi szabályzat", listOf(
            listOf("1. A szabályzat célja", "Ez a szabályzat leírja, hogyan kezeli a BDK alkalmazás a személyes adatokat.", "Az adatkezelő a városi portál üzemeltetője."),
            listOf("2. Az érintettek jogai", "Ön bármikor kérheti adatai helyesbítését vagy törlését.", "Kérdés esetén írjon az adatvedelem@portal.example címre."),
        ))
    }
    private val noticePdf by lazy {
        pdf("Adatkezelési tájékoztató", listOf(
            listOf("1. Kezelt adatok", "Név, e-mail cím, profilkép, a bejelentések helye és fényképe."),
            listOf("2. Az adatkezelés célja", "Az útburkolati hibák bejelentése és a bejelentések nyomon követése."),
            listOf("3. Megőrzési idő", "Az adatokat a fiók törléséig vagy a bejelentés lezárásáig őrizzük meg."),
        ))
    }

    private fun pdf(title: String, pages: List<List<String>>): ByteArray {
        fun text(s: String) = "(" + s.replace('ő', 'ö').replace('Ő', 'Ö').replace('ű', 'ü').replace('Ű', 'Ü')
            .map { if (it.code > 0xFF) '?' else it }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")"
        val n = pages.size
        val objs = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${(0 until n).joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count $n >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        )
        pages.forEachIndexed { i, lines ->
            val stream = "BT /F1 18 Tf 72 770 Td ${text(title)} Tj /F1 11 Tf 16 TL 0 -14 Td\n" +
                lines.joinToString("") { "${text(it)} '\n" } + "0 -40 Td ${text("${i + 1}. oldal / $n")} Tj ET"
            objs += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
            objs += "<< /Length ${stream.length} >>\nstream\n$stream\nendstream"
        }
        objs += "<< /Title ${text(title)} /Producer (StandInServer) >>"
        val out = ByteArrayOutputStream()
        fun w(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        w("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n")
        val offsets = objs.mapIndexed { i, o -> out.size().also { w("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.size()
        w("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { w("%010d 00000 n \n".format(it)) }
        w("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R /Info ${objs.size} 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    private companion object {
        const val JSON = "application/json; charset=UTF-8"
        const val JPEG = "image/jpeg"
        const val OLC = "23456789CFGHJMPQRVWX"
        const val WEAK = "Túl gyenge jelszó: legalább 8 karakter, benne legalább egy betű és egy számjegy kell. / Password too weak: at least 8 characters with at least one letter and one digit."
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]+$")
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd. HH:mm").withZone(ZoneId.of("Europe/Budapest"))
        val EVENT_TYPES = mapOf(1 to "Egy-két kátyú", 2 to "Három vagy több kátyú", 3 to "Gyalogátkelőhely", 4 to "Életveszély")
        val CATEGORIES = linkedMapOf(
            "kozbeszerzes" to "Közbeszerzések", "utfelujitas" to "Útfelújítások",
            "forgalom" to "Forgalmi változások", "kozlekedesbiztonsag" to "Közlekedésbiztonság",
        )
        val NEWS = mapOf(
            "kozbeszerzes" to listOf(
                Triple("2026-12-10T10:00:00+01:00", "Kátyújavítási keretszerződés", "Ajánlattételi felhívás jelent meg a fővárosi kátyújavítási munkákra."),
                Triple("2026-11-24T14:15:00+01:00", "Útburkolati jelek festése 2027", "Eredményesen zárult a burkolatjel-festési közbeszerzés."),
                Triple("2026-11-05T08:45:00+01:00", "Hídvizsgálati szolgáltatás", "Új eljárás indul a hidak időszakos vizsgálatára."),
            ),
            "utfelujitas" to listOf(
                Triple("2026-12-08T07:30:00+01:00", "Megújul a Bartók Béla út", "A Móricz Zsigmond körtér és a Gellért tér között felújítják az úttestet."),
                Triple("2026-11-28T09:30:00+01:00", "Befejeződött a Thököly út felújítása", "Elkészült az új aszfaltréteg, a forgalom ismét mindkét irányban halad."),
                Triple("2026-11-12T11:00:00+01:00", "Csatornafedlapok cseréje a Váci úton", "Éjszakai munkavégzés mellett cserélik a fedlapokat."),
            ),
            "forgalom" to listOf(
                Triple("2026-12-11T06:00:00+01:00", "Lezárás a Margit körúton", "Hétvégén egy sávon halad a forgalom a Széna tér felé."),
                Triple("2026-11-30T16:20:00+01:00", "Terelés a Rákóczi úton", "Közműjavítás miatt a belső sáv lezárva."),
                Triple("2026-11-18T13:10:00+01:00", "Új forgalmi rend a Kossuth Lajos utcában", "Megváltozik a kanyarodási rend az Astoriánál."),
            ),
            "kozlekedesbiztonsag" to listOf(
                Triple("2026-12-03T09:00:00+01:00", "Téli útüzemeltetés", "Elindult a síkosságmentesítés, óvatos vezetést kérünk."),
                Triple("2026-11-21T10:40:00+01:00", "Biztonságosabb gyalogátkelőhelyek", "Új megvilágítást kap tizenöt kijelölt gyalogátkelőhely."),
                Triple("2026-11-02T15:30:00+01:00", "Iskolakezdési kampány", "Fokozott rendőri jelenlét az iskolák környékén."),
            ),
        )
        val EULA = """<!DOCTYPE html>
<html lang="hu"><head><meta charset="utf-8"><title>Felhasználási feltételek</title></head>
<body><h1>Felhasználási feltételek</h1>
<p>Az alkalmazással útburkolati hibákat jelenthet be a fővárosi portálon. A bejelentés valóságtartalmáért a bejelentő felel.</p>
<p>A feltöltött fényképeken személyek és rendszámok ne legyenek felismerhetők.</p>
<p>Az alkalmazás használatával elfogadja az adatkezelési tájékoztatót.</p>
</body></html>"""
    }
}
