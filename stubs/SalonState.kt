// Stand-in for the salon's API server (not the real one): its in-memory state, loaded from seed.json, and its rules.
package stubs

import java.io.File
import java.security.SecureRandom
import java.time.DayOfWeek.MONDAY
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.IsoFields
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.json.JSONObject

class Fail(val status: Int, val code: String, message: String) : Exception(message)

fun refuse(status: Int, code: String, message: String): Nothing = throw Fail(status, code, message)

/** "0555 111 22 33", "5551112233" and "+90 555 111 2233" all give "905551112233". */
fun normalizePhone(value: String) = value.filter(Char::isDigit).trimStart('0').let { if (it.length == 10) "90$it" else it }

private val random = SecureRandom()

fun randomToken(bytes: Int = 24) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

fun jsonOf(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key).trim()

fun JSONObject.objects(key: String) = optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject) }.orEmpty()

fun JSONObject.intsOf(key: String) = optJSONArray(key)?.let { a -> (0 until a.length()).map(a::optInt) }.orEmpty()

/** true, 1, "1" and "true" count as set: the app's editors send toggles as "1"/"0". */
fun JSONObject.flag(key: String) = opt(key).let { it == true || it == 1 || it == "1" || it == "true" }

fun minutes(time: String) = LocalTime.parse(time).toSecondOfDay() / 60

fun clock(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)

class SalonState(seed: JSONObject) {
    val config: JSONObject = seed.getJSONObject("config")
    val zone: ZoneId = ZoneId.of(config.str("timezone"))
    val services = seed.objects("services")
    val barbers = seed.objects("barbers")
    val hours = mutableMapOf<Int, List<JSONObject>>()
    val closures = seed.objects("closures").toMutableList()
    val wheel: JSONObject = seed.getJSONObject("wheel")
    val accounts = seed.objects("accounts").toMutableList()
    val appointments = mutableListOf<JSONObject>()
    val sessions = mutableListOf<JSONObject>()
    val devices = mutableListOf<JSONObject>()
    val deletions = mutableListOf<JSONObject>()
    val codes = mutableMapOf<String, JSONObject>()
    private val defaults = seed
    private val lastIds = mutableMapOf<String, Int>()

    init {
        dated(seed)
        barbers.forEach { barber ->
            val week = barber.remove("week") as JSONObject
            hours[barber.getInt("id")] = (1..7).map { day ->
                JSONObject(week, arrayOf("opens", "closes", "break_start", "break_end")).put("weekday", day).put("closed", day in week.intsOf("closed"))
            }
        }
        accounts.forEach(::complete)
        seed.objects("appointments").forEach { a ->
            val item = appointment(a.getInt("id"), account(a.getInt("account_id")), service(a.getInt("service_id")),
                barber(a.getInt("barber_id")), date(a.str("date")), a.str("time"), a.str("status"), a.str("notes"))
            history(item, "Randevu oluşturuldu", a.str("booked"))
            if (item.str("status") == "completed") history(item, "Tamamlandı", "${item.str("date")} ${item.str("end_time")}")
            appointments += item
        }
    }

    /** Seed strings "@N" and "@N HH:mm" are dates N days from today in the salon's timezone. */
    private fun dated(value: Any?): Any? = when (value) {
        is JSONObject -> value.apply { keys().asSequence().toList().forEach { put(it, dated(get(it))) } }
        is JSONArray -> value.apply { (0 until length()).forEach { put(it, dated(get(it))) } }
        is String -> if (value.startsWith("@")) value.drop(1).split(' ', limit = 2).let { (listOf(day(it[0].toInt()).toString()) + it.drop(1)).joinToString(" ") } else value
        else -> value
    }

    fun now(): ZonedDateTime = ZonedDateTime.now(zone)

    fun today(): LocalDate = now().toLocalDate()

    fun day(offset: Int): LocalDate = today().plusDays(offset.toLong())

    fun stamp(): String = now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

    /** Ids only grow, so a deleted record's id is never given again. */
    fun newId(kind: String, existing: Collection<JSONObject>): Int =
        (maxOf(lastIds[kind] ?: 0, existing.maxOfOrNull { it.optInt("id") } ?: 0) + 1).also { lastIds[kind] = it }

    fun date(value: String): LocalDate = runCatching { LocalDate.parse(value) }.getOrElse { refuse(422, "INVALID_DATE", "Geçerli bir tarih seçin.") }

    fun time(value: String): String = runCatching { LocalTime.parse(value.take(5)).toString() }.getOrElse { refuse(422, "INVALID_TIME", "Geçerli bir saat seçin.") }

    fun service(id: Int) = services.firstOrNull { it.getInt("id") == id } ?: refuse(422, "UNKNOWN_SERVICE", "Hizmet bulunamadı.")

    fun barber(id: Int) = barbers.firstOrNull { it.getInt("id") == id } ?: refuse(422, "UNKNOWN_BARBER", "Kuaför bulunamadı.")

    fun account(id: Int) = accounts.firstOrNull { it.getInt("id") == id }

