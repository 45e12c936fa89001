// A stand-in for the app's own REST server (/api/v1), which can't be had here; the start and the
// tests run it on 127.0.0.1 and point the app at it. Only the calls and fields the app uses; every
// answer is computed from the in-memory state (seeded from stubs/server/seed.json) and the request.
//
// Accounts: the seed driver's phone logs in ("Already driving"). A new phone that registers becomes a
// fresh driver record (no names yet, 0 trips, member since today) on the same route: the seed's
// vehicle, learners, schools, documents on file and checklist serve every driver, so a new and an
// existing driver can both run every job. Trips, emergency contacts and push devices are per driver;
// checks and the hold are per vehicle (there is one), and it has at most one active trip: starting
// again returns that trip, as Home's "Continue Trip" expects.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ScholarApiStub private constructor(seedText: String, private val clock: Clock, port: Int) {
    private class Fail(val code: Int, msg: String) : Exception(msg)
    private fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)

    private val zone = ZoneId.of("Africa/Johannesburg") // the zone the app shows times in
    private val seed = Seed.parse(seedText, today())
    private val rnd = SecureRandom()
    private var seq = 0
    private val drivers = linkedMapOf(seed.driver.phone to seed.driver)
    private val codes = HashMap<String, Otp>()
    private val accessTokens = HashMap<String, Driver>()
    private val refreshTokens = HashMap<String, Driver>()
    private val trips = mutableListOf<Trip>()
    private val contacts = HashMap<String, MutableList<Contact>>()
    private val devices = mutableListOf<PushDevice>()
    private val panics = mutableListOf<PanicEvent>()
    private val checks = mutableListOf<VehicleCheck>()
    private var hold: Hold? = null
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { handle(it) }; executor = pool; start()
    }

    /** "http://127.0.0.1:PORT" (the host part) and "http://127.0.0.1:PORT/api/v1". */
    val hostUrl = "http://127.0.0.1:${http.address.port}"
    val baseUrl = "$hostUrl/api/v1"
    /** The seeded driver's phone, which can log in straight away. */
    val seedPhone: String get() = seed.driver.phone

    companion object {
        /** [port] 0 takes a free port; a restart passes the old one so the app's address stays. */
        fun start(seedFile: File = File("stubs/server/seed.json"), clock: Clock = Clock.systemUTC(), port: Int = 0) =
            startWithSeed(seedFile.readText(), clock, port)
        fun startWithSeed(seedJson: String, clock: Clock = Clock.systemUTC(), port: Int = 0) =
            ScholarApiStub(seedJson, clock, port).also { log("listening on ${it.baseUrl}") }
        private val ZA_PHONE = Regex("^\\+27\\d{9}$")
        private const val ENDED = "Your session has ended. Sign in again."
        private fun log(msg: String) = println("[stub-server] $msg")
    }

    fun stop() { http.stop(0); pool.shutdownNow() }

    // For the start and the tests
    /** The last one-time code issued for [phone] (what the SMS would carry). */
    @Synchronized fun lastCode(phone: String): String? = codes[phone]?.code
    /** Forgets every access token, as when a session ends; refresh tokens still work. */
    @Synchronized fun revokeAccessTokens() = accessTokens.clear()
    /** Forgets refresh tokens too, so the next call can't be refreshed. */
    @Synchronized fun revokeAllTokens() { accessTokens.clear(); refreshTokens.clear() }
    @Synchronized fun clearVehicleHold() { hold = null; log("vehicle hold cleared") }
    @Synchronized fun vehicleHoldItems(): List<String>? = hold?.items?.toList()
    @Synchronized fun activeTripId(): String? = trips.firstOrNull { it.active }?.id
    @Synchronized fun tripLocations(tripId: String): List<Fix> =
        trips.firstOrNull { it.id == tripId }?.fixes?.toList().orEmpty()
    /** childId → attendance status on that trip. */
    @Synchronized fun attendance(tripId: String): Map<String, String> =
        trips.firstOrNull { it.id == tripId }?.rows?.associate { it.learner.id to it.status }.orEmpty()
    @Synchronized fun panicEvents(): List<PanicEvent> = panics.toList()
    @Synchronized fun pushDevices(): List<PushDevice> = devices.toList()

    // HTTP
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val (code, body) = try {
            if (!path.startsWith("/api/v1/")) fail(404, "Not found")
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
            val token = ex.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")?.trim()
            val key = "${ex.requestMethod} ${path.removePrefix("/api/v1/").trim('/')}"
            synchronized(this) { route(key, JSONObject(text.ifEmpty { "{}" }), token) }
        } catch (e: Fail) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: JSONException) {
            400 to JSONObject().put("error", "The request is not valid JSON.")
        } catch (e: Exception) {
            500 to JSONObject().put("error", "Server error: $e")
        }
        log("${ex.requestMethod} $path -> $code")
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Matches "METHOD a/b" against a pattern whose `*` takes any one segment; gives the `*` parts. */
    private fun match(key: String, pattern: String): List<String>? {
        val a = key.split(' ', '/'); val p = pattern.split(' ', '/')
        if (a.size != p.size) return null
        return a.indices.mapNotNull { i -> if (p[i] == "*") a[i] else if (a[i] == p[i]) null else return null }
    }

    private fun route(k: String, b: JSONObject, token: String?): Pair<Int, Any> {
        when (k) {
            "POST auth/register" -> return register(b)
            "POST auth/login" ->
                return issue(phoneOf(b).also { if (it !in drivers) fail(404, "No account for this number. Choose New driver.") }, "login")
            "POST auth/otp/verify" -> return verify(b, "register")
            "POST auth/login/verify" -> return verify(b, "login")
            "POST auth/refresh" -> return 200 to tokens(refreshTokens[b.optString("refreshToken", "")] ?: fail(401, ENDED))
        }
        val d = token?.let { accessTokens[it] } ?: fail(401, ENDED)
        when (k) {
            "GET auth/me" -> return 200 to me(d)
            "POST push-devices/register" -> {
                val t = b.optString("fcmToken", "").ifBlank { fail(400, "fcmToken is required.") }
                devices.removeAll { it.fcmToken == t }
                devices += PushDevice(d.phone, t, b.optString("platform", "android"))
                return 200 to JSONObject().put("fcmToken", t)
            }
            "DELETE push-devices/register" -> {
                val t = b.optString("fcmToken", "")
                return 200 to JSONObject().put("removed", devices.removeAll { it.phone == d.phone && it.fcmToken == t })
            }
            "GET scholar/driver/home" -> return 200 to home(d)
            "GET scholar/driver/vehicle-check" -> return 200 to JSONObject().put("state", checkState()).put("items", arr(seed.checklist) {
                JSONObject().put("key", it.key).put("label", it.label).put("group", it.group).put("critical", it.critical)
            })
            "POST scholar/driver/vehicle-check" -> return submitCheck(d, b)
            "GET scholar/driver/schools" -> return 200 to arr(seed.schools.filter { s -> seed.learners.any { it.school === s } }) { s ->
                JSONObject().put("name", s.name).putIf("area", s.area).putIf("address", s.address).putIf("lat", s.lat)
                    .putIf("lng", s.lng).putIf("bellTime", s.bellTime)
                    .put("learners", arr(seed.learners.filter { it.school === s }) { it.fullName })
            }
            "GET scholar/driver/documents" -> return 200 to arr(seed.documents) {
                JSONObject().put("label", it.label).put("status", docStatus(it))
                    .putIf("expiresAt", it.expiresAt?.toString()).putIf("note", it.note)
            }
            "GET scholar/driver/emergency-contacts" -> return 200 to arr(contacts[d.id].orEmpty(), ::contactJson)
            "POST scholar/driver/emergency-contacts" -> {
                val name = b.optString("name", "").trim(); val phone = b.optString("phone", "").trim()
                if (name.length < 2) fail(400, "Type the person's name.")
                if (!ZA_PHONE.matches(phone)) fail(400, "Type a South African number, e.g. +27821234567.")
                val list = contacts.getOrPut(d.id) { mutableListOf() }
                if (list.size >= 3) fail(409, "You can have at most 3 emergency contacts. Remove one first.")
                return 201 to contactJson(Contact("ec-${++seq}", name, phone).also { list += it })
            }
            "POST scholar/panic-events" -> {
                if (!b.has("latitude") || !b.has("longitude")) fail(400, "latitude and longitude are required.")
                val e = PanicEvent("pe-${++seq}", d.phone, b.getDouble("latitude"), b.getDouble("longitude"),
                    b.s("scholarTripId"), now())
                panics += e
                log("PANIC ${e.id} from ${e.phone} at ${e.lat},${e.lng} trip=${e.tripId ?: "-"}")
                return 201 to JSONObject().put("id", e.id).put("receivedAt", e.at.toString())
            }
            "GET scholar/trips" -> return 200 to arr(trips.filter { it.driver === d }.sortedByDescending { it.startedAt }, ::tripJson)
            "POST scholar/trips" -> return startTrip(d)
        }
        match(k, "DELETE scholar/driver/emergency-contacts/*")?.let { (id) ->
            if (contacts[d.id]?.removeAll { it.id == id } != true) fail(404, "No such contact.")
            return 200 to JSONObject().put("id", id).put("removed", true)
        }
        match(k, "GET scholar/trips/*")?.let { (id) -> return 200 to tripJson(trip(d, id)) }
        match(k, "POST scholar/trips/*/end")?.let { (id) ->
            val t = trip(d, id)
            if (t.active) { t.endedAt = now(); log("trip ${t.id} ended") }
            return 200 to tripJson(t)
        }
        match(k, "POST scholar/trips/*/location")?.let { (id) ->
            val t = trip(d, id)
            if (!t.active) fail(400, "Trip is not active")
            if (!b.has("lat") || !b.has("lng")) fail(400, "lat and lng are required.")
            t.fixes += Fix(b.getDouble("lat"), b.getDouble("lng"), now())
            return 200 to JSONObject().put("tripId", t.id).put("fixes", t.fixes.size)
        }
        match(k, "POST scholar/trips/*/attendance/*/*")?.let { (id, child, action) -> return 200 to mark(trip(d, id), child, action, b) }
        fail(404, "Not found: $k")
    }

    private fun <T> arr(xs: Iterable<T>, f: (T) -> Any) = JSONArray().also { a -> xs.forEach { a.put(f(it)) } }
    private fun contactJson(c: Contact) = JSONObject().put("id", c.id).put("name", c.name).put("phone", c.phone)

    // Auth
    private fun phoneOf(b: JSONObject) =
        b.optString("phone", "").trim().also { if (!ZA_PHONE.matches(it)) fail(400, "Use a South African number like +27821234567.") }

    private fun issue(phone: String, purpose: String): Pair<Int, Any> {
        val code = "%06d".format(rnd.nextInt(1_000_000))
        codes[phone] = Otp(code, purpose)
        log("OTP for $phone : $code")
        return 200 to JSONObject().put("phone", phone).put("codeSent", true)
    }

    private fun register(b: JSONObject): Pair<Int, Any> {
        val phone = phoneOf(b)
        if (b.optString("role") != "DRIVER") fail(400, "Only drivers can sign up here.")
        val c = b.optJSONArray("consents") ?: JSONArray()
        val kyc = (0 until c.length()).mapNotNull { c.optJSONObject(it) }
            .any { it.optString("purpose") == "KYC_IDENTITY" && it.optBoolean("granted") }
        if (!kyc) fail(400, "Consent to the identity check is needed to sign up.")
        val known = drivers[phone]
        if (known != null && known.verified) fail(409, "This number already has an account. Choose Already driving.")
        if (known == null) drivers[phone] = Driver("drv-${++seq}", phone, null, null, null, 0, today().toString(), verified = false)
        return issue(phone, "register")
    }

    /** A code checks only on the verify call matching the request that issued it, and only once. */
    private fun verify(b: JSONObject, purpose: String): Pair<Int, Any> {
        val phone = phoneOf(b)
        val otp = codes[phone]
        if (otp == null || otp.purpose != purpose || otp.code != b.optString("code", "").trim())
            fail(400, "That code is not right. Check the SMS and try again.")
        if (otp.used) fail(400, "That code was already used. Ask for a new one.")
        otp.used = true
        return 200 to tokens(drivers.getValue(phone).also { it.verified = true })
    }

    private fun token() = ByteArray(24).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun tokens(d: Driver): JSONObject {
        val a = token(); val r = token()
        accessTokens[a] = d; refreshTokens[r] = d
        return JSONObject().put("accessToken", a).put("refreshToken", r)
    }

    private fun me(d: Driver) = JSONObject().put("phone", d.phone)
        .putIf("firstName", d.firstName).putIf("lastName", d.lastName).putIf("rating", d.rating)
        .put("totalTrips", d.earlierTrips + trips.count { it.driver === d && !it.active }).put("memberSince", d.memberSince)

    // Clearance, vehicle check, home
    private fun now(): Instant = clock.instant().truncatedTo(ChronoUnit.MILLIS)
    private fun today(): LocalDate = LocalDate.ofInstant(clock.instant(), zone)
    private fun isToday(t: Instant) = LocalDate.ofInstant(t, zone) == today()
    private fun fmt(t: Instant?, p: String = "HH:mm") = t?.atZone(zone)?.format(DateTimeFormatter.ofPattern(p))

    private fun docStatus(doc: DriverDoc): String = when {
        doc.pending -> "PENDING"
        doc.expiresAt == null -> "MISSING"
        doc.expiresAt.isBefore(today()) -> "EXPIRED"
        !doc.expiresAt.isAfter(today().plusDays(30)) -> "EXPIRING"
        else -> "OK"
    }

    /** Why the driver may not start a school trip: expired or missing documents, a held vehicle. */
    private fun reasons(): List<String> = seed.documents.mapNotNull {
        when (docStatus(it)) {
            "EXPIRED" -> "${it.label} expired on ${it.expiresAt}"
            "MISSING" -> "${it.label} is missing"
            else -> null
        }
    } + listOfNotNull(hold?.let { "Vehicle held since ${fmt(it.since, "yyyy-MM-dd HH:mm")}: ${it.items.joinToString(", ")}" })

    /** Today's last pre-trip check and the hold, in the shape Home and the check screen both read. */
    private fun checkState(): JSONObject {
        val c = checks.lastOrNull { isToday(it.at) }
        val o = JSONObject().put("doneToday", c != null).put("passed", c != null && c.criticalFailed == 0)
            .putIf("at", fmt(c?.at)).put("defects", c?.defects ?: 0)
        hold?.let { o.put("blocked", JSONObject().put("since", fmt(it.since, "yyyy-MM-dd HH:mm")).put("items", arr(it.items) { s -> s })) }
        return o
    }

    /** Every checklist item must be answered; a failed critical item holds the vehicle. */
    private fun submitCheck(d: Driver, b: JSONObject): Pair<Int, Any> {
        val a = b.optJSONArray("items") ?: JSONArray()
        val answers = (0 until a.length()).mapNotNull { a.optJSONObject(it) }.associateBy { it.optString("key") }
        val open = seed.checklist.filter { it.key !in answers }
        if (open.isNotEmpty()) fail(400, "Answer every item: " + open.joinToString { it.label })
        val failed = seed.checklist.filter { !answers.getValue(it.key).optBoolean("ok", false) }
        val critical = failed.filter { it.critical }
        val at = now()
        checks += VehicleCheck(at, failed.size, critical.size, if (b.has("odometerKm")) b.optInt("odometerKm") else null, b.s("notes"))
        if (critical.isNotEmpty()) {
            val h = hold ?: Hold(at, mutableListOf()).also { hold = it }
            critical.forEach { if (it.label !in h.items) h.items += it.label }
        }
        log("vehicle check by ${d.phone}: ${failed.size} defect(s), ${critical.size} critical, held=${hold != null}")
        return 200 to JSONObject().put("criticalFailed", critical.size).put("defects", failed.size)
    }

    private fun home(d: Driver): JSONObject {
        val active = trips.firstOrNull { it.active && it.driver === d }
        val trip = active ?: trips.lastOrNull { it.driver === d && isToday(it.startedAt) } // today's trip
        fun row(l: Learner) = trip?.rows?.firstOrNull { it.learner === l }
        val learners = arr(seed.learners) { l ->
            val r = row(l)
            childJson(l).putIf("pickupTime", l.pickupTime)
                .put("status", if (r == null || r.status == "ABSENT") "WAITING" else r.status)
                .putIf("pickedUpAt", fmt(r?.boardedAt)).putIf("droppedOffAt", fmt(r?.alightedAt))
        }
        // Pickups by time, then the schools by bell time; a stop is done once its learners are handled.
        fun stop(time: String?, type: String, title: String, sub: String?, lat: Double?, lng: Double?, n: Int, done: Boolean) =
            JSONObject().put("time", time ?: "").put("type", type).put("title", title).put("subtitle", sub ?: "")
                .putIf("lat", lat).putIf("lng", lng).put("learners", n).put("state", if (done) "done" else "upcoming")
        val stops = seed.learners.sortedBy { it.pickupTime }.map { l ->
            stop(l.pickupTime, "pickup", l.fullName, l.pickupAddress, l.lat, l.lng, 1, (row(l)?.status ?: "ABSENT") != "ABSENT")
        } + seed.schools.sortedBy { it.bellTime }.mapNotNull { s ->
            val ls = seed.learners.filter { it.school === s }
            if (ls.isEmpty()) null
            else stop(s.bellTime, "school", s.name, s.address, s.lat, s.lng, ls.size,
                trip != null && ls.all { row(it)?.status == "DROPPED_OFF" || row(it)?.status == "NOT_AT_PICKUP" })
        }
        if (active != null) stops.firstOrNull { it.getString("state") != "done" }?.put("state", "next")
        val v = seed.vehicle
        return JSONObject().put("driver", JSONObject().putIf("firstName", d.firstName).putIf("lastName", d.lastName))
            .put("cleared", reasons().let { r ->
                JSONObject().put("ok", r.isEmpty()).put("title", if (r.isEmpty()) "Cleared to drive" else "Not cleared to drive")
                    .put("detail", if (r.isEmpty()) "Your documents are valid and your vehicle is cleared."
                        else "Scholar Control must clear you before a school trip can start.")
                    .put("reasons", arr(r) { it })
            })
            .put("vehicle", JSONObject().put("registration", v.registration).putIf("make", v.make)
                .putIf("model", v.model).putIf("colour", v.colour).put("seats", v.seats))
            .putIf("activeTripId", active?.id).put("learners", learners).put("schedule", arr(stops) { it })
            .put("vehicleCheck", checkState())
    }

    // Trips and attendance
    private fun trip(d: Driver, id: String) = trips.firstOrNull { it.id == id && it.driver === d } ?: fail(404, "No such trip.")

    private fun startTrip(d: Driver): Pair<Int, Any> {
        trips.firstOrNull { it.active }?.let {
            if (it.driver === d) return 200 to tripJson(it)
            fail(409, "The vehicle is already on a trip with another driver.")
        }
        reasons().let { if (it.isNotEmpty()) fail(409, "You can't start a school trip: " + it.joinToString("; ")) }
        val t = Trip("trip-${++seq}", d, seed.vehicle.id, now())
        seed.learners.sortedBy { it.pickupTime }.forEach { t.rows += Attendance("att-${++seq}", t.id, it) }
        trips += t
        log("trip ${t.id} started by ${d.phone} with ${t.rows.size} learners")
        return 201 to tripJson(t)
    }

    private fun mark(t: Trip, childId: String, action: String, b: JSONObject): JSONObject {
        val r = t.rows.firstOrNull { it.learner.id == childId } ?: fail(404, "That learner is not on this trip.")
        if (!t.active) fail(400, "Trip is not active")
        val name = r.learner.fullName
        when (action) {
            "board" -> {
                if (r.status != "ABSENT" && r.status != "NOT_AT_PICKUP") fail(409, "$name has already boarded.")
                r.status = "ONBOARD"; r.boardedAt = now(); r.boardedLocation = b.s("location")
            }
            "dropoff" -> {
                if (r.status != "ONBOARD") fail(409, "$name is not on board.")
                r.status = "DROPPED_OFF"; r.alightedAt = now()
            }
            "not-at-pickup" -> {
                if (r.status != "ABSENT") fail(409, "$name has already been marked.")
                r.status = "NOT_AT_PICKUP"
            }
            else -> fail(404, "Not found: $action")
        }
        return rowJson(r)
    }

    private fun childJson(l: Learner) = JSONObject().put("id", l.id).put("fullName", l.fullName).putIf("grade", l.grade)
        .put("school", l.school.name).putIf("pickupAddress", l.pickupAddress)

    private fun rowJson(r: Attendance) = JSONObject().put("id", r.id).put("scholarTripId", r.tripId).put("childId", r.learner.id)
        .put("child", childJson(r.learner).putIf("dropoffAddress", r.learner.school.address)).put("status", r.status)
        .putIf("boardedAt", r.boardedAt?.toString()).putIf("alightedAt", r.alightedAt?.toString())
        .putIf("boardingNotes", r.learner.boardingNotes)

    private fun tripJson(t: Trip) = JSONObject().put("id", t.id).put("driverId", t.driver.id).put("vehicleId", t.vehicleId)
        .put("status", if (t.active) "ACTIVE" else "COMPLETED").put("startedAt", t.startedAt.toString())
        .putIf("endedAt", t.endedAt?.toString()).put("attendance", arr(t.rows, ::rowJson))
}
