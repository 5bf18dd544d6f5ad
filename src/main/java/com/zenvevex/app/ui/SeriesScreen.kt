/*
 * Renders the detail screen for a series, a single film or a set of selectable options, driven by
 * a SeriesState and an AppViewModel. SeriesChooser draws a dimmed backdrop, then shows a spinner,
 * an error with a back button, or Detail. Detail works out the seasons, the last-watched episode
 * and the selected season's episodes. It then lays out the poster, info, action buttons, quality
 * chips, cast and episode list, either in a compact vertical column or in a wide row. Row taps
 * reach playEpisode through playLesson, and playLessonOrEpisode chooses between playSingle and
 * playEpisode.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.SeriesState
import com.zenvevex.app.data.CastMember
import com.zenvevex.app.data.Lesson
import com.zenvevex.app.data.Progress
import com.zenvevex.app.data.qualityAudio
import com.zenvevex.app.data.qualityOnly
import java.util.Locale

// Series screen: shows a loading view, an error view or the detail view.
@Composable
fun SeriesChooser(vm: AppViewModel, state: SeriesState) {
    // Width in dp from the current configuration, so the layout choice follows rotation and window
    // size.
    val scrW = LocalConfiguration.current.screenWidthDp
    // Below 700dp wide (for example a 411dp phone in portrait) the vertical compact layout is
    // used; 700 and above get the side-by-side layout.
    val compact = scrW < 700

    Box(Modifier.fillMaxSize().background(Color(0xFF050E22))) {
        // fundo cinematográfico suave
        val bgUrl = state.origin?.backdrop?.takeIf { it.isNotBlank() } ?: state.cover
        // When both the backdrop and the cover are blank, no image is drawn and only the dark
        // background and gradient remain.
        if (bgUrl.isNotBlank()) {
            // Drawn at 22% alpha so the backdrop stays faint behind the text.
            AsyncImage(bgUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.22f)
        }
        // The overlay runs from nearly opaque on the left to about 70% opaque on the right,
        // keeping the text side readable over the image.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xF2050E22), Color(0xB3050E22)))))

        // Branch order matters: loading wins even when an error is also set, and Detail is reached
        // only when neither applies.
        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = brandLight) }
            state.error != null -> Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                // state.error is smart-cast to non-null here because of the branch condition
                // above.
                Text(state.error, color = Color(0xFFFF8A80), fontSize = 16.sp)
                // The back button is the only way out of the error view and leaves through
                // closeSeries.
                Spacer(Modifier.height(12.dp)); TvButton("Voltar", { vm.closeSeries() })
            }
            else -> Detail(vm, state, compact)
        }
    }
}

/**
 * Builds the loaded detail view. Every nested composable below reads the values computed at the
 * top of this function, so those values are recomputed on each recomposition.
 */