    fun byPhone(phone: String) = accounts.firstOrNull { it.str("phone") == phone }

    /** Gives an account what it lacks: preferences, favorites, wallet (with its spins), inbox, redeem keys. */
    private fun complete(account: JSONObject) {
        if (!account.has("preferences")) account.put("preferences", JSONObject(defaults.getJSONObject("preferences").toString()))
        if (!account.has("favorites")) account.put("favorites", jsonOf("barbers" to JSONArray()))
        val wallet = account.optJSONObject("wallet") ?: JSONObject()
        wallet.put("enabled", wallet.optBoolean("enabled", true)).put("balance", wallet.optInt("balance"))
            .put("point_value", wallet.optDouble("point_value", defaults.getDouble("point_value")))
        listOf("coupons", "credits", "ledger", "spins").forEach { if (!wallet.has(it)) wallet.put(it, JSONArray()) }
        account.put("wallet", wallet).put("inbox", account.optJSONArray("inbox") ?: JSONArray()).put("redeems", JSONObject())
    }

    fun newAccount(phone: String) = jsonOf("id" to newId("account", accounts), "role" to "customer", "name" to "", "phone" to phone, "email" to "")
        .also { complete(it); accounts += it }

    fun actor(account: JSONObject) = JSONObject(account, (listOf("id", "role", "name", "phone", "email", "preferences", "favorites") +
        if (account.has("barber_id")) listOf("barber_id", "barber_name", "sms_notifications", "personal_note") else emptyList()).toTypedArray())

    fun catalog() = jsonOf("services" to JSONArray(services), "barbers" to JSONArray(barbers))

    fun schedules(barberId: Int) = jsonOf("hours" to JSONArray(hours.getValue(barberId)),
        "closures" to JSONArray(closures.filter { it.getInt("barber_id") == barberId }.sortedBy { it.str("date") + it.str("start") }))

    fun appointment(id: Int, account: JSONObject?, service: JSONObject, barber: JSONObject, date: LocalDate, time: String,
                    status: String, notes: String, name: String = "", phone: String = "") = jsonOf(
        "id" to id, "reference" to "PK-${1000 + id}", "account_id" to (account?.getInt("id") ?: 0),
        "service_id" to service.getInt("id"), "service" to service.str("title"), "barber_id" to barber.getInt("id"),
        "barber" to barber.str("name"), "duration" to service.getInt("duration"), "price" to service.get("price"),
        "status" to status, "notes" to notes, "name" to (account?.str("name") ?: name), "phone" to (account?.str("phone") ?: phone),
        "reminders" to JSONArray(listOf(1440, 60)), "history" to JSONArray(),
    ).also { place(it, date, time); flags(it) }

