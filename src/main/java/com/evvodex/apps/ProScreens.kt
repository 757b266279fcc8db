/*
 * Builds a bottom sheet of customer screens for salon locations, phone-number change, a loyalty
 * wallet, a prize wheel and notification settings. ProSheet picks one panel by its page key. Each
 * panel keeps its own remembered Compose state and reads business settings from store.config and
 * the signed-in user from store.actor. Panels that need server data load it once in a
 * LaunchedEffect. Button actions run suspend helpers in a rememberCoroutineScope and receive the
 * MutableState holders, so busy flags, messages and results written there recompose the panel. The
 * composition locals supply the heading font and the JSON settings that scale corner radii.
 */
package com.evvodex.apps

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Defaults to the serif family when no provider is present; panels read it for their heading
 * texts.
 */
val LocalProHeading = staticCompositionLocalOf { FontFamily.Serif }

/**
 * Defaults to an empty JSONObject, so proRadius falls back to a radius setting of 24 when nothing
 * is provided.
 */
val LocalProConfig = staticCompositionLocalOf { JSONObject() }

/**
 * Scales a base radius by the configured "radius" over 24 and clamps the result to 0–48. With
 * radius 12, base 24 gives 12; with radius 60, base 24 gives 60 and clamps to 48; with no setting
 * the base is returned unchanged.
 */
@Composable
fun proRadius(base: Int): Float {
    val config = LocalProConfig.current
    return (config.optInt("radius", 24) * base / 24f).coerceIn(0f, 48f)
}

/**
 * Formats a timestamp for display in Turkish-locale day, month, year and time. It first tries an
 * ISO value with an offset, then a local date-time, and finally shows the raw string.
 */
private fun rewardTime(value: String): String =
    try {
        OffsetDateTime.parse(value).format(
            DateTimeFormatter.ofPattern("d MMM yyyy HH:mm", Locale("tr", "TR")),
        )
    } catch (e: Exception) {
        // The second attempt replaces spaces with 'T', so a value written as date, space, time
        // parses as ISO local date-time.
        try {
            LocalDateTime.parse(value.replace(" ", "T")).format(
                DateTimeFormatter.ofPattern("d MMM yyyy HH:mm", Locale("tr", "TR")),
            )
        } catch (e: Exception) {
            // A value neither parser accepts, including an empty one, is shown exactly as
            // received.
            value
        }
    }

/**
 * Maps coupon status codes to display labels; any code not in the map is shown unchanged.
 */
private fun rewardStatus(value: String): String =
    mapOf(
        "available" to "Kullanılabilir",
        "reserved" to "Randevuya ayrıldı",
        "used" to "Kullanıldı",
        "expired" to "Süresi doldu",
    )[value] ?: value

/**
 * Chooses the coupon value text by type. Any type other than the four named ones falls through to
 * the fixed currency amount branch.
 */
private fun rewardValue(coupon: JSONObject): String =
    when (coupon.text("type")) {
        "percent" -> "%${coupon.text("value")} indirim"
        "points" -> "${coupon.text("value")} sadakat puanı"
        "service" -> "Belirlenen hizmete indirim"
        "none" -> "Hediye yok"
        else -> "${coupon.text("value")} TL indirim"
    }

