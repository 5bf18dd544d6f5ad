/*
 * Shows the renewal screen of a TV app. A link is encoded into a QR module grid with ZXing and
 * drawn on a Canvas. Next to it the screen shows a greeting, the due date, the amount and numbered
 * steps, all chosen by the current ChargeResult from the view model. One content lambda is laid
 * out either in a scrolling Column on narrow screens or in a Row on wide ones. Focus moves to the
 * "Já paguei" button each time the charge changes, and that button calls vm.checkNow.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.ChargeResult

/**
 * Width and height of 0 let ZXing pick the smallest matrix that fits the text. A margin of 0
 * leaves the quiet zone to QrCode's padding. Medium error correction limits how much text fits in
 * a code.
 */
private fun qrModules(text: String): Array<BooleanArray>? = try {
    val matrix = QRCodeWriter().encode(
        text,
        BarcodeFormat.QR_CODE,
        0,
        0,
        mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
    )
    // Copies the BitMatrix into rows indexed as [y][x], the order QrCode reads it in.
    Array(matrix.height) { y -> BooleanArray(matrix.width) { x -> matrix.get(x, y) } }
} catch (_: Exception) {
    // Any exception from encoding becomes null, and QrCode then shows a text fallback instead of
    // throwing during composition.
    null
}

/** Desenha o QR como blocos pretos num bloco branco. */
@Composable
fun QrCode(text: String, sideLength: Dp, modifier: Modifier = Modifier) {
    // Keyed on text, so the code is re-encoded only when the link changes, not on every
    // recomposition.
    val modules = remember(text) { qrModules(text) }
    // The white padding of sideLength / 16 acts as the quiet zone. At 300.dp that is 18.75.dp per
    // side, which leaves 262.5.dp for the canvas.
    Box(
        modifier = modifier
            .size(sideLength)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .padding(sideLength / 16),
        contentAlignment = Alignment.Center,
    ) {
        if (modules == null) {
            Text("QR indisponível", color = Color.Black, fontSize = 14.sp)
        } else {
            Canvas(Modifier.fillMaxSize()) {
                // The row count is used for both axes because QR matrices are square.
                val count = modules.size
                // Using minDimension keeps the whole grid inside the canvas. For example, a
                // 25-module code on a 600 px canvas gets 24 px cells.
                val cell = size.minDimension / count
                for (y in 0 until count) {
                    for (x in 0 until count) {
                        if (modules[y][x]) {
                            // Each cell is drawn 0.6 px larger than its step so neighbouring dark
                            // cells overlap slightly. This stops fractional pixel positions from
                            // leaving thin light seams.
                            drawRect(
                                Color.Black,
                                topLeft = Offset(x * cell, y * cell),
                                size = Size(cell + 0.6f, cell + 0.6f),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Tela de renovação: QR pra pagar + passos. */
@Composable
fun RenewScreen(vm: AppViewModel) {
    // Both values are read from the view model on each composition, and either may be null. A null
    // charge means no charge has been produced yet.
    val renewal = vm.renewal
    val charge = vm.charge
    val firstButton = remember { FocusRequester() }

    // Reruns whenever charge changes, moving focus to the "Já paguei" button. runCatching discards
    // any exception from requestFocus, for example one thrown when the requester is not yet
    // attached.
    LaunchedEffect(charge) { runCatching { firstButton.requestFocus() } }

    val widthDp = LocalConfiguration.current.screenWidthDp
    // Screens narrower than 720 dp stack the QR above the text and shrink the QR from 300.dp to
    // 240.dp.
    val narrow = widthDp < 720

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0A2A66), bg, bg))),
        contentAlignment = Alignment.Center,
    ) {
        // Kept as a lambda so the same two columns can be placed in either the narrow or the wide
        // layout.
        val content: @Composable () -> Unit = {
            // QR / carregando / portal
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Unavailable, Failed and Paid fall into the else branch and leave this column
                // empty, so no QR is shown for them.
                when (charge) {
                    is ChargeResult.Ready -> {
                        QrCode(charge.link, sideLength = if (narrow) 240.dp else 300.dp)
                        Text("Aponte a câmera do celular", color = muted, fontSize = 14.sp)
                    }
                    is ChargeResult.NeedsDocument -> {
                        QrCode(charge.portal, sideLength = if (narrow) 240.dp else 300.dp)
                        Text("Abra o portal no celular", color = muted, fontSize = 14.sp)
                    }
                    // While the charge is null, a spinner sits in a box the same size as the QR,
                    // so the layout does not jump when the code appears.
                    null -> {
                        Box(
                            Modifier.size(if (narrow) 240.dp else 300.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(color = brandLight)
                        }
                        Text("Gerando a cobrança…", color = muted, fontSize = 14.sp)
                    }
                    else -> {}
                }
            }

            // Texto
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.widthIn(max = 520.dp),
            ) {
                GotvLogo(40.dp)

                // Takes the text before the first space. For example, "Ana Souza" gives "Ana",
                // while a null renewal or name gives "" and the generic greeting is used.
                val firstName = renewal?.name?.substringBefore(' ').orEmpty()
                val greeting = if (firstName.isNotBlank()) "Olá, $firstName!" else "Seu acesso venceu"
                Text(greeting, color = brandLight, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("Renove para voltar a assistir", fontSize = 28.sp, fontWeight = FontWeight.Black)

                // The due date line is shown only when a renewal exists and its date is not blank.
                if (renewal != null && renewal.dueDate.isNotBlank()) {
                    Text("Venceu em ${renewal.dueDate}.", color = muted)
                }

                when (charge) {
                    is ChargeResult.Ready -> {
                        // A blank amount hides the whole line. The days suffix is appended only
                        // when days is above 0, so "X" with 30 days reads "X  ·  30 dias".
                        if (charge.amountText.isNotBlank()) {
                            Text(
                                charge.amountText + if (charge.days > 0) "  ·  ${charge.days} dias" else "",
                                color = good,
                                fontSize = 26.sp,
                                fontWeight = FontWeight.Black,
                            )
                        }
                        Step(1, "Aponte a câmera do celular para o QR code.")
                        Step(2, "Escolha Pix ou Bitcoin e pague.")
                        Step(3, "Pronto! A TV libera sozinha em instantes.")
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // This spinner turns continuously while a Ready charge is shown,
                            // whether or not a check is running.
                            CircularProgressIndicator(
                                color = brandLight,
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                            )
                            // Only the label depends on vm.checking, switching between "checking"
                            // and "waiting" wording.
                            Text(
                                if (vm.checking) "Conferindo o pagamento…" else "Aguardando o pagamento…",
                                color = muted,
                                fontSize = 14.sp,
                            )
                        }
                    }
                    is ChargeResult.NeedsDocument -> {
                        Text(
                            charge.message.ifBlank { "Para pagar, informe seu CPF ou CNPJ no portal do cliente." },
                            color = Color(0xFFE6EEF9),
                            fontSize = 16.sp,
                        )
                        Step(1, "Aponte a câmera do celular para o QR code e entre no portal.")
                        Step(2, "Informe seu CPF ou CNPJ e escolha pagar a mensalidade.")
                        Step(3, "Depois do pagamento a TV libera sozinha.")
                    }
                    is ChargeResult.Unavailable, is ChargeResult.Failed -> {
                        // Re-narrows charge to read message from either type. The else branch
                        // cannot be reached here because the outer branch admits only these two
                        // types.
                        val msg = when (charge) {
                            is ChargeResult.Unavailable -> charge.message
                            is ChargeResult.Failed -> charge.message
                            else -> ""
                        }
                        Text(msg, color = Color(0xFFFFE08A), fontSize = 16.sp)
                        // Instructions and the WhatsApp contact each show only when the renewal
                        // exists and the field is not blank.
                        if (renewal != null && renewal.instructions.isNotBlank()) {
                            Text(renewal.instructions, color = Color(0xFFE6EEF9), fontSize = 15.sp)
                        }
                        if (renewal != null && renewal.whatsapp.isNotBlank()) {
                            Text(
                                "Fale com o fornecedor: ${renewal.whatsapp}",
                                fontWeight = FontWeight.Bold,
                                fontSize = 16.sp,
                            )
                        }
                    }
                    is ChargeResult.Paid, null -> {}
                }

                Spacer(Modifier.height(4.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Attaching firstButton here makes this button the target of the
                    // LaunchedEffect focus request above.
                    TvButton("Já paguei", onClick = { vm.checkNow() }, primary = true, focusRequester = firstButton)
                    TvButton("Sair", onClick = { vm.signOut() })
                }
            }
        }

        // In the narrow layout the Column scrolls vertically so the stacked QR and text stay
        // reachable on short screens.
        if (narrow) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) { content() }
        } else {
            Row(
                Modifier.padding(32.dp),
                horizontalArrangement = Arrangement.spacedBy(48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { content() }
        }
    }
}

/**
 * Draws one numbered instruction: a pill-shaped badge holding n, followed by the text.
 */
@Composable
private fun Step(n: Int, t: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // RoundedCornerShape(50) means 50 percent corners, so the padded badge becomes a circle or
        // a pill depending on how many digits n has.
        Text(
            text = "$n",
            color = bg,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(brandLight)
                .padding(horizontal = 9.dp, vertical = 2.dp),
        )
        Text(t, color = Color(0xFFE6EEF9), fontSize = 16.sp)
    }
}
