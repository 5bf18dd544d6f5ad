package com.zenvevex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.zenvevex.app.AppViewModel
import com.zenvevex.app.SeriesState
import com.zenvevex.app.data.qualityAudio
import com.zenvevex.app.data.qualityOnly

@Composable
private fun Detail(vm: AppViewModel, s: SeriesState, compact: Boolean) {
    val episodes = s.episodes
    val single = s.single

    val seasons = episodes.map { it.season }.distinct().sorted()
    val lastId = vm.lastEpisode(s.seriesId)
    val lastEp = episodes.find { it.id == lastId }
    val first = episodes.firstOrNull()
    // sequence is compared to true, so a null first entry or an empty list means normal series
    // mode.
    val isSelect = first?.sequence == true // modo seleção

    // The remember has no keys, so the season is picked only once per entry into composition.
    // Priority is the resume episode's season, then the lowest season, then 0 when there are no
    // episodes.
    var selectedSeason by remember {
        mutableIntStateOf(lastEp?.season ?: seasons.firstOrNull() ?: 0)
    }
    // A movie has no episode list, so shown stays empty for it.
    val shown = if (single == null) episodes.filter { it.season == selectedSeason } else emptyList()

    // This is a local copy of the favorite flag. It is refreshed only from toggleFavorite's return
    // value.
    var favorite by remember { mutableStateOf(vm.store.isFavorite(s.seriesId)) }
    val firstFocus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a composed node. runCatching
    // keeps that from crashing the first frame.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }

    // Play priority is the movie, then in selection mode the first option overall, then the resume
    // episode, then the first episode of the selected season, then the first episode overall. With
    // nothing available, the click does nothing.
    val onPlay = remember(single, vm, s, episodes, lastEp, shown) {
        {
            when {
                single != null -> vm.playEpisode(single)
                isSelect && episodes.isNotEmpty() -> vm.playEpisode(episodes.first())
                else -> (lastEp ?: shown.firstOrNull() ?: first)?.let { vm.playEpisode(it) }
            }
        }
    }

    val playLabel = when {
        single != null -> "▶  Assistir"
        isSelect       -> "▶  Assistir"
        lastEp != null -> "▶  Continuar ${lastEp.label}"
        else           -> "▶  Assistir ${first?.label ?: ""}"
    }.trim()

    @Composable
    fun Info() {
        Text(
            when {
                single != null -> "FILME"
                isSelect       -> "OPÇÕES"
                else           -> "SÉRIE"
            },
            color = Color(0xFF3DE0C0),
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.5.sp
        )
        Text(
            s.title,
            fontSize = if (compact) 24.sp else 36.sp,
            fontWeight = FontWeight.Black,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        val o = s.origin
        val tagline = o?.tagline?.takeIf { it.isNotBlank() }
        if (tagline != null) {
            Text(
                tagline,
                fontSize = 15.sp,
                fontStyle = FontStyle.Italic,
                color = Color(0xFFB8C7DD),
                maxLines = 2
            )
        }

        // Selos: nota • ano • duração • classificação.
        if (o != null) {
            // Runtime is in minutes and only positive values get a badge. For example, 135 gives
            // "2h 15m", 120 gives "2h" after trim drops the trailing space, and 45 gives "45 min".
            val dur = o.runtime.takeIf { it > 0 }?.let {
                if (it >= 60) "${it / 60}h ${if (it % 60 > 0) "${it % 60}m" else ""}".trim() else "$it min"
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (o.rating > 0)
                    // Locale.US keeps a dot as the decimal separator, so 8.43 shows as "★ 8.4" on
                    // any device locale.
                    Badge(java.lang.String.format(java.util.Locale.US, "★ %.1f", o.rating),
                          Color(0x33FFC107), Color(0xFFFFD54F))
                if (o.year > 0)
                    Badge(o.year.toString(), Color(0x22FFFFFF), Color(0xFFE6EEFB))
                if (dur != null)
                    Badge(dur, Color(0x22FFFFFF), Color(0xFFE6EEFB))
                if (o.certification.isNotBlank())
                    AgeBadge(o.certification)
            }

            if (o.genre.isNotBlank())
                // A comma becomes " ·" and one pass collapses double spaces. "Drama,Crime" and
                // "Drama, Crime" both become "Drama · Crime".
                Text(
                    o.genre.replace(",", " ·").replace("  ", " "),
                    fontSize = 14.sp,
                    color = Color(0xFFB8C7DD),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

            if (o.plot.isNotBlank())
                Text(
                    o.plot,
                    fontSize = if (compact) 13.sp else 15.sp,
                    color = Color(0xFFDBE7FA),
                    lineHeight = if (compact) 19.sp else 22.sp,
                    maxLines = if (compact) 4 else 5,
                    overflow = TextOverflow.Ellipsis
                )

            Credit("Direção", o.director)
            Credit("Roteiro", o.writer)
            Credit("Produção", o.studio)
        }

        val info = when {
            single != null ->
                single.qualities.takeIf { it.size > 1 }?.joinToString(" · ") { q -> q.name }.orEmpty()
            isSelect -> "${episodes.size} opções para escolher"
            else     -> "${seasons.size} temporada(s) · ${episodes.size} episódios"
        }
        if (info.isNotBlank()) Text(info, fontSize = 14.sp, color = Color(0xFFD0DCEE), fontWeight = FontWeight.SemiBold)
        if (single != null && single.unstable)
            Text("⚠ Vários clientes relataram problema neste vídeo.", fontSize = 13.sp, color = Color(0xFFFFB4AB))
    }

    // Ações: play + favoritar (+ fechar no modo compacto).
    @Composable
    fun PlayRow() {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // fill = false lets a long "Continuar …" label shrink instead of pushing the favorite
            // button out of the row.
            TvButton(playLabel, onClick = onPlay, modifier = Modifier.weight(1f, fill = false),
                     primary = true, focusRequester = firstFocus)
            val favLabel = if (favorite) "♥  Favoritado" else "♡  Favoritar"
            TvButton(favLabel, onClick = {
                favorite = vm.store.toggleFavorite(s.seriesId)
            })
            if (compact)
                // The close button appears here only in compact mode, since the wide layout has
                // its own at the far right.
                TvButton("✕", onClick = { vm.closeSeries() })
        }
    }

    @Composable
    fun QualityPicker() {
        // Names are reduced by qualityOnly, blanks are dropped and duplicates are merged. The
        // picker shows only when at least two distinct entries remain.
        val prefs = single?.qualities?.map { it.name.qualityOnly() }
            ?.filter { it.isNotBlank() }?.distinct().orEmpty()
        if (single == null || prefs.size <= 1) return
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0x22FFFFFF))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Qualidade do vídeo:", fontSize = 14.sp, color = Color(0xFFE6EEFB), fontWeight = FontWeight.Bold)
            // The stored preference and each pill go through qualityAudio, so the highlight
            // compares both in the same form.
            val currentKey = vm.store.quality.qualityAudio()
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(prefs) { p ->
                    QualityPill(
                        label = p,
                        key = p.qualityAudio(),
                        current = currentKey,
                        onPick = { vm.setQuality(it) },
                    )
                }
            }
        }
    }

    @Composable
    fun Cast() {
        val cast = s.origin?.cast.orEmpty()
        if (cast.isEmpty()) return
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Elenco", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                items(cast) { p ->
                    Column(Modifier.width(116.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            Modifier.size(92.dp).clip(CircleShape).background(Surface),
                            contentAlignment = Alignment.Center
                        ) {
                            if (p.photo.isNotBlank())
                                AsyncImage(
                                    model = p.photo, contentDescription = p.name,
                                    contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize()
                                )
                            else
                                Text(
                                    p.name.split(" ").filter { x -> x.isNotEmpty() }.take(2)
                                        .map { x -> x[0] }.joinToString("").uppercase(),
                                    fontSize = 22.sp, fontWeight = FontWeight.Bold, color = TextDim
                                )
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(p.name, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (p.character.isNotBlank())
                            Text(p.character, fontSize = 11.sp, color = TextDim,
                                 maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }

    // Episódios/opções da temporada selecionada (lista vertical).
    @Composable
    fun PlayerPanel(modifier: Modifier) {
        // A movie has no episode panel.
        if (single != null) return
        Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val who = if (isSelect) "Escolha uma opção" else "Episódios"
            Text("$who (${if (isSelect) episodes.size else shown.size})",
                 fontSize = 20.sp, fontWeight = FontWeight.Bold)

            // Season chips appear only when there is more than one season.
            if (seasons.size > 1) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(seasons) { season ->
                        val active = selectedSeason == season
                        // Focus state lives inside each chip item, so only the focused chip
                        // changes color.
                        var focused by remember { mutableStateOf(false) }
                        Box(
                            Modifier.onFocusChanged { focused = it.isFocused }
                                .focusable()
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    when {
                                        // The active season keeps its color even while focused, so
                                        // the selection stays visible.
                                        active  -> BrandBlueDeep
                                        focused -> Focus
                                        else    -> SurfaceHi
                                    }
                                )
                                .clickable { selectedSeason = season }
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        ) { Text("Temporada $season", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }

            // Mesma lista vertical para opções (seleção) e episódios.
            if (isSelect) {
                LazyColumn(
                    Modifier.fillMaxWidth().then(if (compact) Modifier.height(380.dp) else Modifier.weight(1f)),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items are keyed by ep.id, so ids must not repeat among the shown entries.
                    itemsIndexed(shown, key = { _, ep -> ep.id }) { _, ep ->
                        EpisodeRow(
                            title = ep.label,
                            sub = ep.quality.qualityOnly().ifBlank { null }
                                ?: ep.qualities.firstOrNull()?.name,
                            resume = ep.id == lastId,
                            played = vm.store.isPlayed(ep.id),
                            onClick = { vm.playEpisode(ep) }
                        )
                    }
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxWidth().then(if (compact) Modifier.height(380.dp) else Modifier.weight(1f)),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // ep.id is the item key, so ids must be unique within the season. Duplicate
                    // keys make LazyColumn throw.
                    items(shown, key = { ep -> ep.id }) { ep ->
                        EpisodeRow(
                            title = ep.label,
                            sub = ep.quality.qualityOnly().ifBlank { null }
                                ?: ep.qualities.firstOrNull()?.name,
                            resume = ep.id == lastId,
                            played = vm.store.isPlayed(ep.id),
                            onClick = { vm.playEpisode(ep) }
                        )
                    }
                }
            }
        }
    }

    // ─── Layout ───────────────────────────────────────────────────────
    if (compact) {
        // Compacto (vertical): pôster + ações + qualidade + elenco + lista.
        Column(
            Modifier.fillMaxSize()
                .then(if (single != null) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                Poster(s, Modifier.width(110.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) { Info() }
            }
            PlayRow()
            QualityPicker()
            Cast()
            if (single == null)
                PlayerPanel(Modifier.fillMaxWidth().weight(1f))
        }
    } else {
        // Horizontal: pôster | painel de ações e episódios/opções | fechar.
        Row(
            Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.Top
        ) {
            Poster(s, Modifier.width(250.dp).align(Alignment.CenterVertically))
            // Scrolling is enabled only for a movie. Otherwise this column holds the episode
            // LazyColumn with weight(1f), and a lazy list cannot be measured under a vertical
            // scroll's unbounded height.
            Column(
                Modifier.weight(1f).fillMaxHeight()
                    .then(if (single != null) Modifier.verticalScroll(rememberScrollState()) else Modifier),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Info()
                Spacer(Modifier.height(2.dp))
                PlayRow()
                Spacer(Modifier.height(4.dp))
                QualityPicker()
                Cast()
                if (single == null) PlayerPanel(Modifier.fillMaxWidth().weight(1f))
            }
            TvButton("✕", onClick = { vm.closeSeries() }, modifier = Modifier.align(Alignment.Top))
        }
    }
}
