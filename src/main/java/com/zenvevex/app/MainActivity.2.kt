package com.zenvevex.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import com.zenvevex.app.ui.GuideScreen
import com.zenvevex.app.ui.LiveScreen
import com.zenvevex.app.ui.LoadingScreen
import com.zenvevex.app.ui.LoginScreen
import com.zenvevex.app.ui.NoticeDialog
import com.zenvevex.app.ui.PlayerScreen
import com.zenvevex.app.ui.RenewScreen
import com.zenvevex.app.ui.SeriesChooser
import com.zenvevex.app.ui.UpdateDialog

@Composable
fun Root(model: AppViewModel) {
    val screen = model.screen
    BackHandler(enabled = screen is Screen.Player || screen is Screen.Live) { model.back() }
    // 指南页内有分组或搜索时，返回先关闭它
    BackHandler(enabled = screen is Screen.Home && (model.group != null || model.showSearch)) { model.closeGroup() }
    when (screen) {
        Screen.Boot -> LoadingScreen()
        Screen.Login -> LoginScreen(model)
        Screen.Home -> GuideScreen(model)
        Screen.Renew -> RenewScreen(model)
        is Screen.Player -> PlayerScreen(model, screen.course, screen.startId)
        is Screen.Live -> LiveScreen(model, screen.item)
    }
    // Drawn after the current screen so the picker sits on top of it.
    model.seriesPicker?.let { SeriesChooser(model, it) }
    // Registered after the other back handlers, so while the picker is open it gets the back press
    // first.
    BackHandler(enabled = model.seriesPicker != null) { model.closeSeries() }  // 选集弹窗时返回先关它
    // Dialogs come last so they sit above both the screen and the picker.
    NoticeDialog(model)
    UpdateDialog(model)
}
