/*
 * Shows the catalogue as one lazy list: a heading, a card per service, a second heading and a card
 * per barber. Service cards book with (serviceId, 0). The barber cards' content comes from
 * CatalogCardContent, given the barber, store, scope, favourites, context and openBooking. The
 * classes below are function objects that hold captured values: CatalogBookClick books with (0,
 * barberId), and CatalogFavoriteClick toggles the barber's id in the favourites and PUTs the whole
 * object. CatalogFavoriteIcon draws a filled or outlined heart from the same favourites list.
 */
package com.evvodex.apps

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The services, then the barbers; booking from a barber's card starts with that barber chosen.
 */
@Composable
fun CatalogScreen(store: AppStore, openBooking: (Int, Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val services = store.services
    val barbers = store.barbers
    // fav is the favorites object taken from store.actor at this composition, and it is shared by
    // every barber card drawn in it.
    val fav = obj(store.actor, "favorites")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { SectionTitle("HİZMET KATALOĞU", "${services.size} aktif hizmet.") }
        // The "service_" and "barber_" prefixes keep keys apart when a service and a barber share
        // a numeric id in the same list.
        items(services.size, CatalogItemKey({ "service_" + (it as JSONObject).optInt("id") }, services), CatalogItemContentType(CatalogItemNullType, services)) { index ->
            val service = services[index]
            Card(Modifier.fillMaxWidth(), RoundedCornerShape(proRadius(20).dp)) {
                Column(Modifier.padding(18.dp)) {
                    Text(text(service, "title"), fontSize = 20.sp, fontFamily = LocalProHeading.current)
                    Text(text(service, "description"), fontSize = 12.sp)
                    // Duration is shown in minutes, and the price text is shown as given, followed
                    // by TL.
                    Text("${service.optInt("duration")} dk · ${text(service, "price")} TL", fontSize = 12.sp, color = PaperDim)
                    // A barber id of 0 means no barber is preset, matching BookingSheet's rule
                    // that non-positive ids mean nothing is chosen.
                    TextButton({ openBooking(service.optInt("id"), 0) }) { Text("Bu hizmetle randevu al") }
                }
            }
        }
        item { SectionTitle("KUAFÖRLER", "Ekibimiz.") }
        // Barber cards reuse the same key and content-type scheme as the service cards, with the
        // "barber_" prefix.
        items(barbers.size, CatalogItemKey({ "barber_" + (it as JSONObject).optInt("id") }, barbers), CatalogItemContentType(CatalogItemNullType, barbers)) { index ->
            Card(Modifier.fillMaxWidth(), RoundedCornerShape(proRadius(20).dp)) {
                CatalogCardContent(barbers[index], store, scope, fav, context, openBooking)
            }
        }
    }
}

/**
 * Books with no service preset and this barber chosen; a barber without an id passes 0.
 */
internal class CatalogBookClick(private val book: (Int, Int) -> Unit, private val barber: JSONObject) : () -> Unit {
    override fun invoke() = book(0, barber.optInt("id"))
}

/**
 * A fixed "Randevu al" label for any RowScope content slot, such as a button's.
 */
internal fun CatalogBookLabel(): @Composable RowScope.() -> Unit = { Text("Randevu al") }

/**
 * Adds the barber to the actor's favourites, or takes it out, and saves them on the server.
 */
internal class CatalogFavoriteClick(
    private val barber: JSONObject,
    private val scope: CoroutineScope,
    private val fav: JSONObject,
    private val store: AppStore,
    private val context: Context,
) : () -> Unit {
    /**
     * The new list is worked out from the fav snapshot before anything is sent. For example, with
     * barbers [2, 5], a tap on id 5 gives [2] and a tap on id 7 gives [2, 5, 7].
     */
    override fun invoke() {
        val id = barber.optInt("id")
        val ids = fav.ints("barbers").let { if (id in it) it - id else it + id }
        scope.launch {
            try {
                // The toString round trip copies fav, so the captured object is left as it was.
                // Only barbers is replaced in the copy, and every other key is sent unchanged.
                store.mutate("favorites", "PUT", JSONObject(fav.toString()).put("barbers", JSONArray(ids)))
            } catch (e: Exception) {
                // A failed save only shows a toast, since nothing local was changed before the
                // request.
                Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}

/**
 * The content descriptions name what a tap would do: remove from favourites when filled, add when
 * outlined.
 */
internal fun CatalogFavoriteIcon(fav: JSONObject, barber: JSONObject): @Composable () -> Unit = {
    if (barber.optInt("id") in fav.ints("barbers")) Icon(Icons.Filled.Favorite, "Favorilerden çıkar", tint = Gold)
    else Icon(Icons.Outlined.FavoriteBorder, "Favorilere ekle")
}
