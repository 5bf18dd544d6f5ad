package com.zenvevex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import com.zenvevex.app.data.Store
import com.zenvevex.app.ui.GotvTheme
import com.zenvevex.app.ui.GuideScreen
import com.zenvevex.app.ui.LiveScreen
import com.zenvevex.app.ui.LoadingScreen
import com.zenvevex.app.ui.LoginScreen
import com.zenvevex.app.ui.NoticeDialog
import com.zenvevex.app.ui.PlayerScreen
import com.zenvevex.app.ui.RenewScreen
import com.zenvevex.app.ui.SeriesChooser
import com.zenvevex.app.ui.UpdateDialog

class MainActivity : ComponentActivity() {

    val viewModel: AppViewModel by viewModels()

    // Informa ao ViewModel se a tela está em primeiro plano.
    override fun onStart() {
        super.onStart()
        viewModel.foreground = true
    }

    override fun onStop() {
        super.onStop()
        viewModel.foreground = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Erros não tratados são resumidos e gravados localmente antes de seguir ao handler anterior.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Created once here and captured by the handler, so a crash reuses it.
        val store = Store(applicationContext)

        Thread.setDefaultUncaughtExceptionHandler { thread, err ->
            // Uma falha ao gravar não impede que o handler anterior seja chamado.
            runCatching {
                // Primeiro frame do app; senão, o primeiro da pilha.
                val frame = err.stackTrace.firstOrNull { it.className.startsWith("com.zenvevex") }
                    ?: err.stackTrace.firstOrNull()
                val exceptionName = err.javaClass.simpleName + ": " + (err.message ?: "")
                // An empty stack trace leaves the location empty.
                val location = frame?.let { " @ " + it.className.substringAfterLast('.') + "." + it.methodName + ":" + it.lineNumber } ?: ""
                // Capped at 200 characters, so a long message can push the location suffix off the
                // end.
                val crashLine = (exceptionName + location).take(200)
                store.pendingCrash = crashLine
            }
            // Runs even when saving failed; skipped only when no handler was installed before.
            previousHandler?.uncaughtException(thread, err)
        }

        setContent {
            GotvTheme { Root(viewModel) }
        }
    }
}

@Composable
fun Root(model: AppViewModel) {
    val screen = model.screen
    BackHandler(enabled = screen is Screen.Player || screen is Screen.Live) { model.back() }
    // Na tela inicial com um grupo ou a busca aberta, voltar fecha esse painel primeiro.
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
    BackHandler(enabled = model.seriesPicker != null) { model.closeSeries() }
    // Dialogs come last so they sit above both the screen and the picker.
    NoticeDialog(model)
    UpdateDialog(model)
}