/**
 * Hosts the chosen panel in a modal sheet. Any page key other than the four named ones opens the
 * notification panel, which is also the only panel that receives the permission callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProSheet(
    store: AppStore,
    page: String,
    dismiss: () -> Unit,
    permission: () -> Unit,
) = ModalBottomSheet(
    onDismissRequest = dismiss,
    containerColor = MaterialTheme.colorScheme.background,
) {
    // Caps the sheet content at 720dp and makes it scroll vertically, so long panels stay
    // reachable. imePadding adds space for the on-screen keyboard when the phone and points fields
    // are being edited.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 720.dp)
            .verticalScroll(rememberScrollState())
            .padding(22.dp)
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        when (page) {
            "locations" -> LocationsPanel(store)
            "phone" -> PhonePanel(store)
            "wallet" -> WalletPanel(store)
            "wheel" -> WheelPanel(store)
            else -> NotificationPanel(store, permission)
        }
        // Leaves 24dp of space below the last panel item inside the scrolling column.
        Spacer(Modifier.height(24.dp))
    }
}

// Uses a recent cached network fix when there is one, otherwise asks for a single network update.
private suspend fun currentLocation(context: Context): Location = withTimeout(15_000) {
    // Suspends until the continuation is resumed or cancelled. If neither happens within 15 s,
    // withTimeout throws a TimeoutCancellationException, which locate catches and shows as a
    // message.
    suspendCancellableCoroutine<Location> { continuation ->
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Checks coarse location permission before touching LocationManager. Without it, the
        // coroutine is cancelled with an error whose text locate shows.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            continuation.cancel(IllegalStateException("Konum izni gerekli."))
            return@suspendCancellableCoroutine
        }
        // The cancellation handler is registered before any request is issued, so a timeout or
        // scope cancellation reaches it even while a single update is pending.
        val listener = CurrentLocationListener(manager, continuation)
        continuation.invokeOnCancellation(CurrentLocationCancel(manager, listener))
        try {
            val lastKnown = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // Accepts a cached network fix only if it is under 2 × 60 × 1000 = 120000 ms old. A
            // fix from 90 s ago is returned at once; one from 3 minutes ago leads to a fresh
            // request.
            if (lastKnown != null && System.currentTimeMillis() - lastKnown.time < 2 * 60 * 1000) {
                continuation.resume(lastKnown)
            } else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Asks the network provider for one fix, with callbacks delivered to the listener
                // on the main looper.
                manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper())
            } else {
                // With the network provider switched off there is nothing to wait for, so the call
                // fails immediately with a message.
                continuation.cancel(IllegalStateException("Cihaz konumunu ve ağ bağlantısını açın."))
            }
        } catch (error: Exception) {
            // Any exception from the LocationManager calls cancels the coroutine with that error,
            // so locate receives it as a failure.
            continuation.cancel(error)
        }
    }
}

/**
 * Launches a location lookup in the given scope and writes the result into the caller's state
 * holders. The finally block clears busy on both success and failure, so the button enables again
 * either way.
 */
private fun locate(scope: CoroutineScope, context: Context, busy: MutableState<Boolean>, point: MutableState<Location?>, message: MutableState<String>) = scope.launch {
    busy.value = true
    try {
        point.value = currentLocation(context)
        // Accuracy is truncated to whole metres by toInt; 35.8 m shows as 35.
        message.value = "Yaklaşık doğruluk: ${point.value!!.accuracy.toInt()} m. Konumunuz sunucuda saklanmaz."
    } catch (error: Exception) {
        // Shows the failure's own message when it has one, including the permission, provider or
        // timeout texts from above.
        message.value = error.message ?: "Konum alınamadı."
    } finally {
        busy.value = false
    }
}

/**
 * Returns the straight-line distance in metres from the current point to a location's latitude and
 * longitude, as written into results[0] by Location.distanceBetween. When no point is set, the
 * array is never written and the result is 0.
 */
internal fun distance(point: MutableState<Location?>, location: JSONObject): Float {
    val results = FloatArray(1)
    point.value?.let {
        Location.distanceBetween(it.latitude, it.longitude, location.optDouble("latitude"), location.optDouble("longitude"), results)
    }
    return results[0]
}

/**
 * Shows salon locations. Once the user's position is known, it can show that position and list the
 * salons nearest first. Location is fetched only on the button press, through the permission
 * launcher when needed, and the chosen travel mode is passed to every location card.
 */
