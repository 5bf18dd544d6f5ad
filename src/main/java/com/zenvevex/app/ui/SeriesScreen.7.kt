package com.zenvevex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenvevex.app.data.CastMember

@Composable
fun CastCard(member: CastMember) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.width(96.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Round avatar: the photo if there is one, otherwise the first initial.
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(Color(0xFF16284D)),
            contentAlignment = Alignment.Center,
        ) {
            // A photo value of only whitespace counts as missing and falls back to the initial.
            if (member.photo.isNotBlank()) {
                // Crop fills the whole 72dp box; the clip on the Box rounds the photo into the
                // circle.
                AsyncImage(
                    model = member.photo,
                    contentDescription = member.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // take(1) on an empty name gives an empty string, so the circle then shows only
                // its background colour.
                Text(
                    text = member.name.take(1).uppercase(),
                    color = Color(0x88FFFFFF),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
        // The name is capped at two lines, as is the role, so the 96dp-wide card stays at most
        // four text lines tall.
        Text(
            text = member.name,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // A blank role drops the row entirely, so spacedBy adds no 4dp gap below the name.
        if (member.role.isNotBlank()) {
            Text(
                text = member.role,
                color = Color(0xFF8FA3C2),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
