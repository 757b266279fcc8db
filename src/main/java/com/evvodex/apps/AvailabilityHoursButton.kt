/*
 * Renders a full-width 54dp button for a lazy list item that saves the edited availability hours.
 * Each click launches a SaveAvailabilityHours coroutine in the given scope, passing the shared
 * hours state, store and context.
 */
package com.evvodex.apps

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * hours is passed as the MutableState itself, not its current value, so a save works from what the
 * state holds when it runs.
 */
class AvailabilityHoursButton(private val scope:CoroutineScope,private val hours:MutableState<JSONObject>,private val store:AppStore,private val context:Context){
 @Composable operator fun invoke(item:LazyItemScope){
  // Remembered per scope, hours, store and context so recomposition reuses one lambda; each click
  // launches its own SaveAvailabilityHours coroutine.
  val action:()->Unit=remember(scope,hours,store,context){{scope.launch{SaveAvailabilityHours(hours,store,context)()}}}
  // The LazyItemScope receiver is not used, and the label is fixed.
  Button(action,Modifier.fillMaxWidth().height(54.dp)){Text("Düzenleme sonrasında")}
 }
}