@Composable
fun LocationsPanel(store: AppStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val point = remember { mutableStateOf<Location?>(null) }
    val message = remember { mutableStateOf("Konumunuzu sadece istediğinizde alırız.") }
    val busy = remember { mutableStateOf(false) }
    val mode = remember { mutableStateOf("driving") }
    // The permission dialog's result either starts the lookup or explains that directions still
    // work without it.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) locate(scope, context, busy, point, message) else message.value = "Konum izni verilmedi. Yol tarifi yine kullanılabilir."
    }
    SectionTitle("YAKININIZDA", "Salon konumları.")
    // The "location_distance" setting, true by default, decides whether the locate button is shown
    // at all.
    if (store.config.optBoolean("location_distance", true)) {
        // Skips the permission dialog when coarse location is already granted. The button stays
        // disabled while a lookup is running.
        OutlinedButton(onClick = {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) locate(scope, context, busy, point, message)
            else permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) {
            Icon(Icons.Outlined.MyLocation, null); Text(if (busy.value) "Konum alınıyor…" else " Konumumu göster")
        }
    }
    Text(message.value, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Coordinates use Locale.ROOT, so the decimal separator is always a dot for display and for
    // the geo URI built below.
    point.value?.let { location ->
        Card {
            Column(Modifier.padding(18.dp)) {
                Text("Bulunduğunuz konum", fontFamily = LocalProHeading.current)
                Text("%.4f, %.4f".format(Locale.ROOT, location.latitude, location.longitude), fontSize = 12.sp)
                TextButton(onClick = {
                    external(
                        context,
                        "geo:${location.latitude},${location.longitude}?q=${location.latitude},${location.longitude}",
                    )
                }) {
                    Text("Harita uygulamasında aç")
                }
            }
        }
    }
    // The mode chosen here is held in state and passed to each location card.
    if (store.config.optBoolean("location_directions", true)) {
        Choice("Ulaşım", mode.value, listOf("driving" to "Araç", "walking" to "Yürüyüş", "transit" to "Toplu taşıma", "bicycling" to "Bisiklet")) { mode.value = it }
    }
    // Without a point, the configured order is kept. With one, sortedBy orders salons nearest
    // first, and ties keep their configured order.
    val items = store.config.list("locations").let { all -> point.value?.let { all.sortedBy { distance(point, it) } } ?: all }
    if (items.isEmpty()) Text("İşletme henüz konum eklemedi.")
    items.forEach { location ->
        Card(
            shape = RoundedCornerShape(proRadius(24).dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            // Each card gets the current point and travel mode, so its content updates when either
            // state changes.
            LocationsPanelColumnContent(location, store, context, point, mode)
        }
    }
}

/**
 * Runs a two-step phone change. While change is blank, the button sends a code for the typed
 * number. Once phonePanelSubmit sets change, the code field appears and the button confirms.
 * Editing the number clears both change and code, which returns the flow to the first step.
 */
@Composable
fun PhonePanel(store: AppStore) {
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val change = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    SectionTitle("GÜVENLİ DEĞİŞİKLİK", "Yeni telefonunuz.")
    Text("Mevcut: ${store.actor.text("phone")}")
    Text("Yeni numaranıza gelen kodu doğruladığınızda telefonunuz değişir; diğer cihaz oturumları kapanır.", fontSize = 13.sp)
    OutlinedTextField(
        value = phone.value,
        onValueChange = {
            phone.value = it
            change.value = ""
            code.value = ""
        },
        label = { Text("Yeni telefon") },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
    )
    if (change.value.isNotBlank()) {
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
            label = { Text("SMS kodu") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
    }
    // In the first step only the working flag gates the button. In the confirm step the code must
    // also be exactly six digits long.
    Button(
        onClick = { scope.launch { phonePanelSubmit(store, working, change, phone, message, code) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !working.value && (change.value.isBlank() || code.value.length == 6),
    ) {
        // The label follows the same state order: working first, then which step is active.
        Text(
            when {
                working.value -> "İşleniyor…"
                change.value.isBlank() -> "SMS kodu gönder"
                else -> "Telefon değişikliğini onayla"
            },
        )
    }
    if (message.value.isNotBlank()) {
        Text(message.value, fontSize = 13.sp)
    }
}

/**
 * Shows notification permission and push setup status, and gives buttons to request permission,
 * open the system settings and send a local test notification.
 */
@Composable
fun NotificationPanel(store: AppStore, permission: () -> Unit) {
    val context = LocalContext.current
    SectionTitle("TELEFON BİLDİRİMLERİ", "Bildirim kontrolü.")
    Text(if (Reminders.permitted(context)) "Android bildirim izni açık." else "Android bildirim izni kapalı.")
    Text(
        if (store.config.obj("firebase").optBoolean("enabled")) {
            "İşletme anlık bildirimleri etkinleştirdi."
        } else {
            "İşletmenin Firebase kurulumu henüz etkin değil. Uygulama açıkken ve periyodik arka plan kontrolünde yeni bildirimler gösterilebilir."
        },
        fontSize = 13.sp,
    )
    // Shows a stored push-messaging status text from the api vault only when it is not blank.
    if (store.api.vault["fcm_status"].isNotBlank()) {
        Text(store.api.vault["fcm_status"], fontSize = 12.sp)
    }
    if (!Reminders.permitted(context)) {
        Button(onClick = permission, modifier = Modifier.fillMaxWidth()) { Text("Bildirim iznini ver") }
    }
    // Opens the system notification settings page for this app's own package.
    OutlinedButton(onClick = {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
        )
    }, modifier = Modifier.fillMaxWidth()) {
        Text("Telefon bildirim ayarlarını aç")
    }
    // Sends a test notification with the fixed id 99999. The button is enabled only while
    // Reminders reports notifications as permitted.
    Button(
        onClick = {
            Reminders.notify(context, 99999, store.config.text("business", "Randevu"), "Telefon bildirimi çalışıyor. Bu bir test bildirimidir.")
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = Reminders.permitted(context),
    ) {
        Text("Test bildirimi gönder")
    }
    Text(
        "Anlık arka plan bildirimleri FCM, gelecekteki hatırlatmalar sunucu cron’u ile gönderilir. Pil tasarrufu ve cihaz ayarları teslimat zamanını etkileyebilir.",
        fontSize = 11.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Shows the loyalty wallet: balance, a redeem form, coupons, point expiries and the transaction
 * history, all read from one wallet object loaded at start. redeemReward receives the state
 * holders and updates them after a redemption.
 */
@Composable
fun WalletPanel(store: AppStore) {
    val wallet = remember { mutableStateOf(JSONObject()) }
    val message = remember { mutableStateOf("") }
    val points = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // A 32-character hex id without dashes. It is created once when the panel enters composition
    // and is kept across recompositions; redeemReward gets the holder and can replace it.
    val request = remember { mutableStateOf(UUID.randomUUID().toString().replace("-", "")) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Runs once each time the panel enters composition. Until it finishes, the empty wallet shows
    // a balance of 0 and the disabled text.
    LaunchedEffect(Unit) {
        try {
            wallet.value = store.request("rewards").obj("wallet")
        } catch (error: Exception) {
            message.value = error.message ?: "Veriler alınamadı."
        }
    }
    SectionTitle("SADAKAT CÜZDANINIZ", "${wallet.value.optInt("balance")} puan.")
    // The point value falls back to 1.0 when the wallet does not provide one.
    Text("1 puan = ${wallet.value.optDouble("point_value", 1.0)} TL indirim. Puanlar nakit değildir.", fontSize = 13.sp)
    if (wallet.value.optBoolean("enabled")) {
        // Only digits are kept. toIntOrNull disables the button for an empty field and for values
        // past Int range, such as "2147483648".
        OutlinedTextField(points.value, { points.value = it.filter(Char::isDigit) }, label = { Text("Kullanılacak puan") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        Button(onClick = {
            scope.launch { redeemReward(store, busy, points, request, wallet, message) }
        }, enabled = !busy.value && points.value.toIntOrNull() != null, modifier = Modifier.fillMaxWidth()) { Text("Puanı kupona çevir") }
    } else Text("Puan kazanımı veya kupona çevirme kapalı.")
    if (message.value.isNotBlank()) Text(message.value, fontSize = 12.sp)
    Text("Kuponlarınız", fontSize = 22.sp, fontFamily = LocalProHeading.current)
    wallet.value.list("coupons").forEach { coupon ->
        Card(shape = RoundedCornerShape(proRadius(24).dp)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                Text(coupon.text("title"), fontSize = 20.sp, fontFamily = LocalProHeading.current)
                Text("${rewardStatus(coupon.text("status"))} · ${rewardValue(coupon)}", fontSize = 11.sp)
                Text(coupon.text("code"), style = MaterialTheme.typography.titleMedium)
                Text("Son kullanım: ${rewardTime(coupon.text("expires_at"))}", fontSize = 12.sp)
                // The maximum-discount part is appended only when the coupon has a non-null
                // max_discount.
                Text("Minimum tutar: ${coupon.text("min_spend", "0")} TL" + if (!coupon.isNull("max_discount")) " · Azami ${coupon.text("max_discount")} TL" else "", fontSize = 11.sp)
                Text("Hesabınıza özeldir. Hizmet tamamlanmadan önce kuaförünüze gösterin.", fontSize = 11.sp)
                TextButton({ copy(context, coupon.text("code")) }) { Text("Kodu kopyala") }
            }
        }
    }
    Text("Puan geçerlilikleri", fontSize = 22.sp, fontFamily = LocalProHeading.current)
    // Each credit line shows its remaining points and formatted expiry.
    wallet.value.list("credits").forEach { Text("${it.optInt("remaining")} puan · ${rewardTime(it.text("expires_at"))}", fontSize = 12.sp) }
    Text("İşlem geçmişi", fontSize = 22.sp, fontFamily = LocalProHeading.current)
    // Each ledger line shows its point change, reason and formatted creation time.
    wallet.value.list("ledger").forEach { Text("${it.optInt("points")} puan · ${it.text("reason")} · ${rewardTime(it.text("created_at"))}", fontSize = 12.sp) }
}

/**
 * Draws a prize wheel with one sector per prize and spins it by animating toward the rotation
 * target. spinWheel gets the prizes, sector size and state holders, so it can set the new
 * rotation, result and refreshed wheel.
 */
@Composable
fun WheelPanel(store: AppStore) {
    val wheel = remember { mutableStateOf(JSONObject()) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf("") }
    val rotation = remember { mutableFloatStateOf(0f) }
    val request = remember { mutableStateOf(UUID.randomUUID().toString().replace("-", "")) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        try {
            wheel.value = store.request("wheel").obj("wheel")
        } catch (error: Exception) {
            message.value = error.message ?: "Çark alınamadı."
        }
    }
    val prizes = wheel.value.list("prizes")
    // The sector angle in degrees. maxOf keeps an empty prize list from dividing by zero, and 8
    // prizes give 45°.
    val step = 360f / maxOf(1, prizes.size)
    // Animates to the rotation target over 2400 ms. When the user's motion preference is false,
    // the duration is 0 ms and the wheel jumps straight to the target.
    val angle = animateFloatAsState(rotation.floatValue, tween(if (store.actor.obj("preferences").optBoolean("motion", true)) 2400 else 0), label = "Çark")
    val gold = MaterialTheme.colorScheme.secondary
    val surface = MaterialTheme.colorScheme.surface
    val ink = MaterialTheme.colorScheme.onSurface
    val labels = prizes.map { it.text("title") }
    SectionTitle("SÜRPRİZİNİZİ KEŞFEDİN", "Hediye çarkı.")
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        Canvas(Modifier.size(280.dp)) {
            // drawArc angles start at 3 o'clock and run clockwise. Sector colours alternate by
            // index, and each label sits at the sector's middle angle, 30% of the width from the
            // centre. With step 45 and angle 0, label 0 is drawn at 22.5°.
            labels.indices.forEach { index ->
                drawArc(if (index % 2 == 0) gold else surface, angle.value + index * step, step, true)
                val radians = (angle.value + (index + 0.5f) * step) * PI / 180
                // Builds an android Paint from the theme colour's RGB channels scaled to 0–255;
                // Color.rgb always sets full opacity. Labels are cut to 15 characters.
                drawContext.canvas.nativeCanvas.drawText(labels[index].take(15), (size.width / 2 + cos(radians) * size.width * 0.3).toFloat(), (size.height / 2 + sin(radians) * size.height * 0.3).toFloat(), Paint().apply { color = android.graphics.Color.rgb((ink.red * 255).toInt(), (ink.green * 255).toInt(), (ink.blue * 255).toInt()); textSize = 11.sp.toPx(); isAntiAlias = true; textAlign = Paint.Align.CENTER })
            }
            // Two concentric circles form the hub over the sector centres.
            drawCircle(surface, size.width * 0.14f)
            drawCircle(gold, size.width * 0.11f)
        }
        // The pointer icon sits at the top centre, over the wheel's top edge.
        Icon(Icons.Outlined.ArrowDropDown, "Çark sonucu", Modifier.size(36.dp), tint = ink)
    }
    Text("Bugün ${wheel.value.optInt("daily_remaining")} · Bu hafta ${wheel.value.optInt("weekly_remaining")} çevirme hakkı", fontSize = 13.sp)
    Text("Sonraki hak: ${rewardTime(wheel.value.text("next_spin"))}", fontSize = 11.sp)
    if (wheel.value.optInt("cost_points") > 0) Text("Çevirme bedeli: ${wheel.value.optInt("cost_points")} puan")
    // The button is enabled only when every check passes. It must not be busy, and the animation
    // must be within 1° of its target, so a new spin cannot start mid-turn. The wheel must be
    // enabled, have prizes, and have both daily and weekly spins left.
    Button(onClick = {
        scope.launch { spinWheel(store, prizes, step, busy, request, rotation, result, wheel, message) }
    }, enabled = !busy.value && Math.abs(angle.value - rotation.floatValue) < 1f && wheel.value.optBoolean("enabled") && prizes.isNotEmpty() && wheel.value.optInt("daily_remaining") > 0 && wheel.value.optInt("weekly_remaining") > 0, modifier = Modifier.fillMaxWidth()) { Text(if (busy.value) "Sonuç alınıyor…" else "Çarkı çevir") }
    // The result card appears only after spinWheel writes a non-blank result.
    if (result.value.isNotBlank()) Card { Text(result.value, fontSize = 22.sp, fontFamily = LocalProHeading.current, modifier = Modifier.padding(20.dp)) }
    if (message.value.isNotBlank()) Text(message.value, fontSize = 12.sp)
    // Lists each prize with its chance percentage and validity days as the wheel object reports
    // them.
    prizes.forEach { Text("${it.text("title")} · %${it.text("chance_percent")} · ${it.optInt("valid_days")} gün geçerlilik", fontSize = 12.sp) }
    Text("Çark sonucu sunucuda belirlenir. Günlük/haftalık haklar, stok ve süre sınırları işletme ayarlarına bağlıdır.", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
