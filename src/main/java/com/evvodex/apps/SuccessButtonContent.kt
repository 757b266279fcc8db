/*
 * Shows a button that dismisses a success result by setting the shared JSON state back to null.
 */
package com.evvodex.apps

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun SuccessButtonContent(
    successState: MutableState<JSONObject?>,
) {
    Button(onClick = { successState.value = null }, content = AppUiLambda.successButtonContent)
}
