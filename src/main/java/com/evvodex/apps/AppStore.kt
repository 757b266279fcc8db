/*
 * Holds the app's server-backed state as one JSON tree that Compose UI reads, and routes calls to
 * the server through it. init shows a cached tree, then refresh loads what the server config
 * allows and replaces data whole. request sends calls on the IO dispatcher, refuses them while
 * offline, and in preview builds answers them from previewAction instead. mutate sends a change,
 * stores any returned auth, then either resets to a signed-out tree or reloads. The getters below
 * read parts of data, so their values follow each reassignment of data.
 */
package com.evvodex.apps

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AppStore(val context: Context) {
    var staff = false; private set
    val api = AppApi(context)
    /**
     * Compose sees a change only when data is assigned a new object, so edits are made on a copy
     * and then assigned, as in localPreferences and previewAction.
     */
    var data by mutableStateOf(JSONObject()); private set
    var busy by mutableStateOf(false); private set
    var offline by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    val config get() = obj(data, "config")
    val actor get() = obj(data, "actor")
    val authenticated get() = api.loggedIn()
    val appointments get() = list(data, "appointments")
    val services get() = list(obj(data, "catalog"), "services")
    val barbers get() = list(obj(data, "catalog"), "barbers")
    /**
     * A feature missing from config.features counts as enabled.
     */
    fun feature(id: String) = obj(config, "features").optBoolean(id, true)
    /**
     * With no staff_actions array every action is allowed; once the array exists, only the ids
     * listed in it are.
     */
    fun action(id: String) = config.optJSONArray("staff_actions")?.let { a -> (0 until a.length()).any { a.optString(it) == id } } ?: true

    // In debug builds against an emulator, the host machine is reached through 10.0.2.2
    fun localUrl(url: String) = if (BuildConfig.DEBUG && AppApi.apiBase().contains("10.0.2.2")) url.replace("http://127.0.0.1:8765", "http://10.0.2.2:8765") else url

    /**
     * A cached tree is shown only when its config brand_id matches the expected value, and it is
     * marked offline so request refuses calls until refresh succeeds.
     */
    suspend fun init() {
        val cached = api.vault.get("cache")
        if (cached.isNotBlank()) try { JSONObject(cached).also { if (text(obj(it, "config"), "brand_id") == "pendik-kuafor") { data = it; offline = true } } } catch (_: Exception) {}
        refresh()
    }

    /**
     * Errors end up in error and offline instead of being thrown, so callers such as mutate go on
     * after a failed reload.
     */
    suspend fun refresh() {
        busy = true; error = ""
        try {
            val next = withContext(Dispatchers.IO) {
                val c = obj(api.call("config"), "config")
                // A disabled or maintenance config, or a min_version above 5, keeps only the
                // config. A logged-in user gets the full bootstrap. A guest gets the config plus
                // the catalog, or an empty catalog when guest_catalog is false.
                if (!c.optBoolean("enabled") || c.optBoolean("maintenance") || c.optInt("min_version", 1) > 5)
                    JSONObject().put("config", c)
                else if (api.loggedIn())
                    api.call("bootstrap")
                else JSONObject().put("config", c).put("catalog", if (obj(c, "features").optBoolean("guest_catalog", true)) obj(api.call("catalog"), "catalog") else JSONObject())
            }
            data = next; offline = false
            // Only the successful tree is cached, and only while offline_cache is not turned off.
            if (feature("offline_cache")) withContext(Dispatchers.IO) { api.vault.put("cache", next.toString()) }
            Reminders.sync(context, data); Reminders.observe(context, data)
        } catch (e: ApiError) {
            // On 401 or ACCOUNT_DISABLED the stored auth is dropped and only the config is kept.
            // config is read from the old data before data is replaced.
            error = e.message; if (e.status == 401 || e.code == "ACCOUNT_DISABLED") { api.clear(); data = JSONObject().put("config", config) }
            offline = false
        } catch (e: CancellationException) { throw e }
        catch (_: Exception) { offline = true; error = "Bağlantı kurulamadı. Son güncellenen bilgiler gösteriliyor." }
        finally { busy = false }
    }

    /**
     * Throws ApiError with code OFFLINE when offline is set, before anything is sent.
     */
    @Throws(ApiError::class)
    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null) = if (offline)
        throw ApiError(0, "OFFLINE", "İşlemi tamamlamak için internete bağlanın.")
    else if (BuildConfig.PREVIEW) previewAction(path, method, body ?: JSONObject())
    else withContext(Dispatchers.IO) { api.call(path, method, body) }

    suspend fun mutate(path: String, method: String = "POST", body: JSONObject = JSONObject()): JSONObject {
        val result = request(path, method, body)
        if (result.has("auth")) api.saveAuth(obj(result, "auth"))
        // A logged_out reply clears auth but keeps config and catalog so the guest screens still
        // work. Any other reply triggers a full refresh.
        if (result.optBoolean("logged_out")) { api.clear(); data = JSONObject().put("config", config).put("catalog", obj(data, "catalog")) } else refresh()
        return result
    }

    @Throws(JSONException::class)
    fun localPreferences(value: JSONObject) { val copy = JSONObject(data.toString()); obj(copy, "actor").put("preferences", value); data = copy }

    // Simulates server responses locally on a copy of the current data
    @Throws(ApiError::class, JSONException::class)
    fun previewAction(path: String, method: String, body: JSONObject): JSONObject {
        // Wallet, wheel, redeem, phone and auth paths return fixed answers before data is copied,
        // so they never reassign data.
        if (path == "rewards") return JSONObject().put("wallet", obj(data, "wallet"))
        if (path == "wheel") return JSONObject().put("wheel", obj(data, "wheel"))
        if (path == "wheel/spin") {
            val wheel = obj(data, "wheel")
            // The wheel spin is refused once daily_remaining reaches 0. Otherwise one prize is
            // picked at random and both remaining counters drop by one.
            if (wheel.optInt("daily_remaining") <= 0) throw ApiError(422, "LIMIT", "Önizleme çevirme hakkı kullanıldı.")
            val prizes = list(wheel, "prizes")
            val prize = prizes[SecureRandom().nextInt(prizes.size)]
            wheel.put("daily_remaining", wheel.optInt("daily_remaining") - 1).put("weekly_remaining", wheel.optInt("weekly_remaining") - 1)
            return JSONObject().put("wheel", wheel).put("wallet", obj(data, "wallet")).put("result", JSONObject().put("title", text(prize, "title")).put("prize_id", prize.optInt("id")))
        }
        if (path == "rewards/redeem") throw ApiError(422, "PREVIEW", "Bu örnek cüzdan gerçek puan veya kupon oluşturmaz.")
        if (path == "profile/phone/start") return JSONObject().put("change_id", "preview-phone-change")
        if (path == "profile/phone/confirm") throw ApiError(422, "PREVIEW", "Telefon değişikliği gerçek SMS doğrulaması gerektirir.")
        if (path == "auth/otp") return JSONObject().put("challenge", "preview-only").put("resend_after", 60)
        if (path.startsWith("auth/")) return JSONObject().put("ok", true)
        val next = JSONObject(data.toString())
        if (path.startsWith("appointments/")) {
            // The id is the second path segment, so "appointments/7/cancel" targets id 7. A
            // missing or non-numeric id matches nothing.
            val id = path.split('/').getOrNull(1)?.toIntOrNull(); val item = list(next, "appointments").firstOrNull { id != null && it.optInt("id") == id }
            if (path.endsWith("/cancel") && item != null) item.put("status", "cancelled"); if (path.endsWith("/status") && item != null) item.put("status", text(body, "status")); if (path.endsWith("/note") && item != null) item.put("notes", text(body, "notes")); if (path.endsWith("/reschedule") && item != null) item.put("date", text(body, "date"))?.put("time", text(body, "time"))
            // The item's can_cancel and can_reschedule flags are set only when it exists, and only
            // while its status is pending or confirmed. Because also runs on the nullable chain,
            // data is reassigned for every method other than GET, even when no item matched.
            if (method != "GET") item?.put("can_cancel", listOf("pending", "confirmed").contains(text(item, "status")))?.put("can_reschedule", listOf("pending", "confirmed").contains(text(item, "status"))).also { data = next }
            return JSONObject().put("appointment", item ?: JSONObject())
        }
        if (path == "preferences") obj(next, "actor").put("preferences", body)
        if (path == "favorites") obj(next, "actor").put("favorites", body)
        // hours is keyed by weekday string. For example {"1": {...}} becomes [{..., "weekday":
        // 1}], which replaces schedules.hours.
        if (path == "schedules" && method == "PUT") { val hours = obj(body, "hours"); val rows = JSONArray(); hours.keys().forEach { k -> rows.put(obj(hours, k).put("weekday", k.toInt())) }; obj(next, "schedules").put("hours", rows) }
        if (path == "closures" && method == "POST") obj(next, "schedules").optJSONArray("closures")?.put(JSONObject(body.toString()).put("id", System.currentTimeMillis().toInt()))
        // DELETE drops the row whose id matches, and keeps all rows when the id does not parse.
        // Other methods copy every body key onto the matching row.
        if (path.startsWith("closures/")) { val id = path.substringAfter('/').toIntOrNull(); val rows = list(obj(next, "schedules"), "closures"); if (method == "DELETE") obj(next, "schedules").put("closures", json(rows.filter { id == null || it.optInt("id") != id })) else rows.firstOrNull { id != null && it.optInt("id") == id }?.also { item -> body.keys().forEach { key -> item.put(key, body.get(key)) } } }
        // The status defaults to "closed" when the body has none.
        if (path.startsWith("waitlist/")) { val id = path.substringAfter('/').toIntOrNull(); list(next, "waitlist").firstOrNull { id != null && it.optInt("id") == id }?.put("status", text(body, "status", "closed")) }
        if (path == "profile") body.keys().forEach { obj(next, "actor").put(it, body.get(it)) }
        // With all set, every inbox item is marked read; otherwise only the item whose id equals
        // body.id is.
        if (path == "inbox/read") list(next, "inbox").forEach { if (body.optBoolean("all") || it.optInt("id") == body.optInt("id")) it.put("read_at", "read") }
        if (path.startsWith("slots")) return JSONObject().put("slots", JSONArray(listOf("09:00", "10:30", "11:30", "13:30", "14:00", "15:30", "17:00")))
        // The next free slot is always tomorrow at 10:30 in the config timezone.
        if (path.startsWith("next")) return JSONObject().put("next", JSONObject().put("date", today().plusDays(1).toString()).put("time", "10:30"))
        if (path == "appointments" && method == "POST") {
            // Service and barber names are looked up by the ids in the body, with fixed fallback
            // names when no match is found. Name and phone fall back to the actor's own.
            val item = JSONObject().put("id", 500).put("reference", "ÖNİZLEME-01").put("service", services.firstOrNull { it.optInt("id") == body.optInt("service_id") }?.let { text(it, "title") } ?: "Saç Kesimi").put("barber", barbers.firstOrNull { it.optInt("id") == body.optInt("barber_id") }?.let { text(it, "name") } ?: "Kuaför").put("date", text(body, "date")).put("time", text(body, "time")).put("end_time", "15:00").put("status", "confirmed").put("service_id", body.optInt("service_id")).put("barber_id", body.optInt("barber_id")).put("name", text(body, "name", text(actor, "name"))).put("phone", text(body, "phone", text(actor, "phone"))).put("can_cancel", true).put("can_reschedule", true).put("duration", 30).put("notes", text(body, "notes")).put("history", JSONArray())
            next.optJSONArray("appointments")?.put(item); data = next; return JSONObject().put("appointment", item)
        }
        if (path == "sessions") return JSONObject().put("current", 1).put("sessions", JSONArray().put(JSONObject().put("id", 1).put("device_label", "Bu telefon").put("client", "kotlin_customer").put("last_seen", "Şimdi")))
        // Paths not matched above still reassign data, saving any edits made to the copy.
        data = next; return JSONObject().put("ok", true)
    }
    /**
     * Ends one open session of the account's; the list is fetched again by the caller.
     */
    suspend fun revokeSession(id: Int) = request("sessions/$id", "DELETE")

    /**
     * Uses the config timezone, with a fixed zone when config has none.
     */
    fun today(): LocalDate = LocalDate.now(ZoneId.of(text(config, "timezone", "Europe/Istanbul")))
    suspend fun logout(all: Boolean = false) {
        // Local auth is cleared even when the server call throws. In that case the exception
        // propagates and data is not reset.
        try { request("logout", "POST", JSONObject().put("all", all)) } finally { api.clear() }
        data = JSONObject().put("config", config).put("catalog", obj(data, "catalog"))
    }
}
