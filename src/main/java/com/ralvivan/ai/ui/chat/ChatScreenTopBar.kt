/*
 * Renders the chat screen's top app bar and turns taps into view-model calls or changes to state
 * flags that the caller owns. The title opens the model sheet, the theme button toggles the theme
 * on the view model, and an overflow menu offers clearing, history and settings. The flags are
 * passed in as MutableState, so the caller hosts the menu and sheets and reacts when they change.
 * Each menu action sets showMenu to false before doing anything else, so the dropdown closes on
 * every choice.
 */
package com.ralvivan.ai.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

// 聊天页顶部栏：标题、主题切换按钮和更多菜单
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatScreenTopBar(
    viewModel: ChatViewModel,
    showModelSheet: MutableState<Boolean>,
    isDark: Boolean,
    themeRotation: State<Float>,
    showMenu: MutableState<Boolean>,
    onNavigateToSettings: () -> Unit,
    showHistorySheet: MutableState<Boolean>
) {
    // Only the title text opens the model sheet, and it just sets the flag, so the caller must
    // show the sheet while showModelSheet is true.
    TopAppBar(
        title = {
            Text(
                text = "AI Chat",
                modifier = Modifier.clickable { showModelSheet.value = true }
            )
        },
        actions = {
            IconButton(onClick = { viewModel.toggleTheme() }) {
                // The icon shows the theme a tap switches to: LightMode while dark and DarkMode
                // while light. Its rotation angle is read from the caller's themeRotation.
                Icon(
                    imageVector = if (isDark) Icons.Default.LightMode else Icons.Default.DarkMode,
                    contentDescription = null,
                    modifier = Modifier.rotate(themeRotation.value)
                )
            }
            Box {
                // This button shares a Box with the DropdownMenu, so the menu is placed against
                // the overflow button.
                IconButton(onClick = { showMenu.value = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = null)
                }
                // Visibility follows showMenu alone, and a tap outside the menu or a back press
                // clears it through onDismissRequest.
                DropdownMenu(
                    expanded = showMenu.value,
                    onDismissRequest = { showMenu.value = false }
                ) {
                    // The history is cleared at once, with no confirmation step.
                    DropdownMenuItem(
                        text = { Text("清空对话") },
                        onClick = {
                            showMenu.value = false
                            viewModel.clearHistory()
                        },
                        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) }
                    )
                    // refreshHistory is requested before the sheet flag is set, so the sheet opens
                    // only after a reload has been asked for.
                    DropdownMenuItem(
                        text = { Text("历史记录") },
                        onClick = {
                            showMenu.value = false
                            viewModel.refreshHistory()
                            showHistorySheet.value = true
                        },
                        leadingIcon = { Icon(Icons.Default.History, contentDescription = null) }
                    )
                    // Navigation itself is left to the caller through onNavigateToSettings.
                    DropdownMenuItem(
                        text = { Text("设置") },
                        onClick = {
                            showMenu.value = false
                            onNavigateToSettings()
                        },
                        leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) }
                    )
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            titleContentColor = MaterialTheme.colorScheme.onSurface
        )
    )
}
