package com.zenvevex.app.ui.player

import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import com.zenvevex.app.ALL_MODULES
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.MainActivity
import com.zenvevex.app.Screen
import com.zenvevex.app.catalogKey
import com.zenvevex.app.data.Repository
import com.zenvevex.app.ui.TvPlayerView
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import stubs.StubServer
import stubs.Ui

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var server: StubServer
    private lateinit var app: ActivityController<MainActivity>
    private val activity get() = app.get()
    private val vm: AppViewModel get() = activity.viewModel

    private fun open(catalogue: File = File("stubs/catalogue.json")) {
        server = StubServer.start(catalogue)
        System.setProperty("gotv.portal", server.baseUrl)
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        vm.signIn(server.baseUrl, "demo", "demo123")
        Ui.waitFor { vm.screen == Screen.Home }
    }

    @After
    fun tearDown() {
        // Fecha a tela: o player é liberado e a JVM pode terminar
        app.pause().stop().destroy()
        server.stop()
        System.clearProperty("gotv.portal")
    }

    // Abre o vídeo como a ficha do grupo abre (playSingle com a chave do grupo)
    private fun play(group: String, id: String) {
        val key = catalogKey(group, ALL_MODULES)
        vm.ensureLoaded(key)
        Ui.waitFor { vm.lessonsOf(key).any { it.id == id } }
        vm.playSingle(vm.lessonsOf(key).first { it.id == id }, key)
        Ui.waitFor { playerOrNull() != null }
    }

    private fun find(v: View): TvPlayerView? = v as? TvPlayerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun playerOrNull(): Player? = find(activity.window.decorView)?.player
    private val player: Player get() = playerOrNull()!!
    private val uri get() = player.currentMediaItem?.localConfiguration?.uri.toString()
    private fun shows(text: String) = Ui.texts().any { it.contains(text) }
    private fun playing(id: String, seconds: Double = 10.0) =
        Ui.waitFor(seconds) { player.currentMediaItem?.mediaId == id && player.isPlaying }

    @Test
    fun playShowsBannerSavesProgressAndResumes() {
        open()
        play("Aulas", "301")
        // Faixa com número, título e grupo ao abrir
        assertTrue(shows("001") && shows("Aula 01") && shows("Aulas"))
        Ui.waitFor { player.currentPosition > 7000 }
        Ui.key("back")
        assertEquals(Screen.Home, vm.screen)
        assertEquals("301", vm.returnId)
        assertTrue(vm.progress("301")!!.positionMs > 7000)
        assertEquals("301", vm.continueWatching().first().id)
        play("Aulas", "301")
        Ui.waitFor { player.playbackState == Player.STATE_READY }
        assertTrue(player.currentPosition in 4500..6500)
    }

    @Test
    fun qualityIsAskedRememberedAndSwitchedKeepingPosition() {
        open()
        play("Filmes", "101")
        Ui.waitFor { shows("Escolha o idioma e a qualidade") }
        Ui.tap("SD · gasta menos internet")
        playing("101")
        assertTrue(uri.endsWith("/rio-sd.mp3"))
        assertEquals("SD", vm.store.quality)
        Ui.waitFor { player.currentPosition > 3000 }
        Ui.key("ok")
        Ui.tap("Qualidade")
        Ui.tap("FULL HD · melhor imagem")
        Ui.waitFor { uri.endsWith("/rio.mp3") && player.isPlaying }
        assertTrue(player.currentPosition >= 3000)
        assertEquals("FULL HD", vm.store.quality)
    }

    @Test
    fun movesBetweenItemsWithoutWrappingSeriesAndByNumber() {
        open()
        val key = catalogKey("Séries", ALL_MODULES)
        vm.ensureLoaded(key)
        Ui.waitFor { vm.lessonsOf(key).isNotEmpty() }
        vm.openSeries(vm.lessonsOf(key).first())
        Ui.waitFor { vm.seriesPicker?.episodes?.size == 3 }
        vm.playEpisode(vm.seriesPicker!!.episodes, 0)
        Ui.waitFor { playerOrNull() != null }
        playing("201-1")
        // Episódio de 15 s: o botão aparece logo, já nos últimos 30 s
        Ui.waitFor { shows("Próximo episódio ▸") }
        Ui.tap("Próximo episódio ▸")
        playing("201-2")
        Ui.key("up")
        playing("201-3")
        Ui.key("up")
        Ui.waitFor { vm.notice == "Este é o último episódio." }
        assertEquals("201-3", player.currentMediaItem?.mediaId)
        vm.dismissNotice()
        Ui.key("back")
        // Canal pelo número digitado
        vm.play(catalogKey("Canais", ALL_MODULES).also { vm.ensureLoaded(it); Ui.waitFor { vm.lessonsOf(it).size == 2 } }, "401")
        Ui.waitFor { playerOrNull() != null }
        playing("401")
        Ui.key("2")
        playing("402")
        Ui.key("back")
        // Perto do fim da lista, o resto do grupo carrega
        play("Aulas", "318")
        Ui.waitFor { player.mediaItemCount == 22 }
        Ui.key("ok")
        Ui.tap("Lista")
        Ui.tap("Revisão geral")
        playing("322")
    }

    @Test
    fun barControlsGuideReportAndHiding() {
        open()
        vm.play(catalogKey("Canais", ALL_MODULES).also { vm.ensureLoaded(it); Ui.waitFor { vm.lessonsOf(it).size == 2 } }, "401")
        Ui.waitFor { playerOrNull() != null }
        playing("401")
        Ui.key("ok")
        Ui.tap("Programação")
        Ui.waitFor { shows("▶ Agora") && shows("Jornal da Hora") }
        Ui.key("back")
        Ui.key("back")
        Ui.key("back")
        play("Filmes", "103")
        playing("103")
        Ui.key("ok")
        Ui.tap("❚❚")
        assertFalse(player.playWhenReady)
        Ui.tap("▶")
        assertTrue(player.playWhenReady)
        val before = player.currentPosition
        Ui.tap("+10s")
        assertTrue(player.currentPosition >= before + 9000)
        Ui.tap("Mais ▾")
        Ui.tap("Relatar problema")
        Ui.tap("Trava muito")
        Ui.waitFor { server.reports.any { it["video"] == "103" && it["motivo"] == "trava" } }
        Ui.waitFor { vm.notice == "Obrigado! O problema foi registrado." }
        vm.dismissNotice()
        Ui.key("ok")
        assertTrue(shows("Fechar"))
        // 9 s sem teclas: a barra some
        Ui.waitFor(15.0) { !shows("Fechar") }
    }

    @Test
    fun recoversWithReserveThenShowsErrorAndReportsOnce() {
        // 102 aponta para um arquivo que falta; nesta cópia, 103 também, sem reserva
        val cat = JSONObject(File("stubs/catalogue.json").readText())
        val films = cat.getJSONArray("grupos").getJSONObject(0).getJSONArray("videos")
        films.getJSONObject(2).put("url", "/midia/sumiu.mp3")
        val file = File.createTempFile("catalogo", ".json").apply { writeText(cat.toString()); deleteOnExit() }
        open(file)
        play("Filmes", "102")
        Ui.waitFor { uri.endsWith("/rio-reserva.mp3") }
        playing("102")
        Ui.key("back")
        play("Filmes", "103")
        Ui.waitFor { shows("Não foi possível reproduzir este vídeo") }
        assertTrue(shows("Voltar"))
        Ui.tap("Tentar de novo")
        Ui.waitFor { shows("Não foi possível reproduzir este vídeo") }
        Ui.waitFor { server.reports.any { it["motivo"] == "auto_nao_abre" } }
        assertEquals(1, server.reports.count { it["video"] == "103" && it["motivo"] == "auto_nao_abre" })
        Ui.tap("Relatar problema")
        Ui.waitFor { server.reports.any { it["video"] == "103" && it["motivo"] == "tirar_do_ar" } }
        assertEquals(Screen.Home, vm.screen)
    }

    @Test
    fun heartbeatCarriesWhatPlaysAndMoveSwitchesToReserve() {
        open()
        play("Filmes", "101")
        Ui.tap("FULL HD · melhor imagem")
        playing("101")
        Ui.waitFor { vm.nowVideoId == "101" }
        Ui.waitFor { player.currentPosition > 4000 }
        Repository.moveRequested = true
        Ui.waitFor { uri.endsWith("/rio-reserva.mp3") }
        assertTrue(player.currentPosition >= 4000)
        playing("101")
        Ui.advance(60)
        val ping = server.pings.last { it["vi"] != null }
        assertEquals("O Rio Azul", ping["vt"])
        assertEquals("f", ping["vk"])
    }
}
