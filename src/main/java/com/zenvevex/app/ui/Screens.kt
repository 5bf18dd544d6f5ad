/*
 * Draws the app's loading, sign-in, notice and in-app update screens with Compose, reading state
 * from AppViewModel and sending user actions back through its methods. LoginScreen keeps the typed
 * user and password in local state and passes them, with a portal address, to model.signIn. The
 * model's busy and message values choose between the button and a spinner and add an error line.
 * NoticeDialog and UpdateDialog draw nothing unless the model holds a notice, an update state or a
 * prompt, and both ask for focus on their main button, ignoring failures. openLink is a standalone
 * helper that hands a web URL to the system.
 */
package com.zenvevex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.UpdateState

/** Tenta abrir uma URL no navegador do aparelho. Devolve se conseguiu. */
fun openLink(context: Context, url: String): Boolean {
    if (!url.startsWith("http://") && !url.startsWith("https://")) return false
    return try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
    } catch (_: Exception) {
        false
    }
}

// ─── Loading ─────────────────────────────────────────────────────────────────

@Composable
fun LoadingScreen() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            GotvLogo(70.dp)
            CircularProgressIndicator(color = brandLight)
        }
    }
}

// ─── Login ───────────────────────────────────────────

@Composable
fun LoginScreen(model: AppViewModel) {
    // The user field starts from model.store.user and is remembered once, so later store changes
    // do not overwrite what is being typed. The password always starts empty.
    var user by remember { mutableStateOf(model.store.user) }
    var password by remember { mutableStateOf("") }
    // Endereço do portal; a propriedade gotv.portal aponta para outro servidor
    val portal = System.getProperty("gotv.portal") ?: "https://portal.example"
    // When the portal address contains /lista/, both fields are disabled, but signIn is still
    // called with whatever they hold.
    val listaLink = portal.contains("/lista/")
    Box(
        modifier = Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Color(0xFF0A2A66), bg, bg))
        ),
        contentAlignment = Alignment.Center
    ) {
        // The width is capped at 520dp on wide screens. The scroll comes before the padding, so
        // the padding scrolls with the content when the column is taller than the screen.
        Column(
            modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            GotvLogo(96.dp)
            Spacer(Modifier.height(6.dp))
            Text("Entre com o acesso que o fornecedor enviou.", color = muted)
            // The error line appears only while the model's message is non-null.
            model.message?.let {
                Text(
                    it,
                    color = Color(0xFFFF8A80),
                    fontWeight = FontWeight.SemiBold
                )
            }
            OutlinedTextField(
                user, { user = it }, Modifier.fillMaxWidth(),
                label = { Text("Usuário") },
                enabled = !listaLink,
                singleLine = true
            )
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(),
                label = { Text("Senha") },
                enabled = !listaLink,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true
            )
            // While the model is busy, a spinner replaces the button, so signIn cannot be pressed
            // again during a request.
            if (model.busy) {
                CircularProgressIndicator(color = brandLight)
            } else {
                TvButton(
                    "Entrar",
                    onClick = { model.signIn(portal, user, password) },
                    modifier = Modifier.fillMaxWidth(),
                    primary = true
                )
            }
        }
    }
}

@Composable
fun NoticeDialog(vm: AppViewModel) {
    // With no notice, the function returns before building a dialog.
    val n = vm.notice ?: return
    val okFocus = remember { FocusRequester() }
    // This is keyed on the notice text, so each new notice asks for focus again. requestFocus
    // throws if the requester is not yet attached, and that error is swallowed.
    LaunchedEffect(n) {
        try { okFocus.requestFocus() } catch (_: Throwable) {}
    }
    // Both OK and dismissing by back or an outside tap clear the notice through dismissNotice.
    AlertDialog(
        onDismissRequest = { vm.dismissNotice() },
        confirmButton = {
            TvButton("OK", { vm.dismissNotice() }, primary = true, focusRequester = okFocus)
        },
        text = { Text(n, fontSize = 18.sp) },
        containerColor = cardColor
    )
}

// ─── Atualizações (in-app) ───────────────────────────

/**
 * Diálogo de atualização: progresso do download, falha ou aviso de nova versão.
 * Sendo "mandatory", o botão de adiar/fechar não aparece.
 */
@Composable
fun UpdateDialog(vm: AppViewModel) {
    val u = vm.update
    val state = vm.updateState
    val focus = remember { FocusRequester() }
    // Keying on both the state and the prompt flag asks for focus again after each change. In the
    // downloading dialog, no button holds the requester, so the call fails silently.
    LaunchedEffect(state, vm.updatePrompt) {
        try { focus.requestFocus() } catch (_: Throwable) {}
    }

    // Downloading and Failed each get their own dialog. Any other state shows the prompt only when
    // updatePrompt is true and update info exists.
    when (state) {
        is UpdateState.Downloading -> AlertDialog(
            onDismissRequest = { },
            confirmButton = { },
            title = { Text("Baixando atualização") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The downloading dialog has no buttons and an empty dismiss handler, so it
                    // stays open until the state changes.
                    Text("${state.percent}%", fontSize = 18.sp)
                    // The percent is scaled to the 0 to 1 range the bar expects; for example, 45
                    // becomes 0.45.
                    LinearProgressIndicator(
                        progress = { state.percent / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = brand,
                        trackColor = line
                    )
                    Text(
                        "Não feche o app. O instalador abre quando terminar.",
                        color = muted,
                        fontSize = 13.sp
                    )
                }
            },
            containerColor = cardColor
        )

        is UpdateState.Failed -> AlertDialog(
            onDismissRequest = { vm.closeUpdateError() },
            confirmButton = {
                TvButton("Tentar de novo", {
                    // The error is cleared before the download starts again, in that order.
                    vm.closeUpdateError(); vm.startUpdate()
                }, primary = true, focusRequester = focus)
            },
            dismissButton = {
                if (u == null || !u.mandatory) {
                    // Fechar is hidden only when update info exists and is mandatory. Back or an
                    // outside tap still calls closeUpdateError.
                    TvButton("Fechar", { vm.closeUpdateError() })
                }
            },
            text = { Text(state.message, fontSize = 17.sp) },
            containerColor = cardColor
        )

        else -> if (vm.updatePrompt && u != null) AlertDialog(
            onDismissRequest = { vm.postponeUpdate() },
            confirmButton = {
                TvButton("Baixar atualização", { vm.startUpdate() },
                    primary = true, focusRequester = focus)
            },
            dismissButton = {
                if (!u.mandatory) {
                    // A mandatory update hides Depois, though onDismissRequest still calls
                    // postponeUpdate.
                    TvButton("Depois", { vm.postponeUpdate() })
                }
            },
            title = { Text("Nova versão disponível") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A blank version or blank notes simply leave out their line.
                    if (u.version.isNotBlank()) Text(
                        "Versão ${u.version}",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    if (u.notes.isNotBlank()) Text(u.notes, color = Color(0xFFD0DCEE))
                    if (u.mandatory) Text(
                        "Esta atualização é obrigatória.",
                        color = Color(0xFFFFE08A),
                        fontWeight = FontWeight.SemiBold
                    )
                }
            },
            containerColor = cardColor
        )
    }
}
