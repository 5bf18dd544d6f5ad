package com.zenvevex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.zenvevex.app.data.Store
import com.zenvevex.app.ui.GotvTheme

class MainActivity : ComponentActivity() {

    val viewModel: AppViewModel by viewModels()

    // Informa ao ViewModel se a tela está em primeiro plano.
    override fun onStart() {
        super.onStart()
        viewModel.setForeground(true)
    }

    override fun onStop() {
        super.onStop()
        viewModel.setForeground(false)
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
                store.setPendingCrash(crashLine)
            }
            // Runs even when saving failed; skipped only when no handler was installed before.
            previousHandler?.uncaughtException(thread, err)
        }

        setContent {
            GotvTheme { Root(viewModel) }
        }
    }
}
