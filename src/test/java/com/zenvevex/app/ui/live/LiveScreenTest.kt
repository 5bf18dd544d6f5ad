/*
 * Robolectric tests of the live-programme screen. Each test signs in as "demo" through the login
 * form against a fresh StubServer, refreshes the live grid and opens its first current programme,
 * sometimes with the URL or slug swapped for a stub path that fails in a chosen way. Results are
 * read from on-screen texts, the view model's screen and nowPlaying, the activity's requested
 * orientation, the server's recorded pings, and a scan of Compose semantics for an indeterminate
 * progress bar. Two tests build a LiveScreenPlayerListener directly, with their own state holders
 * and a real ExoPlayer, so they can call onPlayerError without the UI. Teardown runs in order:
 * destroy the activity, drain the main looper, then stop the server.
 */
package com.zenvevex.app.ui.live

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.MainActivity
import com.zenvevex.app.Screen
import com.zenvevex.app.data.LiveItem
import com.zenvevex.app.ui.LiveScreenPlayerListener
import com.zenvevex.app.ui.LiveStatus
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import stubs.StubServer
import stubs.Ui

@RunWith(RobolectricTestRunner::class)
class LiveScreenTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server and its own
     * recorded pings.
     */
    private val server = StubServer.start()
    /**
     * Only watch() sets this, and stop() reads it, so every test has to call watch() before
     * anything else.
     */
    private lateinit var app: ActivityController<MainActivity>
    private val activity get() = app.get()
    /**
     * Both getters read again on every access, so they always follow the current activity.
     */
    private val vm get() = activity.viewModel

    @After fun stop() {
        // Sem trabalho pendente no looper, o próximo teste recompõe
        app.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    // Entra como "demo" e abre o programa no ar (mudado por [change]), como a grade ao vivo faz.
    private fun watch(change: (LiveItem) -> LiveItem = { it }) {
        // Set before the activity is built, so the app started next talks to this test's stub
        // server.
        System.setProperty("gotv.portal", server.baseUrl)
        Ui.freshProcess()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        Ui.type("Usuário", "demo"); Ui.type("Senha", "demo123"); Ui.tap("Entrar")
        Ui.waitFor { vm.screen == Screen.Home }
        // runBlocking waits for the refresh to finish, so vm.live is filled before the next line
        // dereferences it with !!.
        runBlocking { vm.refreshLive() }
        // The default change returns the item unchanged. Tests pass a copy with a different url or
        // slug to get a specific failure.
        vm.openLive(change(vm.live!!.now.first()))
    }

    /**
     * Waits, with 60.0 as the limit, until text is among the on-screen texts.
     */
    private fun shows(text: String) = Ui.waitFor(60.0) { text in Ui.texts() }

    /**
     * For a Compose root, generateSequence yields the semantics tree one level at a time, starting
     * at the unmerged root and ending at the first empty level (ifEmpty gives null). It is true if
     * any node reports an indeterminate ProgressBarRangeInfo. Plain ViewGroups recurse into their
     * children, and any other view counts as false.
     */
    private fun spinner(v: View): Boolean = when (v) {
        is ViewRootForTest -> generateSequence(listOf(v.semanticsOwner.unmergedRootSemanticsNode)) { l ->
            l.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten()
            .any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate }
        is ViewGroup -> (0 until v.childCount).any { spinner(v.getChildAt(it)) }
        else -> false
    }

    @Test fun programmeOnAirPlaysFullScreenWithHeartbeatAndBackGoesHome() {
        watch()
        shows("Canal Notícias")
        assertTrue("Show da Tarde" in Ui.texts())
        // Playing forces sensor landscape. Going back resets it to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // O relógio do app anda ao dobro do real; a transmissão do servidor segue o real.
        repeat(6000) {
            // return@repeat only skips to the next iteration. Once the ping has arrived, the
            // remaining iterations just re-check it and do no other work. The looper may advance
            // at most 6000 × 20 ms of app time.
            if (server.pings.any { it["vt"] == "Show da Tarde" }) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10)
        }
        // The expected ping carries the programme title in vt and "c" in vk.
        assertTrue(server.pings.any { it["vt"] == "Show da Tarde" && it["vk"] == "c" })
        Ui.key("back")
        assertEquals(Screen.Home, vm.screen)
        // Leaving the screen clears nowPlaying to an empty string.
        assertEquals("", vm.nowPlaying)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test fun refusedLinkAsksForAFreshOneOrEnds() {
        // O servidor recusa (403) pedidos sem acesso válido; enquanto tenta, o player carrega
        watch { it.copy(url = server.baseUrl + "/lista/expirado.m3u8") }
        // Tarefa a tarefa: o giro do indicador adianta o relógio a cada quadro
        repeat(50) { if (!spinner(activity.window.decorView)) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertTrue(spinner(activity.window.decorView))
        // While it retries the refused link, the view model still reports the programme as
        // playing.
        Ui.waitFor { vm.nowPlaying == "Show da Tarde" }
        Ui.key("back")
        // The same refused URL under slug "saiu" is expected to give the ended message instead of
        // another retry.
        vm.openLive(vm.live!!.now.first().copy(slug = "saiu", url = server.baseUrl + "/lista/expirado.m3u8"))
        shows("Este programa ao vivo terminou.")
    }

    @Test fun freshLinkRefusedAgainShowsTheFailure() {
        watch()
        // Starts as Playing, so a change to Failed can only come from the listener.
        val status = mutableStateOf(LiveStatus.Playing)
        val player = ExoPlayer.Builder(activity).build()
        // The state holders are positional. The test keeps a reference only to status; the others
        // are throwaway values.
        val listener = LiveScreenPlayerListener(mutableStateOf(false), status, mutableStateOf(0),
            mutableStateOf(""), vm.viewModelScope, vm, vm.live!!.now.first(), mutableStateOf(""), player)
        // Cause is an HTTP 403 InvalidResponseCodeException, and the code is
        // ERROR_CODE_IO_BAD_HTTP_STATUS. The same exception is passed to both onPlayerError calls.
        val refused = PlaybackException("", HttpDataSource.InvalidResponseCodeException(403, null, null, emptyMap(),
            DataSpec(Uri.EMPTY), ByteArray(0)), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        listener.onPlayerError(refused)
        // After the first refusal, the listener is expected to give the player a new media item
        // (the fresh link).
        Ui.waitFor { player.currentMediaItem != null }
        // O link novo também é recusado: mostra a falha em vez de pedir outro sem fim
        listener.onPlayerError(refused)
        assertEquals(LiveStatus.Failed, status.value)
        player.release()
    }

    @Test fun waitsRetriesReconnectsAndEnds() {
        // Counts ExoPlayer's "Playback error" log lines. A count higher than the earlier reading
        // proves that another attempt was made and failed.
        val errors = { ShadowLog.getLogsForTag("ExoPlayerImplInternal").count { "Playback error" in it.msg } }
        watch { it.copy(url = server.baseUrl + "/live/final.m3u8") }
        shows("Aguardando o início da transmissão…")
        var before = errors()
        Ui.waitFor(30.0) { errors() > before }
        Ui.key("back")
        // An mp3 that runs out. After 12 seconds of advanced time, the screen is expected to say
        // the broadcast ended.
        vm.openLive(vm.live!!.now.first().copy(url = server.baseUrl + "/midia/aula.mp3"))
        Ui.advance(12)
        shows("A transmissão terminou.")
        Ui.key("back")
        // Nothing is expected to accept on loopback port 1, so each connection fails and the
        // screen shows reconnecting.
        vm.openLive(vm.live!!.now.first().copy(url = "http://127.0.0.1:1/live.m3u8"))
        shows("Reconectando à transmissão…")
        before = errors()
        Ui.waitFor(30.0) { errors() > before }
    }

    @Test fun reconnectsStopAfterFiftyAndOtherFailuresCannotPlayHere() {
        watch()
        val message = mutableStateOf("")
        val player = ExoPlayer.Builder(activity).build()
        // The third holder starts at 50, so the network failure that follows is expected to give
        // the final no-connection message instead of another reconnect.
        val listener = LiveScreenPlayerListener(mutableStateOf(false), mutableStateOf(LiveStatus.Playing), mutableStateOf(50),
            message, vm.viewModelScope, vm, vm.live!!.now.first(), mutableStateOf(""), player)
        listener.onPlayerError(PlaybackException("", IOException(), PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        assertEquals("Não consegui conectar à transmissão. Verifique a internet.", message.value)
        // A decoding failure with a null cause is expected to map to the "cannot play on this
        // device" message.
        listener.onPlayerError(PlaybackException("", null, PlaybackException.ERROR_CODE_DECODING_FAILED))
        assertEquals("Não foi possível reproduzir esta transmissão neste aparelho.", message.value)
        player.release()
    }
}
