// Stand-in for the salon's API server (not the real one): JSON over HTTP on 127.0.0.1, per the app's API contract.
@file:JvmName("SalonServerKt")

package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

data class Sms(val phone: String, val code: String, val text: String)

/** One request: what is asked, by whom (on signed-in paths) and the cookie to set. */
class SalonCall(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val segments = exchange.requestURI.path.trim('/').split('/')
    val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }
        .let { runCatching { JSONObject(it) }.getOrElse { refuse(400, "BAD_REQUEST", "İstek okunamadı.") } }
    lateinit var session: JSONObject
    lateinit var account: JSONObject
    var cookie: String? = null
    val id get() = segments[1].toInt()
    val staff get() = account.has("barber_id")

    fun header(name: String) = exchange.requestHeaders.getFirst(name).orEmpty().trim()

    fun matches(route: String): Boolean {
        val parts = route.substringAfter(' ').split('/')
        return route.substringBefore(' ') == method && parts.size == segments.size &&
            parts.indices.all { parts[it] == segments[it] || parts[it] == "#" && segments[it].toIntOrNull() != null }
    }
}

class SalonServer(port: Int = 0) {
    private val lock = Any()
    private val state = SalonState(SalonState.seed())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val routes = LinkedHashMap<String, Pair<Boolean, SalonCall.() -> JSONObject>>()
    val url = "http://127.0.0.1:${server.address.port}"
    var accessTtlMillis = 15 * 60_000L
    val outbox: MutableList<Sms> = CopyOnWriteArrayList()

    // Hooks for tests in the same process; the records are live.
    val config: JSONObject get() = state.config
    val wheel: JSONObject get() = state.wheel
    val devices: List<JSONObject> get() = synchronized(lock) { state.devices.toList() }
    val deletions: List<JSONObject> get() = synchronized(lock) { state.deletions.toList() }
    fun account(phone: String): JSONObject = synchronized(lock) { state.byPhone(normalizePhone(phone)) ?: throw NoSuchElementException(phone) }
    fun appointment(id: Int): JSONObject? = synchronized(lock) { state.appointments.firstOrNull { it.getInt("id") == id } }
    fun inbox(phone: String): JSONArray = account(phone).getJSONArray("inbox")
    fun addInbox(phone: String, event: String, title: String, body: String, appointmentId: Int): JSONObject =
        synchronized(lock) { state.notify(account(phone), event, title, body, appointmentId) }
    fun sessions(phone: String): List<JSONObject> = synchronized(lock) { sessionsOf(account(phone)) }
    fun lastCode(phone: String): String = outbox.last { it.phone == normalizePhone(phone) }.code

