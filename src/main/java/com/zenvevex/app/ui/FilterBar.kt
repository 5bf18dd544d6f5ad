/*
 * Shows a search field beside an order button and a random-video button, all bound to
 * AppViewModel. The typed text lives in local state seeded once from model.filterText and reaches
 * the model only after typing pauses, so the filter is not reapplied on every keystroke. Left and
 * right arrows leave the field, and compact only shortens the button labels.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.zenvevex.app.AppViewModel
import kotlinx.coroutines.delay

/** Barra de busca + seletor de ordenação + aleatório (controles de texto, sem ícones). */
@Composable
fun FilterBar(model: AppViewModel, modifier: Modifier = Modifier, compact: Boolean = false) {
    // Debounce da busca: separa o estado digitado do aplicado.
    var text by remember { mutableStateOf(model.filterText) }
    val focusManager = LocalFocusManager.current
    // Keyed on text, so each keystroke cancels the pending delay and starts it again; only 450 ms
    // without typing reaches the check below.
    LaunchedEffect(text) {
        delay(450)
        // Compared after trimming, so typing " cat " while the filter is already "cat" makes no
        // setFilter call.
        if (text.trim() != model.filterText) model.setFilter(text.trim())
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 2.dp)
                .onPreviewKeyEvent { ev ->
                    if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Key-up events return false above, so only the press moves focus.
                    when (ev.key) {
                        // As setas ←→ saem da caixa para a esquerda/direita.
                        Key.DirectionRight -> { focusManager.moveFocus(FocusDirection.Right); true }
                        // Returning true consumes the arrow, so the field never sees it.
                        Key.DirectionLeft -> { focusManager.moveFocus(FocusDirection.Left); true }
                        else -> false
                    }
                },
            placeholder = { Text("Buscar…") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
        )
        // Any order value other than the three listed gets the two-way label.
        val orderLabel = when (model.order) {
            "az" -> if (compact) "A–Z" else "A → Z"
            "za" -> if (compact) "Z–A" else "Z → A"
            "es" -> if (compact) "⭐" else "⭐ Importância"
            else -> if (compact) "A–Z" else "A ↔ Z"
        }
        // Highlighted whenever order is non-empty.
        TvButton(orderLabel, onClick = { model.cycleOrder() }, selected = model.order.isNotEmpty())
        TvButton(if (compact) "🎲" else "🎲 Aleatório", onClick = { model.randomVideo() })
    }
}