@Composable
private fun Detail(vm: AppViewModel, s: SeriesState, compact: Boolean) {
    val episodes = s.episodes
    val single = s.single

    // Distinct season numbers in ascending order, for example episodes in seasons 2, 1, 2 give [1,
    // 2].
    val seasons = episodes.map { it.season }.distinct().sorted()
    // Id of the last episode watched for this series, looked up in the view model; it may match no
    // episode in the list.
    val lastId = vm.lastEpisode(s.seriesId)
    // Null when nothing was watched or when the stored id is not in this episode list.
    val lastEp = episodes.find { it.id == lastId }
    val first = episodes.firstOrNull()
    // Selection mode is decided from the first episode alone: if its sequence flag is true, the
    // whole list is treated as options rather than episodes.
    val isSelect = first?.sequence == true // modo seleção

    // The initial season is the last-watched episode's season, else the lowest season, else 0 for
    // an empty list. It is remembered without keys, so it is computed once and later changes to
    // lastEp do not move the selection.
    val seasonState = remember {
        mutableIntStateOf(lastEp?.season ?: seasons.firstOrNull() ?: 0)
    }
    // Delegated read, so any composable that reads selectedSeason recomposes when a season chip
    // writes to seasonState.
    val selectedSeason by seasonState
    // Only the selected season's episodes are listed, and a single lesson shows no list at all.
    val shown = if (single == null) episodes.filter { it.season == selectedSeason } else emptyList()

    // Seeded once from the store; after that, the favourite button keeps it in step with the
    // store's toggle result.
    var favorite by remember { mutableStateOf(vm.store.isFavorite(s.seriesId)) }
    // Attached to the primary play button, so focus starts there.
    val firstFocus = remember { FocusRequester() }
    // Runs once after the first composition. runCatching swallows the exception requestFocus
    // throws when the requester is not yet attached to a focusable node.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }

    // Rebuilt only when one of these keys changes, so the button keeps a stable click lambda
    // across recompositions.
    val onPlay = remember(single, vm, s, episodes, lastEp, shown) {
        // In selection mode the first option is the target, otherwise the last-watched episode.
        // When there is no single lesson and no episodes, takeIf fails and the button gets an
        // empty lambda that does nothing.
        SeriesPlayAction(single, vm, s, episodes, if (isSelect) first else lastEp, shown)
            .takeIf { single != null || episodes.isNotEmpty() } ?: {}
    }

    // For example, a last episode labelled "T1E3" gives "▶  Continuar T1E3". With no episodes the
    // else branch yields "▶  Assistir ", which trim reduces to "▶  Assistir".
    val playLabel = when {
        single != null -> "▶  Assistir"
        isSelect       -> "▶  Assistir"
        lastEp != null -> "▶  Continuar ${lastEp.label}"
        else           -> "▶  Assistir ${first?.label ?: ""}"
    }.trim()

    // Local composable that closes over s, single, isSelect and compact. Both layouts call it, so
    // the title and metadata block is written only once.
    @Composable
    fun Info() {
        // Kind label: film when there is a single lesson, options in selection mode, series
        // otherwise.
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
        // The title is capped at two lines and shrinks from 36sp to 24sp in compact mode.
        Text(
            s.title,
            fontSize = if (compact) 24.sp else 36.sp,
            fontWeight = FontWeight.Black,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // All metadata below depends on origin; without it only the kind label, title and the
        // count line are shown.
        val o = s.origin
        // A blank tagline counts as missing and is not drawn.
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
            // Runtime is in minutes. 135 gives "2h 15m", 120 gives "2h" after trim removes the
            // trailing space, 45 gives "45 min", and 0 or less gives no badge.
            val dur = o.runtime.takeIf { it > 0 }?.let {
                if (it >= 60) "${it / 60}h ${if (it % 60 > 0) "${it % 60}m" else ""}".trim() else "$it min"
            }
            // Each badge appears only when its value is positive or non-blank, so the row can be
            // empty.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (o.rating > 0)
                    // Locale.US forces a dot as the decimal separator whatever the device locale;
                    // for example 7.46 becomes "★ 7.5".
                    Badge(java.lang.String.format(java.util.Locale.US, "★ %.1f", o.rating),
                          Color(0x33FFC107), Color(0xFFFFD54F))
                if (o.year > 0)
                    Badge(o.year.toString(), Color(0x22FFFFFF), Color(0xFFE6EEFB))
                if (dur != null)
                    Badge(dur, Color(0x22FFFFFF), Color(0xFFE6EEFB))
                // Certification is drawn by AgeBadge, which colours it by rating.
                if (o.certification.isNotBlank())
                    AgeBadge(o.certification)
            }

            // Commas become middle dots and a doubled space is collapsed once, so "Drama, Crime"
            // is shown as "Drama · Crime".
            if (o.genre.isNotBlank())
                Text(
                    o.genre.replace(",", " ·").replace("  ", " "),
                    fontSize = 14.sp,
                    color = Color(0xFFB8C7DD),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

            // The plot is clipped to 4 lines in compact mode and 5 otherwise, with an ellipsis.
            if (o.plot.isNotBlank())
                Text(
                    o.plot,
                    fontSize = if (compact) 13.sp else 15.sp,
                    color = Color(0xFFDBE7FA),
                    lineHeight = if (compact) 19.sp else 22.sp,
                    maxLines = if (compact) 4 else 5,
                    overflow = TextOverflow.Ellipsis
                )

            // Credit draws nothing for a blank value, so any of these three rows can be absent.
            Credit("Direção", o.director)
            Credit("Roteiro", o.writer)
            Credit("Produção", o.studio)
        }

        // Summary line. For a film it lists quality names only when there are two or more,
        // otherwise an empty string. In selection mode it counts options, otherwise seasons and
        // episodes.
        val info = when {
            single != null ->
                single.qualities.takeIf { it.size > 1 }?.joinToString(" · ") { q -> q.name }.orEmpty()
            isSelect -> "${episodes.size} opções para escolher"
            else     -> "${seasons.size} temporada(s) · ${episodes.size} episódios"
        }
        // Empty summaries are skipped rather than drawn as blank space.
        if (info.isNotBlank()) Text(info, fontSize = 14.sp, color = Color(0xFFD0DCEE), fontWeight = FontWeight.SemiBold)
        // The warning shows only for a single lesson flagged as unstable.
        if (single != null && single.unstable)
            Text("⚠ Vários clientes relataram problema neste vídeo.", fontSize = 13.sp, color = Color(0xFFFFB4AB))
    }

    // Ações: play + favoritar (+ fechar no modo compacto).
    @Composable
    fun PlayRow() {
        // Top alignment keeps the buttons level even when the play label wraps.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // weight with fill = false lets a long play label take spare width without forcing the
            // button to stretch when the label is short.
            TvButton(playLabel, onClick = onPlay, modifier = Modifier.weight(1f, fill = false),
                     primary = true, focusRequester = firstFocus)
            // The label reflects the local favorite state, which the click handler below updates.
            val favLabel = if (favorite) "♥  Favoritado" else "♡  Favoritar"
            TvButton(favLabel, onClick = {
                favorite = vm.store.toggleFavorite(s.seriesId)
            })
            // The compact layout has no separate close column, so the close button sits in this
            // row instead.
            if (compact)
                TvButton("✕", onClick = { vm.closeSeries() })
        }
    }

    // Offers one chip per distinct video quality of a film and draws nothing when there is no
    // single lesson or at most one distinct quality.
    @Composable
    fun QualityPicker() {
        // Quality names are reduced with qualityOnly, then blanks and repeats are dropped, so two
        // sources that differ only in audio share one chip.
        val prefs = single?.qualities?.map { it.name.qualityOnly() }
            ?.filter { it.isNotBlank() }?.distinct().orEmpty()
        // The early return leaves the section out entirely instead of showing a picker with one
        // choice.
        if (single == null || prefs.size <= 1) return
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0x22FFFFFF))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Qualidade do vídeo:", fontSize = 14.sp, color = Color(0xFFE6EEFB), fontWeight = FontWeight.Bold)
            // The audio of the stored preference picks, for each quality, the source with that
            // audio.
            val currentKey = vm.store.quality.qualityAudio()
            // Chip content is built once per composition from the distinct qualities, the single
            // lesson and the stored audio key, then drawn per index.
            val chip = DetailItemContent(prefs, single, vm, s, currentKey)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Items are addressed by index into prefs; the chip content is invoked with the
                // LazyItemScope as its receiver.
                items(prefs.size, contentType = DetailItemsContentType(DetailItemsDefaultContentType, prefs)) { i ->
                    with(chip) { invoke(i) }
                }
            }
        }
    }

    // Horizontal cast strip; it is skipped when origin is null or its cast list is empty.
    @Composable
    fun Cast() {
        val cast = s.origin?.cast.orEmpty()
        if (cast.isEmpty()) return
        val castItem = CastItemLambda(cast)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Elenco", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Indexed items into cast, with a content type derived from the list, so cards of
                // the same type can reuse their layouts.
                items(cast.size, contentType = CastContentTypeLambda(CastNullLambda, cast)) { i ->
                    castItem(this, i)
                }
            }
        }
    }

    // Episódios/opções da temporada selecionada (lista vertical).
    @Composable
    fun PlayerPanel(modifier: Modifier) {
        // Films have no episode list. The callers also guard this, so the return only matters if
        // it is called directly.
        if (single != null) return
        Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // In selection mode the heading asks the user to choose; otherwise it names the
            // episodes.
            val who = if (isSelect) "Escolha uma opção" else "Episódios"
            val seasonItem = SeasonItemLambda(seasons, seasonState)
            // Both item builders read shown, the list filtered by season, and an empty string
            // stands in for a missing last id.
            val optionItem = OptionItemLambda(shown, vm, episodes, shown, lastId.orEmpty(), compact)
            val episodeItem = EpisodeItemLambda(shown, vm, s, episodes, lastId.orEmpty())
            // The count is the full episode total in selection mode, but only the selected
            // season's episodes otherwise.
            Text("$who (${if (isSelect) episodes.size else shown.size})",
                 fontSize = 20.sp, fontWeight = FontWeight.Bold)

            // The season chip row is shown only when there are at least two seasons.
            if (seasons.size > 1) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(seasons.size, contentType = SeasonContentTypeLambda(SeasonNullLambda, seasons)) { i ->
                        seasonItem(this, i)
                    }
                }
            }

            // Mesma lista vertical para opções (seleção) e episódios.
            if (isSelect) {
                // Compact mode gives the list a fixed 380dp height; the wide mode lets it fill the
                // remaining column space. Scrolling is added to the parent only for films, so this
                // LazyColumn never sits inside an unbounded scroll container.
                LazyColumn(
                    Modifier.fillMaxWidth().then(if (compact) Modifier.height(380.dp) else Modifier.weight(1f)),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items are keyed by lesson id, so ids must be unique within the season;
                    // LazyColumn rejects duplicate keys.
                    items(shown.size, key = OptionKeyLambda({ _, ep -> ep.id }, shown), contentType = OptionContentTypeLambda(shown)) { i ->
                        optionItem(this, i)
                    }
                }
            } else {
                // Same sizing as the option list, so both modes occupy the same area.
                LazyColumn(
                    Modifier.fillMaxWidth().then(if (compact) Modifier.height(380.dp) else Modifier.weight(1f)),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keyed by episode id, which keeps focus and scroll position attached to the
                    // same episode when the list changes.
                    items(shown.size, key = EpisodeKeyLambda({ ep -> ep.id }, shown), contentType = EpisodeContentTypeLambda(EpisodeNullLambda, shown)) { i ->
                        episodeItem(this, i)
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
            // The poster sits beside the info text in a narrow 110dp column.
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                Poster(s, Modifier.width(110.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) { Info() }
            }
            // The order here sets the vertical order on screen: actions, then quality, cast and
            // finally the list.
            PlayRow()
            QualityPicker()
            Cast()
            if (single == null)
                // weight(1f) gives the episode panel whatever height is left in the column.
                PlayerPanel(Modifier.fillMaxWidth().weight(1f))
        }
    } else {
        // Horizontal: pôster | painel de ações e episódios/opções | fechar.
        Row(
            Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The 250dp poster is centred vertically, while the other children align to the top.
            Poster(s, Modifier.width(250.dp).align(Alignment.CenterVertically))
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
                // The panel takes the remaining height of the middle column.
                if (single == null) PlayerPanel(Modifier.fillMaxWidth().weight(1f))
            }
            // In the wide layout the close button gets its own column at the far right, top
            // aligned.
            TvButton("✕", onClick = { vm.closeSeries() }, modifier = Modifier.align(Alignment.Top))
        }
    }
}