    fun start() = apply { server.createContext("/", ::handle); server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var cookie: String? = null
        val reply = try {
            synchronized(lock) { SalonCall(exchange).let { call -> call.route().also { cookie = call.cookie } } }
        } catch (e: Fail) {
            status = e.status
            jsonOf("code" to e.code, "error" to e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            status = 500
            jsonOf("code" to "SERVER", "error" to "Sunucu hatası.")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        cookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun SalonCall.route(): JSONObject {
        if (header("X-Salon-ID") != config.str("brand_id")) refuse(404, "SALON_NOT_FOUND", "İşletme bulunamadı.")
        val (signed, handler) = routes.entries.firstOrNull { matches(it.key) }?.value ?: notFound()
        if (signed) {
            val token = header("Authorization").removePrefix("Bearer").trim()
            session = state.sessions.firstOrNull { token.isNotEmpty() && it.str("access_token") == token }
                ?: refuse(401, "UNAUTHORIZED", "Devam etmek için giriş yapın.")
            if (session.optBoolean("revoked")) refuse(401, "SESSION_REVOKED", "Oturumunuz kapatıldı. Lütfen yeniden giriş yapın.")
            if (System.currentTimeMillis() >= session.getLong("expires")) refuse(401, "TOKEN_EXPIRED", "Oturum süresi doldu.")
            account = state.account(session.put("last_seen", state.stamp()).getInt("account_id"))!!
            if (account.optBoolean("disabled")) refuse(403, "ACCOUNT_DISABLED", "Hesabınız kullanıma kapatıldı.")
        }
        return handler(this)
    }

    private fun notFound(): Nothing = refuse(404, "NOT_FOUND", "Kayıt bulunamadı.")

    private fun slotTaken(): Nothing = refuse(409, "SLOT_TAKEN", "Bu saat artık dolu. Başka bir saat seçin.")

    private fun sessionsOf(account: JSONObject) = state.sessions.filter { it.getInt("account_id") == account.getInt("id") && !it.optBoolean("revoked") }

    /** Fresh tokens and cookie for a session. */
    private fun SalonCall.issue(session: JSONObject): JSONObject {
        session.put("access_token", randomToken()).put("refresh_token", randomToken()).put("cookie", randomToken(16))
            .put("expires", System.currentTimeMillis() + accessTtlMillis)
        cookie = "pendik_session=${session.str("cookie")}; Path=/; HttpOnly"
        return jsonOf("auth" to JSONObject(session, arrayOf("access_token", "refresh_token")).put("expires_in", accessTtlMillis / 1000))
    }

    private fun SalonCall.logOut(sessions: List<JSONObject>) {
        sessions.forEach { it.put("revoked", true) }
        cookie = "pendik_session=; Path=/; Max-Age=0; HttpOnly"
    }

    private fun SalonCall.phone(): String {
        if (body.str("phone").isEmpty()) refuse(422, "PHONE_REQUIRED", "Telefon numaranızı girin.")
        return normalizePhone(body.str("phone")).takeIf { it.length == 12 && it.startsWith("90") }
            ?: refuse(422, "INVALID_PHONE", "Geçerli bir telefon numarası girin.")
    }

    /** Sends a new 6-digit code by SMS and keeps it, with what it confirms, under a random key. */
    private fun sendCode(phone: String, text: String, record: JSONObject = JSONObject()): String {
        val sms = Sms(phone, "%06d".format((0..999_999).random()), text).let { it.copy(text = "${it.text}: ${it.code}") }
        outbox += sms
        println("[SMS] $phone: ${sms.text}")
        return randomToken(16).also { state.codes[it] = record.put("phone", phone).put("code", sms.code).put("until", System.currentTimeMillis() + 300_000) }
    }

    private fun SalonCall.code(key: String) = state.codes[body.str(key)]
        ?.takeIf { it.str("code") == body.str("code") && it.getLong("until") > System.currentTimeMillis() && it.optInt("account_id") == (if (key == "change_id") account.getInt("id") else 0) }
        ?.also { state.codes.remove(body.str(key)) } ?: refuse(422, "INVALID_CODE", "Kod hatalı veya süresi dolmuş.")

    private fun SalonCall.taken(phone: String) = phone.also { if (state.byPhone(it) != null) refuse(409, "PHONE_TAKEN", "Bu telefon numarası başka bir hesapta kayıtlı.") }

    /** A customer's own appointments, or those with the staff member's barber. */
    private fun SalonCall.mine() = state.appointments.filter { it.getInt("account_id") == account.getInt("id") || it.getInt("barber_id") == account.optInt("barber_id", -1) }

    private fun SalonCall.appointment() = mine().firstOrNull { it.getInt("id") == id } ?: notFound()

    /** The barber id and service duration asked for by slots and next. */
    private fun SalonCall.asked() = state.barber(query["barber_id"]?.toIntOrNull() ?: 0).getInt("id") to state.service(query["service_id"]?.toIntOrNull() ?: 0).getInt("duration")

    private fun SalonCall.staffOnly() = if (staff) account.getInt("barber_id") else refuse(403, "FORBIDDEN", "Bu işlem için yetkiniz yok.")

    private fun SalonCall.closure(target: JSONObject): JSONObject {
        val merged = JSONObject(target.toString()).also { m -> listOf("date", "start", "end", "reason").filter(body::has).forEach { m.put(it, body.str(it)) } }
        val date = state.date(merged.str("date"))
        val (start, end) = listOf("start", "end").map { merged.str(it).ifEmpty { null }?.let(state::time).orEmpty() }
        if (start.isNotEmpty() && end.isNotEmpty() && start >= end) refuse(422, "INVALID_RANGE", "Bitiş saati başlangıçtan sonra olmalı.")
        return target.put("date", date.toString()).put("start", start).put("end", end).put("reason", merged.str("reason")).put("barber_id", staffOnly())
    }

    private fun SalonCall.ownClosure() = state.closures.firstOrNull { it.getInt("id") == id && it.getInt("barber_id") == staffOnly() } ?: notFound()

    private fun open(route: String, run: SalonCall.() -> JSONObject) = routes.put(route, false to run)

    private fun signed(route: String, run: SalonCall.() -> JSONObject) = routes.put(route, true to run)

    init {
        open("GET config") { jsonOf("config" to config) }
        open("GET catalog") { jsonOf("catalog" to state.catalog()) }
        open("POST auth/otp") { jsonOf("challenge" to sendCode(phone(), "Doğrulama kodunuz"), "resend_after" to 60) }
        open("POST auth/verify") {
            val phone = code("challenge").str("phone")
            val client = header("X-App-Client").ifEmpty { "unknown" }
            val session = jsonOf("id" to state.newId("session", state.sessions), "account_id" to (state.byPhone(phone) ?: state.newAccount(phone)).getInt("id"),
                "device_label" to "Android · $client", "client" to client, "last_seen" to state.stamp(), "revoked" to false)
            state.sessions += session
            issue(session)
        }
        open("POST auth/refresh") {
            val token = body.str("refresh_token")
            issue(state.sessions.firstOrNull { token.isNotEmpty() && it.str("refresh_token") == token && !it.optBoolean("revoked") }
                ?: refuse(401, "INVALID_REFRESH", "Oturum yenilenemedi. Lütfen yeniden giriş yapın."))
        }
        open("GET slots") { asked().let { (barber, duration) -> jsonOf("slots" to JSONArray(state.slots(barber, duration, state.date(query["date"].orEmpty())))) } }
        open("GET next") { asked().let { (barber, duration) -> jsonOf("next" to state.next(barber, duration)) } }
        signed("GET bootstrap") {
            jsonOf("config" to config, "catalog" to state.catalog(), "actor" to state.actor(account),
                "appointments" to JSONArray(mine().sortedByDescending { it.str("date") + it.str("time") }),
                "inbox" to JSONArray(account.objects("inbox").sortedByDescending { it.getInt("id") }))
                .also { if (staff) it.put("schedules", state.schedules(account.getInt("barber_id"))) }
        }
        signed("POST appointments") {
            val service = state.service(body.optInt("service_id"))
            val barber = state.barber(body.optInt("barber_id"))
            val date = state.date(body.str("date"))
            val time = state.time(body.str("time"))
            if (time !in state.slots(barber.getInt("id"), service.getInt("duration"), date)) slotTaken()
            // Staff book for the customer named in the body.
            val phone = normalizePhone(body.str("phone"))
            val item = state.appointment(state.newId("appointment", state.appointments), if (staff) state.byPhone(phone) else account,
                service, barber, date, time, "confirmed", body.str("notes"), body.str("name"), phone)
            state.appointments += item
            state.changed(item, "booked", "Randevu oluşturuldu", "Randevunuz oluşturuldu")
            jsonOf("appointment" to item, "message" to "Randevunuz oluşturuldu. Referans: ${item.str("reference")}")
        }
        signed("GET appointments/#") { jsonOf("appointment" to appointment()) }
        signed("POST appointments/#/cancel") {
            val item = appointment()
            if (!item.optBoolean("can_cancel")) refuse(422, "NOT_ALLOWED", "Bu randevu artık iptal edilemez.")
            jsonOf("appointment" to state.changed(item.put("status", "cancelled"), "cancelled", "İptal edildi", "Randevunuz iptal edildi"))
        }
        signed("POST appointments/#/reschedule") {
            val item = appointment()
            if (!item.optBoolean("can_reschedule")) refuse(422, "NOT_ALLOWED", "Bu randevunun zamanı değiştirilemez.")
            val date = state.date(body.str("date"))
            val time = state.time(body.str("time"))
            if (time !in state.slots(item.getInt("barber_id"), item.getInt("duration"), date, skip = id)) slotTaken()
            state.place(item, date, time)
            jsonOf("appointment" to state.changed(item, "rescheduled", "Yeni zaman: $date $time", "Randevunuz yeniden planlandı"))
        }
        signed("POST appointments/#/note") {
            jsonOf("appointment" to state.changed(appointment().put("notes", body.str("notes")), "note", "Not güncellendi", "Randevu notunuz güncellendi"))
        }
        signed("POST appointments/#/status") {
            staffOnly()
            val labels = mapOf("pending" to "Onay bekliyor", "confirmed" to "Onaylandı", "completed" to "Tamamlandı", "cancelled" to "İptal edildi")
            val label = labels[body.str("status")] ?: refuse(422, "INVALID_STATUS", "Geçersiz randevu durumu.")
            jsonOf("appointment" to state.changed(appointment().put("status", body.str("status")), "status", "Durum: $label", "Randevunuz güncellendi: $label"))
        }
        signed("POST inbox/read") {
            account.objects("inbox").filter { (body.optBoolean("all") || it.getInt("id") == body.optInt("id")) && it.isNull("read_at") }
                .forEach { it.put("read_at", state.stamp()) }
            jsonOf("ok" to true)
        }
        signed("PUT preferences") { jsonOf("preferences" to body.also { account.put("preferences", it) }) }
        signed("PUT favorites") {
            val ids = body.intsOf("barbers").distinct().filter { id -> state.barbers.any { it.getInt("id") == id } }
            jsonOf("favorites" to jsonOf("barbers" to JSONArray(ids)).also { account.put("favorites", it) })
        }
        signed("PUT profile") {
            if (body.has("name") && body.str("name").isEmpty()) refuse(422, "NAME_REQUIRED", "Ad soyad boş bırakılamaz.")
            if (body.str("email").isNotEmpty() && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(body.str("email"))) {
                refuse(422, "INVALID_EMAIL", "Geçerli bir e-posta adresi girin.")
            }
            // Staff set their notification phone here; a customer's phone changes only with an SMS code.
            if (staff && body.has("phone")) account.put("phone", phone().takeIf { it == account.str("phone") } ?: taken(phone()))
            listOf("name", "email").filter(body::has).forEach { account.put(it, body.str(it)) }
            if (staff && body.has("sms_notifications")) account.put("sms_notifications", body.flag("sms_notifications"))
            if (staff && body.has("personal_note")) account.put("personal_note", body.str("personal_note"))
            jsonOf("actor" to state.actor(account))
        }
        signed("POST profile/phone/start") {
            jsonOf("change_id" to sendCode(taken(phone()), "Telefon değişikliği kodunuz", jsonOf("account_id" to account.getInt("id"))))
        }
        signed("POST profile/phone/confirm") {
            val phone = taken(code("change_id").str("phone"))
            account.put("phone", phone)
            sessionsOf(account).filter { it !== session }.forEach { it.put("revoked", true) }
            jsonOf("ok" to true, "actor" to state.actor(account))
        }
        signed("GET rewards") { jsonOf("wallet" to state.wallet(account)) }
        signed("POST rewards/redeem") {
            val key = body.str("request_key")
            val wallet = account.getJSONObject("wallet")
            val redeems = account.getJSONObject("redeems")
            val coupon = if (redeems.has(key)) wallet.objects("coupons").first { it.getInt("id") == redeems.getInt(key) } else {
                val points = body.optInt("points")
                if (points <= 0) refuse(422, "INVALID_POINTS", "Geçerli bir puan girin.")
                if (points > wallet.getInt("balance")) refuse(422, "INSUFFICIENT_POINTS", "Yeterli puanınız yok.")
                val value = points * wallet.getDouble("point_value")
                state.points(account, -points, "Kupona çevrildi")
                state.coupon(account, "Puan kuponu", "amount", if (value % 1 == 0.0) value.toInt() else value, 90)
                    .also { if (key.isNotEmpty()) redeems.put(key, it.getInt("id")) }
            }
            jsonOf("wallet" to state.wallet(account), "coupon" to coupon)
        }
        signed("GET wheel") { jsonOf("wheel" to state.wheel(account)) }
        signed("POST wheel/spin") {
            val key = body.str("request_key")
            val spin = account.getJSONObject("wallet").objects("spins").firstOrNull { key.isNotEmpty() && it.str("request_key") == key } ?: state.spin(account, key)
            jsonOf("wheel" to state.wheel(account), "wallet" to state.wallet(account), "result" to JSONObject(spin, arrayOf("prize_id", "title")))
        }
        signed("GET sessions") {
            val rows = sessionsOf(account).map { JSONObject(it, arrayOf("id", "device_label", "client", "last_seen")) }
            jsonOf("current" to session.getInt("id"), "sessions" to JSONArray(rows))
        }
        signed("DELETE sessions/#") {
            (sessionsOf(account).firstOrNull { it.getInt("id") == id } ?: notFound()).put("revoked", true)
            jsonOf("ok" to true)
        }
        signed("POST logout") {
            logOut(if (body.optBoolean("all")) sessionsOf(account) else listOf(session))
            jsonOf("logged_out" to true)
        }
        signed("POST account/deletion") {
            if (body.str("confirmation").uppercase(Locale("tr")) != "SİL") refuse(422, "CONFIRMATION", "Onaylamak için SİL yazın.")
            state.deletions += jsonOf("id" to state.newId("deletion", state.deletions), "account_id" to account.getInt("id"),
                "phone" to account.str("phone"), "reason" to body.str("reason"), "created_at" to state.stamp())
            logOut(sessionsOf(account))
            jsonOf("logged_out" to true, "message" to "Hesap silme talebiniz alındı. En geç ${config.optInt("deletion_days", 7)} gün içinde sonuçlanacak.")
        }
        signed("POST devices") {
            val token = body.str("token").ifEmpty { refuse(422, "TOKEN_REQUIRED", "Bildirim anahtarı eksik.") }
            state.devices.removeAll { it.str("token") == token }
            state.devices += jsonOf("token" to token, "enabled" to body.optBoolean("enabled", true), "account_id" to account.getInt("id"),
                "phone" to account.str("phone"), "updated_at" to state.stamp())
            jsonOf("ok" to true)
        }
        signed("PUT schedules") {
            val barberId = staffOnly()
            val hours = body.optJSONObject("hours") ?: JSONObject()
            state.hours[barberId] = state.hours.getValue(barberId).map { row ->
                val day = hours.optJSONObject(row.getInt("weekday").toString()) ?: return@map row
                val (opens, closes) = listOf("opens", "closes").map { state.time(day.str(it).ifEmpty { row.str(it) }) }
                val pause = day.str("break_start").isNotEmpty() && !day.flag("no_break")
                val (from, to) = if (pause) listOf("break_start", "break_end").map { state.time(day.str(it)) } else listOf("", "")
                if (!day.flag("closed") && (opens >= closes || from > to)) refuse(422, "INVALID_HOURS", "Çalışma ve mola saatlerini kontrol edin.")
                jsonOf("weekday" to row.getInt("weekday"), "opens" to opens, "closes" to closes, "break_start" to from, "break_end" to to, "closed" to day.flag("closed"))
            }
            jsonOf("schedules" to state.schedules(barberId))
        }
        signed("POST closures") {
            staffOnly()
            jsonOf("closure" to closure(jsonOf("id" to state.newId("closure", state.closures))).also { state.closures += it })
        }
        signed("PUT closures/#") { jsonOf("closure" to closure(ownClosure())) }
        signed("DELETE closures/#") { jsonOf("ok" to state.closures.remove(ownClosure())) }
    }
}

/** Runs the stand-in on 127.0.0.1:8765 (or the port in args[0]) until stopped. */
fun main(args: Array<String>) {
    println("Salon stand-in server: ${SalonServer(args.firstOrNull()?.toInt() ?: 8765).start().url}")
    Thread.currentThread().join()
}
