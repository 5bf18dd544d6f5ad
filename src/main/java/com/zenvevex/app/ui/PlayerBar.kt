package com.zenvevex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.data.EpgResult
import com.zenvevex.app.data.Lesson
import com.zenvevex.app.data.qualityAudio
import com.zenvevex.app.data.qualityText
import java.util.Locale

/** Botão de texto da barra do player. */
@Composable
internal fun BarButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    selected: Boolean = false,
    primary: Boolean = false,
    accent: Boolean = false,
) {
    Focusable(
        onClick,
        modifier.then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        RoundedCornerShape(10.dp),
        when {
            primary -> brand
            accent -> BrandBlueDeep
            selected -> Focus
            else -> SurfaceHi
        },
    ) {
        Text(text, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Botão de ícone (tocar, pausar, anterior, próximo). */
@Composable
internal fun IconBarButton(
    glyph: Glyph,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    primary: Boolean = false,
) {
    val symbol = when (glyph) {
        Glyph.Prev -> "\u23ee"
        Glyph.Next -> "\u23ed"
        Glyph.Play -> "\u25b6"
        Glyph.Pause -> "\u275a\u275a"
    }
    BarButton(symbol, onClick, modifier, focusRequester, primary = primary)
}

/** Motivos do "Relatar problema" (código enviado ao servidor, texto do botão). */
private val REPORT_REASONS = listOf(
    "nao_abre" to "Não abre",
    "trava" to "Trava muito",
    "sem_audio" to "Sem áudio ou áudio ruim",
    "legenda" to "Legenda com problema",
    "video_errado" to "Vídeo errado",
)

private val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * Barra do player: a fileira de botões e, acima dela, o painel aberto ([Picker]).
 * Com um painel aberto, [onPickerOpen] recebe true (a barra não some) e Voltar fecha o painel.
 */
@Composable
internal fun PlayerBar(
    player: ExoPlayer,
    lesson: Lesson?,
    items: List<Lesson>,
    live: Boolean,
    unstable: Boolean,
    resizeMode: Int,
    onResize: () -> Unit,
    onZap: (Int) -> Unit,
    onSelect: (Int) -> Unit,
    focus: FocusRequester,
    log: List<String>,
    onClose: () -> Unit,
    qualities: List<String>,
    selectedQuality: String,
    onQuality: (String) -> Unit,
    onReport: (String, String) -> Unit,
    onEpg: suspend (String) -> EpgResult,
    modifier: Modifier = Modifier,
    onPickerOpen: (Boolean) -> Unit,
) {
    val picker = remember { mutableStateOf(Picker.None) }
    val playing = remember { mutableStateOf(player.playWhenReady) }
    val tracks = remember { mutableStateOf(player.currentTracks) }
    val season = remember(lesson?.id) { mutableIntStateOf(lesson?.season ?: 0) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onEvents(p: Player, events: Player.Events) {
                playing.value = p.playWhenReady
                tracks.value = p.currentTracks
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    val close = { picker.value = Picker.None }
    BackHandler(picker.value != Picker.None) { close() }
    // Fechando o painel, o foco volta à fileira.
    LaunchedEffect(picker.value) {
        if (picker.value == Picker.None) runCatching { focus.requestFocus() }
    }
    Column(
        modifier
            .fillMaxWidth()
            .background(Color(0xE6050E22))
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (picker.value != Picker.None) {
            DisposableEffect(Unit) {
                onPickerOpen(true)
                PlayerBarPickerDisposable(onPickerOpen)
            }
            val index = player.currentMediaItemIndex
            when (picker.value) {
                Picker.None -> Unit
                Picker.Quality -> Panel("Qualidade", qualities.map { name ->
                    listOf(qualityAudio(name), qualityText(name)).filter { it.isNotEmpty() }.joinToString(" \u00b7 ")
                }, qualities.indexOf(selectedQuality)) { onQuality(qualities[it]); close() }
                Picker.Audio, Picker.Text -> {
                    val type = if (picker.value == Picker.Audio) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
                    val found = tracks.value.groups.filter { it.type == type }
                        .flatMap { g -> (0 until g.length).map { g to it } }
                    // Legendas começam com "Desligado".
                    val off = if (type == C.TRACK_TYPE_TEXT) 1 else 0
                    val disabled = player.trackSelectionParameters.disabledTrackTypes.contains(type)
                    val chosen = found.indexOfFirst { (g, i) -> g.isTrackSelected(i) }
                    Panel(
                        if (type == C.TRACK_TYPE_AUDIO) "\u00c1udio" else "Legendas",
                        List(off) { "Desligado" } + found.mapIndexed { n, (g, i) -> trackName(g, i, n) },
                        if (disabled || chosen < 0) off - 1 else chosen + off,
                    ) { pick ->
                        val params = player.trackSelectionParameters.buildUpon()
                        player.trackSelectionParameters = if (pick < off) {
                            params.setTrackTypeDisabled(type, true).build()
                        } else {
                            val (g, i) = found[pick - off]
                            params.setTrackTypeDisabled(type, false)
                                .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, i)).build()
                        }
                        close()
                    }
                }
                Picker.Speed -> Panel(
                    "Velocidade",
                    SPEEDS.map { if (it == 1f) "Normal" else "${it}x" },
                    SPEEDS.indexOf(player.playbackParameters.speed),
                ) { player.setPlaybackSpeed(SPEEDS[it]); close() }
                Picker.List -> Panel("Lista", items.map { itemName(it) }, index) { onSelect(it); close() }
                Picker.Diag -> Panel("Diagn\u00f3stico", log.ifEmpty { listOf("Nada registrado ainda.") }, -1) {}
                Picker.Epg -> {
                    val result = remember { mutableStateOf<EpgResult?>(null) }
                    LaunchedEffect(lesson?.id) { result.value = lesson?.let { onEpg(it.id) } ?: EpgResult.Unavailable }
                    when (val r = result.value) {
                        null -> Panel("Programa\u00e7\u00e3o", listOf("Carregando\u2026"), -1) {}
                        is EpgResult.Ok -> Panel(
                            "Programa\u00e7\u00e3o",
                            r.items.map { (if (it.isNow()) "\u25b6 Agora \u00b7 " else "") + "${it.time}\u2013${it.endTime}  ${it.title}" }
                                .ifEmpty { listOf("Sem programa\u00e7\u00e3o para este canal.") },
                            r.items.indexOfFirst { it.isNow() },
                        ) {}
                        EpgResult.Unavailable -> Panel("Programa\u00e7\u00e3o", listOf("Sem programa\u00e7\u00e3o para este canal."), -1) {}
                        is EpgResult.Failed -> Panel("Programa\u00e7\u00e3o", listOf(r.message), -1) {}
                    }
                }
                Picker.ScreenMenu -> Panel("Formato da tela", SCREEN_FORMAT_NAMES, resizeMode) { pick ->
                    // onResize passa ao próximo formato; repete até chegar ao escolhido.
                    repeat((pick - resizeMode + SCREEN_FORMAT_NAMES.size) % SCREEN_FORMAT_NAMES.size) { onResize() }
                    close()
                }
                Picker.OptionsMenu -> {
                    val entries = listOf(
                        "Velocidade" to Picker.Speed,
                        "Formato da tela" to Picker.ScreenMenu,
                        "Conex\u00e3o" to Picker.Stability,
                        "Diagn\u00f3stico" to Picker.Diag,
                        "Relatar problema" to Picker.Report,
                    )
                    Panel("Op\u00e7\u00f5es", entries.map { it.first }, -1) { picker.value = entries[it].second }
                }
                Picker.Stability -> {
                    val buffered = (player.bufferedPosition - player.currentPosition).coerceAtLeast(0) / 1000
                    NetworkSignal(Modifier, unstable)
                    Panel(
                        "Conex\u00e3o",
                        listOf(
                            if (unstable) "Inst\u00e1vel: o v\u00eddeo travou 3 vezes ou mais no \u00faltimo minuto."
                            else "Est\u00e1vel",
                            "V\u00eddeo carregado \u00e0 frente: $buffered s",
                        ),
                        -1,
                    ) {}
                }
                Picker.Report -> Panel("Relatar problema", REPORT_REASONS.map { it.second }, -1) {
                    lesson?.let { l -> onReport(l.id, REPORT_REASONS[it].first) }
                    close()
                }
                Picker.EpisodesMenu -> Panel(
                    "Epis\u00f3dios",
                    listOf("Epis\u00f3dios da temporada", "Temporadas"),
                    -1,
                ) { picker.value = if (it == 0) Picker.EpisodeList else Picker.Seasons }
                Picker.Seasons -> {
                    val seasons = items.map { it.season }.distinct().sorted()
                    Panel("Temporadas", seasons.map { "Temporada $it" }, seasons.indexOf(season.intValue)) {
                        season.intValue = seasons[it]
                        picker.value = Picker.EpisodeList
                    }
                }
                Picker.EpisodeList -> {
                    // Numa sequência, todas as opções; numa série, só a temporada escolhida.
                    val shown = items.indices.filter { lesson?.sequence == true || items[it].season == season.intValue }
                    Panel(
                        if (lesson?.sequence == true) "Op\u00e7\u00f5es do v\u00eddeo" else "Temporada ${season.intValue}",
                        shown.map { itemName(items[it]) },
                        shown.indexOf(index),
                    ) { onSelect(shown[it]); close() }
                }
            }
        }
        lesson?.let {
            Text(it.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        LazyRow(Modifier.focusRequester(focus), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            item { PlayerBarPlayPauseItem(player, playing)(this) }
            if (!live) {
                item { PlayerBarSeekBackItem(player)(this) }
                item { PlayerBarSeekForwardItem(player)(this) }
            }
            item { PlayerBarZapItem(onZap)(this) }
            item { PlayerBarListItem(picker)(this) }
            if (lesson != null && (lesson.season > 0 || lesson.sequence)) {
                item { PlayerBarOptionsItem(lesson, picker)(this) }
            }
            // Canais (ao vivo) e itens marcados com guia têm programação.
            if (live || lesson?.guide == true) item { PlayerBarProgramGuideItem(picker)(this) }
            if (qualities.size > 1) item { BarButton("Qualidade", { picker.value = Picker.Quality }) }
            item { PlayerBarAudioItem(picker)(this) }
            item { BarButton("Legendas", { picker.value = Picker.Text }) }
            item { BarButton("Mais \u25be", { picker.value = Picker.OptionsMenu }) }
            item { PlayerBarCloseItem(onClose)(this) }
        }
    }
}

/** Número ou rótulo e título de um item das listas. */
private fun itemName(lesson: Lesson): String =
    listOf(lesson.label.ifBlank { if (lesson.number > 0) lesson.number.toString() else "" }, lesson.title)
        .filter { it.isNotBlank() }.joinToString("  ")

/** Nome de uma faixa: rótulo, idioma ou "Faixa n". */
private fun trackName(group: Tracks.Group, index: Int, n: Int): String {
    val format = group.getTrackFormat(index)
    return format.label
        ?: format.language?.takeIf { it != C.LANGUAGE_UNDETERMINED }?.let { Locale.forLanguageTag(it).displayLanguage }
        ?: "Faixa ${n + 1}"
}

/** Painel de escolha: título e uma lista de botões; o item [selected] vem marcado e com foco. */
@Composable
private fun Panel(title: String, entries: List<String>, selected: Int, onPick: (Int) -> Unit) {
    val first = selected.coerceAtLeast(0)
    val focus = remember { FocusRequester() }
    LaunchedEffect(title, entries.size) { runCatching { focus.requestFocus() } }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        LazyColumn(
            Modifier.heightIn(max = 260.dp).widthIn(max = 640.dp),
            rememberLazyListState(first),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(entries.size) { i ->
                BarButton(entries[i], { onPick(i) }, Modifier.fillMaxWidth(), if (i == first) focus else null, i == selected)
            }
        }
    }
}
