/*
 * Robolectric tests of the video player on a 1280×720 dp screen. open() starts a new StubServer,
 * points gotv.portal at it, builds MainActivity and signs in through the view model. play() loads
 * one group's lessons under catalogKey(group, ALL_MODULES), starts one with playSingle, and waits
 * until a TvPlayerView holding a player appears. The player is looked up again on every access by
 * walking decorView, so after leaving and reopening, `player` refers to the new instance. Tests
 * drive it with Ui keys, taps and time advances. They check media items, positions, saved
 * progress, the store's quality, and the server's recorded reports and pings. One test builds
 * PlayerEventListener directly to exercise its retry counting without the UI.
 */
package com.zenvevex.app.ui.player

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.ALL_MODULES
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.MainActivity
import com.zenvevex.app.Screen
import com.zenvevex.app.catalogKey
import com.zenvevex.app.data.Lesson
import com.zenvevex.app.ui.PlayerEventListener
import com.zenvevex.app.ui.TvPlayerView
import java.io.IOException
import kotlin.jvm.internal.Ref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import stubs.StubServer
import stubs.Ui

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class PlayerTest {
    /**
     * lateinit because the server starts in open(), not at construction. One test stops it partway
     * through, which is why teardown wraps stop() in runCatching.
     */
    private lateinit var server: StubServer
    private lateinit var app: ActivityController<MainActivity>
    private val vm: AppViewModel get() = app.get().viewModel

    private fun open() {
        server = StubServer.start()
        System.setProperty("gotv.portal", server.baseUrl)
        Ui.freshProcess()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        vm.signIn(server.baseUrl, "demo", "demo123")
        // signIn is called directly, not through the login form, so only the wait for Home is
        // needed.
        until { vm.screen == Screen.Home }
    }

    @After
    fun tearDown() {
        // Fecha a tela (o player é liberado) e deixa rodar o que ela agendou antes do próximo teste
        app.pause().stop().destroy()
        // Runs what the destroyed screen left queued, so a pending task cannot reach the next
        // test.
        Ui.settle()
        runCatching { server.stop() }
        // Cleared so a later test never starts with this test's server address.
        System.clearProperty("gotv.portal")
    }

    // Prazo largo: numa máquina carregada um passo do looper pode demorar
    private fun until(condition: () -> Boolean) = Ui.waitFor(120.0, condition)

    /**
     * Returns the catalogue key so callers can pass the same key to lessonsOf and playSingle.
     */
    private fun lessons(group: String): String {
        val key = catalogKey(group, ALL_MODULES)
        vm.ensureLoaded(key)
        until { vm.lessonsOf(key).isNotEmpty() }
        return key
    }

    // Abre o vídeo como a ficha do grupo abre (playSingle com a chave do grupo)
    private fun play(group: String, id: String) {
        val key = lessons(group)
        // first throws NoSuchElementException if the id is not among the loaded lessons.
        vm.playSingle(vm.lessonsOf(key).first { it.id == id }, key)
        // Waits for the player view to exist. Playback itself is checked later by playing().
        until { playerOrNull() != null }
    }

    /**
     * Depth-first search in child order that returns the first TvPlayerView it finds.
     */
    private fun find(v: View): TvPlayerView? = v as? TvPlayerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun playerOrNull(): Player? = find(app.get().window.decorView)?.player
    /**
     * Throws if no player view is on screen. Use playerOrNull where the view may be gone.
     */
    private val player: Player get() = playerOrNull()!!
    /**
     * With no current item, toString on null gives the text "null", so endsWith checks simply stay
     * false.
     */
    private val uri get() = player.currentMediaItem?.localConfiguration?.uri.toString()
    /**
     * Substring match, so "Reconectando" also matches longer messages.
     */
    private fun shows(text: String) = Ui.texts().any { it.contains(text) }
    /**
     * Waits for both the right mediaId and isPlaying, so a loaded but paused item does not count.
     */
    private fun playing(id: String) = until { player.currentMediaItem?.mediaId == id && player.isPlaying }

    @Test
    fun playShowsBannerSavesProgressAndResumes() {
        open()
        play("Filmes", "103")
        // Faixa com número, título e grupo ao abrir
        until { shows("003") && shows("Amanhecer") && shows("Filmes") }
        playing("103")
        // Per the existing comment, progress is saved every 5 s. Advancing 6 s passes the first
        // save point.
        Ui.advance(6)
        // Salvo enquanto toca (a cada 5 s) e de novo ao sair
        until { vm.progress("103") != null }
        Ui.key("back")
        assertEquals(Screen.Home, vm.screen)
        assertEquals("103", vm.returnId)
        val saved = vm.progress("103")!!.positionMs
        // More than 5500 ms confirms the position reflects the 6 s advance and was saved again
        // when leaving.
        assertTrue(saved > 5500)
        assertEquals("103", vm.continueWatching().first().id)
        play("Filmes", "103")
        until { player.playbackState == Player.STATE_READY }
        // Resuming lands 1 to 2.5 s before the saved point. For example, saved 6000 accepts
        // positions 3500 to 5000.
        assertTrue(player.currentPosition in saved - 2500..saved - 1000)
    }

    @Test
    fun qualityIsAskedRememberedAndSwitchedKeepingPosition() {
        open()
        play("Filmes", "101")
        until { shows("Escolha o idioma e a qualidade") }
        // The first play asks for a quality. SD picks the rio-sd.mp3 file and stores "SD" as the
        // preference.
        Ui.tap("SD · gasta menos internet")
        playing("101")
        assertTrue(uri.endsWith("/rio-sd.mp3"))
        assertEquals("SD", vm.store.quality)
        Ui.advance(4)
        Ui.key("ok")
        Ui.tap("Qualidade")
        Ui.tap("FULL HD · melhor imagem")
        until { uri.endsWith("/rio.mp3") && player.isPlaying }
        // At least 3000 ms after a 4 s advance shows the switch kept the position instead of
        // restarting.
        assertTrue(player.currentPosition >= 3000)
        assertEquals("FULL HD", vm.store.quality)
    }

    @Test
    fun movesBetweenItemsWithoutWrappingSeriesAndByNumber() {
        open()
        val series = lessons("Séries")
        vm.openSeries(vm.lessonsOf(series).first())
        // The series picker is filled asynchronously. This waits for all three episodes.
        until { vm.seriesPicker?.episodes?.size == 3 }
        vm.playEpisode(vm.seriesPicker!!.episodes, 0)
        until { playerOrNull() != null }
        playing("201-1")
        // Episódio de 15 s: o botão aparece logo, já nos últimos 30 s
        until { shows("Próximo episódio ▸") }
        Ui.tap("Próximo episódio ▸")
        playing("201-2")
        Ui.tap("Próximo episódio ▸")
        playing("201-3")
        // No último não há botão; para cima não dá a volta, para baixo volta um
        until { !shows("Próximo episódio") }
        Ui.key("up")
        until { vm.notice == "Este é o último episódio." }
        assertEquals("201-3", player.currentMediaItem?.mediaId)
        // The notice is dismissed before the next key, so the key reaches the player.
        Ui.tap("OK")
        Ui.key("down")
        playing("201-2")
        Ui.key("back")
        // Canal pelo número digitado
        play("Canais", "401")
        playing("401")
        // With channel 401 playing, the digit key is expected to switch to item 402.
        Ui.key("2")
        playing("402")
        Ui.key("back")
        // Perto do fim da lista, o resto do grupo carrega; a lista da barra leva a ele
        play("Aulas", "318")
        // 22 is the expected playlist size once the rest of the group has loaded.
        until { player.mediaItemCount == 22 }
        Ui.key("ok")
        Ui.tap("Lista")
        Ui.tap("Revisão geral")
        playing("322")
    }

    @Test
    fun barControlsGuideReportAndHiding() {
        open()
        play("Canais", "401")
        playing("401")
        Ui.key("ok")
        Ui.tap("Programação")
        until { shows("▶ Agora") && shows("Jornal da Hora") }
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
        // Allows 1 s of slack under the 10 s jump.
        assertTrue(player.currentPosition >= before + 9000)
        Ui.tap("Mais ▾")
        Ui.tap("Relatar problema")
        Ui.tap("Trava muito")
        // "Trava muito" is expected to send a report with video 103 and motivo "trava".
        until { server.reports.any { it["video"] == "103" && it["motivo"] == "trava" } }
        until { vm.notice == "Obrigado! O problema foi registrado." }
        Ui.tap("OK")
        Ui.key("ok")
        assertTrue(shows("Fechar"))
        // 9 s sem teclas: a barra some
        until { !shows("Fechar") }
    }

    @Test
    fun recoversWithReserveThenShowsErrorAndReportsOnce() {
        // 102 aponta para um arquivo que falta e tem reserva; 105 também falta, sem reserva
        open()
        play("Filmes", "102")
        until { uri.endsWith("/rio-reserva.mp3") }
        // The reserve URL must actually play, not just be loaded.
        playing("102")
        Ui.key("back")
        play("Filmes", "105")
        until { shows("Não foi possível reproduzir este vídeo") }
        assertTrue(shows("Voltar"))
        until { server.reports.any { it["motivo"] == "auto_nao_abre" } }
        Ui.tap("Tentar de novo")
        until { shows("Não foi possível reproduzir este vídeo") }
        // After the retry failed again, 2 more seconds pass, and the automatic report is still
        // counted once.
        Ui.advance(2)
        assertEquals(1, server.reports.count { it["video"] == "105" && it["motivo"] == "auto_nao_abre" })
        Ui.tap("Relatar problema")
        until { server.reports.any { it["video"] == "105" && it["motivo"] == "tirar_do_ar" } }
        // Reporting from the error screen also returns to Home.
        assertEquals(Screen.Home, vm.screen)
    }

    @Test
    fun otherFormatAndOtherAgentRecover() {
        open()
        // Link sem ".m3u8" que serve HLS: toca depois da troca de formato
        play("Canais", "403")
        playing("403")
        // After the format switch, the item is retried with the HLS MIME type even though its link
        // lacks ".m3u8".
        assertEquals(MimeTypes.APPLICATION_M3U8, player.currentMediaItem?.localConfiguration?.mimeType)
        Ui.key("back")
        // O servidor recusa o app (403 ao seu User-Agent): toca como outro app
        play("Filmes", "106")
        playing("106")
        Ui.key("ok"); Ui.tap("Mais ▾"); Ui.tap("Diagnóstico")
        assertTrue(shows("Tentando como"))
    }

    @Test
    fun heartbeatCarriesWhatPlaysAndMoveSwitchesToReserve() {
        open()
        play("Canais", "402")
        // nowVideoId is set asynchronously once playback is registered, so the test waits before
        // checking nowPlaying.
        until { vm.nowVideoId == "402" }
        assertEquals("Canal Esportes", vm.nowPlaying)
        // 60 s of app time, so at least one heartbeat ping is sent.
        Ui.advance(60)
        until { server.pings.any { it["vi"] != null } }
        val ping = server.pings.last { it["vi"] != null }
        // The last ping with a vi field must carry the title in vt, "c" in vk and the stub host in
        // vh.
        assertEquals(listOf("Canal Esportes", "c", "127.0.0.1"), listOf(ping["vt"], ping["vk"], ping["vh"]))
        // O canal está cheio no servidor: a resposta pede a mudança, e ele vai para a reserva
        until { uri.endsWith("/esportes2.m3u8") }
        playing("402")
    }

    @Test
    fun networkLossRetriesThenSaysNoConnection() {
        open()
        // Lessons are loaded while the server is still up, so the lesson is in memory after the
        // server stops.
        val key = lessons("Filmes")
        // Sem servidor, o arquivo não chega: novas tentativas, depois o aviso
        server.stop()
        vm.playSingle(vm.lessonsOf(key).first { it.id == "103" }, key)
        until { shows("Reconectando") }
        until { shows("Sem conexão com a internet") }
        assertTrue(shows("Tentar de novo"))
        // For a network failure, the error screen offers a retry but no problem report.
        assertFalse(shows("Relatar problema"))
    }

    @Test
    fun networkRetriesCountAgainAfterARecovery() {
        open()
        val error = mutableStateOf<String?>(null)
        val player = ExoPlayer.Builder(app.get()).build()
        // Everything except player, error and the view model is a fresh empty holder. The listener
        // is exercised apart from any screen.
        val listener = PlayerEventListener(Ref.IntRef(), Ref.ObjectRef(), player, mutableListOf(),
            Ref.LongRef(), vm.viewModelScope, error, mutableSetOf(), vm, mutableStateListOf(), mutableStateOf(false),
            mutableStateOf(false), mutableListOf(), mutableStateOf<Lesson?>(null), mutableIntStateOf(6), mutableIntStateOf(0), "",
            emptyMap(), Ref.LongRef(), Ref.BooleanRef(), mutableListOf(), mutableStateOf(false), mutableStateOf(false),
            mutableSetOf(), mutableMapOf(), mutableMapOf(), arrayOfNulls(1), mutableIntStateOf(0), "")
        // Seis quedas, cada uma já recuperada: a próxima ainda ganha novas tentativas
        listener.onPlaybackStateChanged(Player.STATE_READY)
        listener.onPlayerError(PlaybackException("", IOException(), PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        // A null error means the listener chose to retry rather than show a message.
        assertEquals(null, error.value)
        player.release()
    }
}