// Draws a single selectable lesson row: thumbnail or number, title, option count,
// a quality badge and the watch status.
@Composable
internal fun OptionRow(
    model: AppViewModel,
    lessons: List<Lesson>,
    lesson: Lesson,
    index: Int,
    total: Int,
    currentId: String?,
    compactWatch: Boolean
) {
    // Progress is read per lesson id; null means no saved progress.
    val progress = model.progress(lesson.id)
    // The row title prefers the label, then the episode name, and uses the lesson title only when
    // both are blank.
    val base = when {
        lesson.label.isNotBlank() -> lesson.label
        lesson.epName.isBlank() -> lesson.title
        else -> lesson.epName
    }
    // The current lesson wins over finished or partial progress. Partial progress appears only
    // above 2%, so a fraction of 0.015 shows nothing and 0.456 shows "45% assistido" because toInt
    // truncates.
    val stage = when {
        lesson.id == currentId -> "\u25b6 continuar daqui"
        progress?.done == true -> "\u2713 assistido"
        progress != null && progress.fraction > 0.02f -> "${(progress.fraction * 100).toInt()}% assistido"
        else -> ""
    }
    // Finds a resolution word in the title, case-insensitively. "Filme fhd" gives "FULL HD", and
    // "4k" gives "4K". Word boundaries stop "HD" from matching inside "HDR", and putting FULL ?HD
    // before HD lets "Full HD" match as a whole.
    val resolution = Regex("\\b(FULL ?HD|FHD|UHD|4K|8K|HD|SD)\\b", RegexOption.IGNORE_CASE).find(base)
        ?.value?.uppercase()?.replace("FHD", "FULL HD")
    // The click lambda is kept across recompositions until the model, the list or the lesson
    // changes.
    val openOption = remember(model, lessons, lesson) {
        { playLesson(model, lessons, lesson) }
    }

    Focusable(
        onClick = openOption,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        container = if (lesson.id == currentId) Color(0xFF14305E) else cardColor,
        focusedScale = 1.02f
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The thumbnail falls back to the logo; when both are blank the box shows the option
            // number instead.
            val imageUrl = lesson.thumb.ifBlank { lesson.logo }
            Box(
                modifier = Modifier
                    .width(if (compactWatch) 96.dp else 150.dp)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF4F6FA)),
                contentAlignment = Alignment.Center
            ) {
                if (imageUrl.isNotBlank()) {
                    // Fit with padding keeps logos whole on the light box instead of cropping
                    // them.
                    AsyncImage(imageUrl, null, Modifier.fillMaxSize().padding(8.dp), contentScale = ContentScale.Fit)
                } else {
                    // The number is 1-based, so index 0 is shown as 1.
                    Text("${index + 1}", color = Color(0xFF0E2145), fontSize = 28.sp, fontWeight = FontWeight.Black)
                }
                // Drawn last inside the Box so the progress bar sits on top of the image.
                ProgressOverlay(progress)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    base,
                    fontSize = if (compactWatch) 17.sp else 21.sp,
                    lineHeight = if (compactWatch) 21.sp else 25.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The index is 1-based and total is supplied by the caller, for example "Opção
                    // 2 de 5".
                    Text("Opção ${index + 1} de $total", color = muted, fontSize = 13.sp, maxLines = 1)
                    // The resolution badge is shown only when the regex found a match.
                    resolution?.let { Badge(it, Color(0x331C7CFF), Color(0xFF9FD0FF)) }
                }
                if (stage.isNotEmpty()) {
                    Text(
                        stage,
                        color = Color(0xFFFFE08A),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
            Text("▶", color = Color(0xFFB8C7DD), fontSize = if (compactWatch) 18.sp else 22.sp)
        }
    }
}

