/*
 * Tests of the series and detail chooser, driven through the view model the way a grid card would.
 * The activity is lazy: it is built and signed in the first time a test touches vm, and teardown's
 * destroy forces it even if a test never did. open() finds a lesson by title in its group, opens
 * it as a series or as a detail, and waits until seriesPicker exists and has finished loading.
 * Texts are checked one by one with waits. Clicks go through semantics: play() finds the node with
 * the exact text, climbs to the nearest clickable ancestor and calls its OnClick directly, without
 * waiting for the next screen.
 */
package com.zenvevex.app.ui.series

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.zenvevex.app.ALL_MODULES
import com.zenvevex.app.MainActivity
import com.zenvevex.app.SERIES_KEY
import com.zenvevex.app.Screen
import com.zenvevex.app.catalogKey
import com.zenvevex.app.data.Lesson
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer
import stubs.Ui

/** SeriesChooser over the home screen, opened as a grid card opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SeriesChooserTest {
    /**
     * A new server for each test instance, started when the instance is constructed.
     */
    private val server = StubServer.start()
    // Entra como "demo", como o login faz.
    private val app by lazy {
        System.setProperty("gotv.portal", server.baseUrl)
        Ui.freshProcess()
        Robolectric.buildActivity(MainActivity::class.java).setup().also {
            it.get().viewModel.signIn(server.baseUrl, "demo", "demo123")
            Ui.waitFor { it.get().viewModel.screen == Screen.Home }
        }
    }
    private val vm get() = app.get().viewModel

    // Fechada a tela, o que ela deixou na fila roda antes do próximo teste (o Compose guarda o seu agendamento).
    @After fun stop() {
        app.destroy()
        Ui.settle()
        server.stop()
    }

    // O vídeo [title] do grupo [group], já carregado na grade.
    private fun lesson(group: String, title: String): Lesson {
        val key = catalogKey(group, ALL_MODULES)
        vm.ensureLoaded(key)
        Ui.waitFor { vm.lessonsOf(key).isNotEmpty() }
        return vm.lessonsOf(key).first { it.title == title }
    }

    // Abre como o cartão da grade: série pela lista de episódios, outro vídeo pelo detalhe.
    private fun open(group: String, title: String) = lesson(group, title).let {
        // If seriesPicker is still null, null == false is false, so the wait keeps going until the
        // chooser exists and has loaded.
        if (it.series) vm.openSeries(it) else vm.openDetail(it, catalogKey(group, ALL_MODULES))
        Ui.waitFor { vm.seriesPicker?.loading == false }
    }

    /**
     * Each text is awaited in order and must be an exact entry in Ui.texts().
     */
    private fun shows(vararg texts: String) = texts.forEach { t -> Ui.waitFor { t in Ui.texts() } }

    private fun nodes(): List<SemanticsNode> {
        // Pre-order flattening of the whole view tree, starting at the view itself.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // Only views that are ViewRootForTest hold Compose semantics. Each one contributes its
        // whole unmerged tree.
        return views(app.get().window.decorView).filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun spinning() = nodes().any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate }

    // Toca [text] sem esperar a tela seguinte: o player tem os testes dele.
    private fun play(text: String) {
        // Matches exact Text entries. If no ancestor has OnClick, n.parent!! throws once it
        // reaches the root.
        var n = nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        while (n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent!!
        n.config[SemanticsActions.OnClick].action!!()
    }

    @Test fun seriesShowsItsSeasonsEpisodesAndPlaysOneWithTheSeriesAsList() {
        lesson("Séries", "Vila Serena")
        // Saved before opening: 30 000 of 60 000 ms shows as "50% assistido", and the entry
        // flagged true shows "✓ assistido".
        vm.store.saveProgress("201-1", 30_000, 60_000, false)
        vm.store.saveProgress("201-2", 60_000, 60_000, true)
        open("Séries", "Vila Serena")
        shows("SÉRIE", "Vila Serena", "★ 7.9", "2022", "Vizinhos, segredos e um condomínio.",
            "2 temporada(s) · 3 episódios", "▶  Assistir T1 E1", "Temporada 1", "Temporada 2",
            "T1 E1  ·  A mudança", "50% assistido", "✓ assistido")
        // Season 2 episodes are listed only after the Temporada 2 tab is chosen.
        assertFalse("T2 E1  ·  O retorno" in Ui.texts())
        Ui.tap("Temporada 2")
        play("T2 E1  ·  O retorno")
        assertEquals(Screen.Player(SERIES_KEY, "201-3"), vm.screen)
        // The playlist under SERIES_KEY holds episodes from both seasons, in order.
        assertEquals(listOf("201-1", "201-2", "201-3"), vm.playlistFor(SERIES_KEY, "201-3").map { it.id })
        vm.back()
        open("Séries", "Vila Serena")
        // After an episode from season 2 was opened, the main button and row offer to continue it.
        shows("▶  Continuar T2 E1", "T2 E1  ·  O retorno", "▶ continuar de onde parou")
    }

    @Test fun optionsModeListsTheOptionsAndPlaysTheChosenOne() {
        open("Filmes", "Caminho de Volta")
        shows("OPÇÕES", "2 opções para escolher", "Escolha uma opção (2)", "Dublado", "Opção 1 de 2",
            "Legendado FHD", "Opção 2 de 2", "FULL HD")
        play("Opção 2 de 2")
        assertEquals(Screen.Player(SERIES_KEY, "104-2"), vm.screen)
        assertEquals(listOf("104-1", "104-2"), vm.playlistFor(SERIES_KEY, "104-2").map { it.id })
    }

    @Test fun movieQualitiesSaveThePreferenceAndPlayAndUnstableWarns() {
        open("Filmes", "O Rio Azul")
        shows("FILME", "★ 8.1", "2021", "1h 35m", "12", "Drama", "Todo rio volta ao mar.", "Rui Castro",
            "Ana Lima", "Clara", "Qualidade do vídeo:", "SD", "Gasta menos internet", "Melhor imagem")
        play("FULL HD")
        // Choosing FULL HD here also saves it as the preferred quality.
        assertEquals("FULL HD", vm.store.quality)
        // A film plays under its group's key, not SERIES_KEY.
        assertEquals(Screen.Player(catalogKey("Filmes", ALL_MODULES), "101"), vm.screen)
        vm.back()
        open("Filmes", "Noite Instável")
        shows("FILME", "⚠ Vários clientes relataram problema neste vídeo.")
    }

    @Test fun favouriteIsKeptAcrossOpeningsAndCloseAndBackCloseIt() {
        open("Séries", "Vila Serena")
        shows("♡  Favoritar")
        Ui.tap("♡  Favoritar")
        shows("♥  Favoritado")
        Ui.tap("✕")
        // Closing with ✕ clears seriesPicker entirely.
        assertNull(vm.seriesPicker)
        open("Séries", "Vila Serena")
        shows("♥  Favoritado")
        Ui.key("back")
        // back closes the chooser and stays on Home.
        assertNull(vm.seriesPicker)
        assertEquals(Screen.Home, vm.screen)
    }

    @Test fun loadingSpinsAndAFailedLoadShowsItsErrorWithVoltar() {
        // Loaded while the stub server still answers, so only the series request goes to the
        // silent socket.
        val series = lesson("Séries", "Vila Serena")
        // Um servidor que aceita e não responde: a série carrega até ele fechar.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            vm.store.base = "http://127.0.0.1:${silent.localPort}"
            vm.openSeries(series)
            Ui.waitFor { spinning() }
        }
        Ui.waitFor(30.0) { "Voltar" in Ui.texts() }
        // Once the error is shown, no indeterminate progress bar remains.
        assertFalse(spinning())
        shows("Sem conexão com o servidor. Verifique a internet.")
        Ui.tap("Voltar")
        assertNull(vm.seriesPicker)
    }
}