    fun place(item: JSONObject, date: LocalDate, time: String) {
        val start = date.atTime(LocalTime.parse(time)).atZone(zone).toOffsetDateTime()
        item.put("date", date.toString()).put("time", time).put("end_time", clock(minutes(time) + item.getInt("duration")))
            .put("start", start.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
    }

    fun flags(item: JSONObject) = (item.str("status") in listOf("pending", "confirmed")).let { item.put("can_cancel", it).put("can_reschedule", it) }

    fun history(item: JSONObject, label: String, at: String = stamp()) = item.getJSONArray("history").put(jsonOf("at" to at, "label" to label))

    /** Records a change: flags, history and an inbox item for the appointment's customer. */
    fun changed(item: JSONObject, event: String, label: String, title: String) = item.also {
        flags(item)
        history(item, label)
        val body = "${item.str("service")} · ${item.str("date")} ${item.str("time")} · ${item.str("barber")}"
        account(item.getInt("account_id"))?.let { notify(it, event, title, body, item.getInt("id")) }
    }

    fun notify(account: JSONObject, event: String, title: String, body: String, appointmentId: Int) = jsonOf(
        "id" to newId("inbox", accounts.flatMap { it.objects("inbox") }), "event" to event, "title" to title, "body" to body,
        "due_at" to stamp(), "read_at" to null, "appointment_id" to appointmentId,
    ).also { account.getJSONArray("inbox").put(it) }

    /** Free starts from the barber's hours in 30-minute steps, clear of bookings, closures, the break and times past. */
    fun slots(barberId: Int, duration: Int, date: LocalDate, skip: Int = 0): List<String> {
        val row = hours.getValue(barberId)[date.dayOfWeek.value - 1]
        if (row.optBoolean("closed") || date < today()) return emptyList()
        val day = date.toString()
        val busy = appointments.filter { it.getInt("barber_id") == barberId && it.str("date") == day && it.str("status") != "cancelled" && it.getInt("id") != skip }
            .map { minutes(it.str("time")) to minutes(it.str("end_time")) } +
            closures.filter { it.getInt("barber_id") == barberId && it.str("date") == day }
                .map { (it.str("start").ifEmpty { null }?.let(::minutes) ?: 0) to (it.str("end").ifEmpty { null }?.let(::minutes) ?: 1440) } +
            listOfNotNull(row.str("break_start").ifEmpty { null }?.let { minutes(it) to minutes(row.str("break_end")) })
        val past = if (date == today()) now().toLocalTime().toSecondOfDay() / 60 else -1
        return (minutes(row.str("opens"))..minutes(row.str("closes")) - duration step 30)
            .filter { start -> start > past && busy.none { (from, to) -> start < to && from < start + duration } }.map(::clock)
    }

    fun next(barberId: Int, duration: Int): JSONObject = (0..59).asSequence().map(::day)
        .firstNotNullOfOrNull { date -> slots(barberId, duration, date).firstOrNull()?.let { jsonOf("date" to date.toString(), "time" to it) } } ?: JSONObject()

    fun wallet(account: JSONObject): JSONObject {
        val wallet = account.getJSONObject("wallet")
        wallet.objects("coupons").filter { it.str("status") == "available" && it.str("expires_at") < stamp() }.forEach { it.put("status", "expired") }
        return JSONObject(wallet.toString()).apply { remove("spins") }
    }

    fun coupon(account: JSONObject, title: String, type: String, value: Number, days: Int) = jsonOf(
        "id" to newId("coupon", accounts.flatMap { it.getJSONObject("wallet").objects("coupons") }), "code" to "PK" + randomToken(3).uppercase(),
        "title" to title, "type" to type, "value" to value, "status" to "available", "expires_at" to "${day(days)} 23:59",
        "min_spend" to 0, "max_discount" to null,
    ).also { account.getJSONObject("wallet").getJSONArray("coupons").put(it) }

    /** Adds points, or spends them (negative) from the credits that expire first, with a ledger line. */
    fun points(account: JSONObject, points: Int, reason: String, days: Int = 365) {
        val wallet = account.getJSONObject("wallet")
        val credits = wallet.objects("credits").sortedBy { it.str("expires_at") } +
            listOfNotNull(jsonOf("remaining" to points, "expires_at" to "${day(days)} 23:59").takeIf { points > 0 })
        var owed = -points
        credits.forEach { val used = owed.coerceIn(0, it.getInt("remaining")); it.put("remaining", it.getInt("remaining") - used); owed -= used }
        wallet.put("balance", wallet.getInt("balance") + points).put("credits", JSONArray(credits.filter { it.getInt("remaining") > 0 }))
            .put("ledger", JSONArray(listOf(jsonOf("points" to points, "reason" to reason, "created_at" to stamp())) + wallet.objects("ledger")))
    }

    /** Spins left today and this ISO week, from the spins made against the limits. */
    fun wheel(account: JSONObject): JSONObject {
        val today = today()
        val week = { d: LocalDate -> d.get(IsoFields.WEEK_BASED_YEAR) * 100 + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) }
        val spins = account.getJSONObject("wallet").objects("spins").map { LocalDate.parse(it.str("at").take(10)) }
        val weekly = (wheel.optInt("weekly_limit") - spins.count { week(it) == week(today) }).coerceAtLeast(0)
        val daily = (wheel.optInt("daily_limit") - spins.count { it == today }).coerceIn(0, weekly)
        val next = if (weekly == 0) "${today.with(TemporalAdjusters.next(MONDAY))} 00:00" else if (daily == 0) "${today.plusDays(1)} 00:00" else stamp()
        return jsonOf("enabled" to wheel.optBoolean("enabled"), "prizes" to wheel.getJSONArray("prizes"), "daily_remaining" to daily,
            "weekly_remaining" to weekly, "next_spin" to next, "cost_points" to 0)
    }

    /** Draws a prize by chance_percent, pays it out and records the spin. */
    fun spin(account: JSONObject, key: String): JSONObject {
        if (!wheel.optBoolean("enabled") || wheel(account).getInt("daily_remaining") <= 0) refuse(422, "LIMIT", "Çevirme hakkınız kalmadı.")
        val prizes = wheel.objects("prizes")
        var roll = random.nextInt(prizes.sumOf { it.optInt("chance_percent") }.coerceAtLeast(1))
        val prize = prizes.firstOrNull { roll -= it.optInt("chance_percent"); roll < 0 } ?: prizes.last()
        val (type, value, days) = Triple(prize.str("type"), prize.optInt("value"), prize.optInt("valid_days"))
        if (type == "percent" || type == "amount") coupon(account, prize.str("title"), type, value, days)
        if (type == "points") points(account, value, "Hediye çarkı: ${prize.str("title")}", days.takeIf { it > 0 } ?: 365)
        return jsonOf("request_key" to key, "at" to stamp(), "prize_id" to prize.getInt("id"), "title" to prize.str("title"))
            .also { account.getJSONObject("wallet").getJSONArray("spins").put(it) }
    }

    companion object {
        /** The classpath resource /seed.json, else stubs/seed.json under the working directory. */
        fun seed() = JSONObject(SalonState::class.java.getResource("/seed.json")?.readText() ?: File("stubs/seed.json").readText())
    }
}
