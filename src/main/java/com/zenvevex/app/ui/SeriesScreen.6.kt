package com.zenvevex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
private fun Credit(label: String, value: String) {
    // A blank value hides the whole row, label included, so callers need not check for empty
    // credits.
    if (value.isBlank()) return
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        // The fixed label width makes every credit value start at the same horizontal position.
        Text(label, color = Color(0xFF8FA3C2), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(78.dp))
        Text(value, color = Color(0xFFE6EEFB), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
    }
}

/**
 * Labels are trimmed and upper-cased with Locale.ROOT so matching does not depend on the device
 * language; unmatched labels get the grey default.
 */
@Composable
private fun AgeBadge(label: String) {
    // Badge background colour by age rating
    val (bg, _) = when (label.trim().uppercase(Locale.ROOT)) {
        "L", "LIVRE" -> 0xFF2E9E5B.toInt() to Unit
        "10" -> 0xFF1C7CFF.toInt() to Unit
        "12" -> 0xFFE0B400.toInt() to Unit
        "14" -> 0xFFE8812A.toInt() to Unit
        "16" -> 0xFFD93A3A.toInt() to Unit
        "18" -> 0xFF222222.toInt() to Unit
        else -> 0xFF55657F.toInt() to Unit
    }
    // Only one trailing "+" is dropped from the shown text.
    Text(label.trim().uppercase(Locale.ROOT).removeSuffix("+"), color = Color.White, fontSize = 13.sp,
        fontWeight = FontWeight.Black,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Color(bg)).padding(horizontal = 8.dp, vertical = 4.dp))
}
