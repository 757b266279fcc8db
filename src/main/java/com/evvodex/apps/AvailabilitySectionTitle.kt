/*
 * Renders the time-off section header, whose add action opens the closure editor through
 * availabilityScreenClosure.
 */
package com.evvodex.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class AvailabilitySectionTitle(private val store:AppStore,private val edit:(Editor)->Unit){
 @Composable operator fun invoke(item:LazyItemScope){
  // The label is "Ekle" only when the closure action is allowed and day or slot closures are
  // enabled; otherwise it is empty, but the click handler is still passed.
  val actionName=if(store.action("closure") && (store.feature("staff_closure_day") || store.feature("staff_closure_slot"))) "Ekle" else ""
  val onClick=remember(store,edit){{availabilityScreenClosure(store,edit)}}
  SectionTitle("SİZE KALAN ZAMAN","İzinler & kapalı saatler.",actionName,onClick)
 }
}
