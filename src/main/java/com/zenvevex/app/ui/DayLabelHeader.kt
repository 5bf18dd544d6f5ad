/*
 * Renders a bold 12sp section heading for a lazy list by putting a fixed caption in front of the
 * day label.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

class DayLabelHeader(private val dayLabel: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val sb = StringBuilder()
        sb.append("PROGRAMAÇÃO · ")
        // Using Locale.ROOT makes the upper-casing the same on every device language, so "seg"
        // becomes "SEG" and the heading reads "PROGRAMAÇÃO · SEG".
        val upperCase = dayLabel.uppercase(Locale.ROOT)
        sb.append(upperCase)
        Text(
            text = sb.toString(),
            modifier = Modifier.padding(start = 6.dp, top = 14.dp, end = 0.dp, bottom = 2.dp),
            color = brandLight,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
