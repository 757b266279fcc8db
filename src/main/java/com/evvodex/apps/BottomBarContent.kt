/*
 * Draws the bottom navigation bar, with its items from BottomBarItems, only while blocked is
 * blank; a non-blank blocked string hides the whole bar.
 */
package com.evvodex.apps

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BottomBarContent(
    blocked: String,
    colors: ColorScheme,
    store: AppStore,
    gold: Color,
    tab: MutableIntState
) {
    if (blocked.isBlank()) {
        NavigationBar(
            containerColor = colors.surface,
            tonalElevation = 0.dp
        ) {
            BottomBarItems(store, gold, tab)
        }
    }
}
