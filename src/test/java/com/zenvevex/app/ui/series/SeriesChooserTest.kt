package com.zenvevex.app.ui.series

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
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
import stubs.StubServer
import stubs.Ui

/** SeriesChooser over the home screen, opened as a grid card opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SeriesChooserTest {
    private val server = StubServer.start()
    private lateinit var activity: MainActivity
    private val vm get() = activity.viewModel

    @After fun stop() = server.stop()
    private val t0 = System.currentTimeMillis()
    private fun log(m: String) = java.io.File("/tmp/series-debug.log").appendText("${System.currentTimeMillis() - t0} $m\n")

    // Entra como "demo" e devolve o vídeo [title] do grupo [group], já carregado na grade.
    private fun lesson(group: String, title: String): Lesson {
        if (!::activity.isInitialized) {
            System.setProperty("gotv.portal", server.baseUrl)
            activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            log("built"); vm.signIn(server.baseUrl, "demo", "demo123")
            Ui.waitFor { vm.screen == Screen.Home }; log("home")
        }
        val key = catalogKey(group, ALL_MODULES)
        vm.ensureLoaded(key)
        Ui.waitFor { vm.lessonsOf(key).isNotEmpty() }; log("loaded")
        return vm.lessonsOf(key).first { it.title == title }
    }

    // Abre como o cartão da grade: série pela lista de episódios, outro vídeo pelo detalhe.
    private fun open(group: String, title: String): Lesson = lesson(group, title).also {
        if (it.series) vm.openSeries(it) else vm.openDetail(it, catalogKey(group, ALL_MODULES))
        Ui.waitFor { vm.seriesPicker?.loading == false }; log("opened")
        Ui.settle(); log("settled")
    }

    private fun shows(vararg texts: String) = texts.forEach { t -> assertTrue("$t\n" + Ui.screen(), t in Ui.texts()) }

    @Test fun seriesShowsItsSeasonsEpisodesAndPlaysOneWithTheSeriesAsList() {
        lesson("Séries", "Vila Serena")
        vm.store.saveProgress("201-1", 30_000, 60_000, false)
        vm.store.saveProgress("201-2", 60_000, 60_000, true)
        open("Séries", "Vila Serena")
        shows("SÉRIE", "Vila Serena", "★ 7.9", "2022", "Vizinhos, segredos e um condomínio.",
            "2 temporada(s) · 3 episódios", "▶  Assistir T1 E1", "Temporada 1", "Temporada 2",
            "T1 E1  ·  A mudança", "50% assistido", "✓ assistido")
        assertFalse("T2 E1  ·  O retorno" in Ui.texts())
        Ui.tap("Temporada 2")
        Ui.tap("T2 E1  ·  O retorno")
        assertEquals(Screen.Player(SERIES_KEY, "201-3"), vm.screen)
        assertEquals(listOf("201-1", "201-2", "201-3"), vm.playlistFor(SERIES_KEY, "201-3").map { it.id })
        vm.back()
        open("Séries", "Vila Serena")
        shows("▶  Continuar T2 E1", "T2 E1  ·  O retorno", "▶ continuar de onde parou")
    }

    @Test fun optionsModeListsTheOptionsAndPlaysTheChosenOne() {
        open("Filmes", "Caminho de Volta")
        shows("OPÇÕES", "2 opções para escolher", "Escolha uma opção (2)", "Dublado", "Opção 1 de 2",
            "Legendado FHD", "Opção 2 de 2", "FULL HD")
        Ui.tap("Opção 2 de 2")
        assertEquals(Screen.Player(SERIES_KEY, "104-2"), vm.screen)
        assertEquals(listOf("104-1", "104-2"), vm.playlistFor(SERIES_KEY, "104-2").map { it.id })
    }

    @Test fun movieQualitiesSaveThePreferenceAndPlayAndUnstableWarns() {
        open("Filmes", "O Rio Azul")
        shows("FILME", "★ 8.1", "2021", "1h 35m", "12", "Drama", "Todo rio volta ao mar.", "Rui Castro",
            "Ana Lima", "Clara", "Qualidade do vídeo:", "SD", "Gasta menos internet", "Melhor imagem")
        log("shown"); Ui.tap("FULL HD"); log("tapped")
        assertEquals("FULL HD", vm.store.quality)
        assertEquals(Screen.Player(catalogKey("Filmes", ALL_MODULES), "101"), vm.screen)
        vm.back()
        open("Filmes", "Noite Instável")
        shows("FILME", "⚠ Vários clientes relataram problema neste vídeo.")
    }

    @Test fun favouriteIsKeptAcrossOpeningsAndCloseAndBackCloseIt() {
        open("Séries", "Vila Serena")
        Ui.tap("♡  Favoritar")
        shows("♥  Favoritado")
        Ui.tap("✕")
        assertNull(vm.seriesPicker)
        open("Séries", "Vila Serena")
        shows("♥  Favoritado")
        Ui.key("back")
        assertNull(vm.seriesPicker)
        assertEquals(Screen.Home, vm.screen)
    }

    private fun spinning(): Boolean {
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
        return views(activity.window.decorView).filterIsInstance<ViewRootForTest>().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate }
    }

    @Test fun loadingSpinsAndAFailedLoadShowsItsErrorWithVoltar() {
        val series = lesson("Séries", "Vila Serena")
        // Um servidor que aceita e nunca responde deixa a série carregando.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            vm.store.base = "http://127.0.0.1:${silent.localPort}"
            vm.openSeries(series)
            Ui.settle()
            assertTrue(spinning())
            vm.store.base = server.baseUrl
        }
        vm.openSeries(series.copy(id = "999"))
        Ui.waitFor { vm.seriesPicker?.error != null }
        Ui.settle()
        assertFalse(spinning())
        shows("Série não encontrada.", "Voltar")
        Ui.tap("Voltar")
        assertNull(vm.seriesPicker)
    }
}