/**
 * Plays the lesson by its position in lessons; indexOf compares by equality, so the lesson must be
 * an element of that list or the index passed is -1.
 */
private fun playLesson(model: AppViewModel, lessons: List<Lesson>, lesson: Lesson) {
    model.playEpisode(lessons, lessons.indexOf(lesson))
}

@Composable
private fun Poster(state: SeriesState, modifier: Modifier) {
    // A 2:3 frame with a blue gradient shows through while the cover loads or when there is none.
    Box(
        modifier
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(12.dp))
            .background(
                Brush.linearGradient(listOf(Color(0xFF0B3A8A), Color(0xFF06163A)))
            ),
        contentAlignment = Alignment.Center
    ) {
        // Crop fills the whole poster frame, trimming any cover with a different aspect ratio.
        if (state.cover.isNotBlank()) {
            AsyncImage(
                model = state.cover,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Without a cover, show the title's first letter instead
            Text(
                text = state.title.take(1).uppercase(),
                color = Color(0x55FFFFFF),
                fontSize = 64.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}

// One episode row: a focusable card with a thumbnail, the episode title, its runtime, plot and a status note.
@Composable
internal fun EpisodeRow(model: AppViewModel, state: SeriesState, episodes: List<Lesson>, ep: Lesson, currentId: String) {
    // Same status rules as OptionRow, but the current episode reads "continuar de onde parou".
    val prog = model.progress(ep.id)
    val status = when {
        ep.id == currentId -> "▶ continuar de onde parou"
        prog?.done == true -> "✓ assistido"
        prog != null && prog.fraction > 0.02f -> "${(prog.fraction * 100).toInt()}% assistido"
        else -> ""
    }
    // Positional arguments: the click handler, the modifier, the shape and the container colour.
    Focusable(
        { playLesson(model, episodes, ep) },
        Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), cardColor,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(10.dp),
            Arrangement.spacedBy(14.dp), Alignment.CenterVertically,
        ) {
            // Fixed 150dp, 16:9 thumbnail box with top-start alignment for the overlay.
            Box(Modifier.width(150.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)), Alignment.TopStart) {
                // The episode number is passed alongside the lesson so Thumb has a value to use
                // besides the image.
                Thumb(if (ep.thumb.isNotBlank()) ep.copy(thumb = ep.thumb) else ep, ep.episode, Modifier.fillMaxSize())
                ProgressOverlay(prog)   // barrinha de progresso sobre a miniatura
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Sequence lessons show only their label. Others add the episode name, or the
                // series title when that name is blank, for example "T1E2  ·  Piloto".
                val title = if (ep.sequence) ep.label else "${ep.label}  ·  ${ep.epName.ifBlank { state.title }}"
                Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Runtime is shown only when positive.
                if (ep.runtime > 0) Text("${ep.runtime} min", color = muted, fontSize = 13.sp, maxLines = 1)
                // Plot is hidden for sequence lessons, matching their shorter title.
                if (!ep.sequence && ep.plot.isNotBlank()) Text(
                    ep.plot, color = Color(0xFFC6D6EE), fontSize = 13.sp, lineHeight = 18.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // The status line is omitted when no status applies.
                if (status.isNotEmpty()) Text(status, color = Color(0xFFFFE08A), fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}

@Composable
private fun Credit(label: String, value: String) {
    // Blank values draw nothing, so a missing credit leaves no empty row.
    if (value.isBlank()) return
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        // The fixed 78dp label column lines up the values of consecutive credits.
        Text(label, color = Color(0xFF8FA3C2), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(78.dp))
        Text(value, color = Color(0xFFE6EEFB), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
    }
}

/**
 * Pill for an age rating. The colour is chosen from the trimmed, upper-cased text, so " livre "
 * and "l" both get the green background, and unknown ratings get slate grey.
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
    // The displayed text is trimmed, upper-cased and loses one trailing "+".
    Text(label.trim().uppercase(Locale.ROOT).removeSuffix("+"), color = Color.White, fontSize = 13.sp,
        fontWeight = FontWeight.Black,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Color(bg)).padding(horizontal = 8.dp, vertical = 4.dp))
}

/**
 * Fixed 96dp card, so names and roles wrap within that width, up to two lines each.
 */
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
            // Blank photo URLs fall back to the upper-cased first letter of the name.
            if (member.photo.isNotBlank()) {
                AsyncImage(
                    model = member.photo,
                    contentDescription = member.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    text = member.name.take(1).uppercase(),
                    color = Color(0x88FFFFFF),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
        Text(
            text = member.name,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // The role line is omitted when blank.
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

// Plays the single lesson if there is one, otherwise the selected episode,
// falling back to the first playable one and then to the first episode.
internal fun playLessonOrEpisode(
    single: Lesson?, vm: AppViewModel, state: SeriesState,
    episodes: List<Lesson>, selEp: Lesson?, playable: List<Lesson>,
) {
    // A single lesson is played through playSingle with the series' play key, and the episode
    // arguments are ignored.
    if (single != null) {
        vm.playSingle(single, state.playKey)
    } else {
        // When single is null, episodes must be non-empty: first() throws on an empty list once no
        // episode is selected and none is playable.
        val ep = selEp ?: playable.firstOrNull() ?: episodes.first()
        // The chosen episode is located by equality in episodes, so selEp and the playable entries
        // should come from that same list.
        vm.playEpisode(episodes, episodes.indexOf(ep))
    }
}

private var MutableState<Boolean>.v: Boolean
    get() = this.value
    set(v) { this.value = v }

/**
 * Rounded pill with caller-chosen colours; Detail uses it for the rating, year and runtime, and
 * OptionRow uses it for the resolution.
 */
@Composable
private fun Badge(text: String, bg: Color, fg: Color) {
    Text(
        text = text,
        color = fg, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .padding(horizontal = 9.dp, vertical = 4.dp)
    )
}

/**
 * Focusable chip with a bold title and an optional one-line subtitle. It grows to 1.05 scale when
 * focused and calls onClick when activated.
 */
@Composable
internal fun SourceChip(title: String, subtitle: String, onClick: () -> Unit) {
    Focusable(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        container = Color(0x33FFFFFF),
        focusedScale = 1.05f
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            // A blank subtitle is left out, so the chip shrinks to the title alone.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle, fontSize = 12.sp, color = Color(0xFFB8C7DD), maxLines = 1
                )
            }
        }
    }
}
