/*
 * Robolectric tests of the app shell: boot, sign-in, notices, the update prompt, renewal and
 * closed accounts. serve() starts a StubServer (optionally with another catalogue file), keeps it
 * for teardown and points gotv.portal at it. open() builds MainActivity, settles it and returns
 * its view model. setUp pauses the Choreographer so frames run only as the clock advances.
 * Teardown clears each activity's ViewModelStore and swaps its content for a plain View before
 * settling, then stops every server, closes the silent socket and clears the property. The silent
 * socket keeps requests pending, so busy states and a stalled download can be observed.
 */
package com.zenvevex.app.ui.shell

import android.provider.Settings
import android.view.View
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.MainActivity
import com.zenvevex.app.Screen
import com.zenvevex.app.data.ChargeResult
import com.zenvevex.app.data.Store
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import stubs.StubServer
import stubs.Ui

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Every server a test starts is kept here, so teardown stops all of them, even when a test
     * starts more than one.
     */
    private val servers = mutableListOf<StubServer>()
    // Accepts connections and never answers, so a request stays pending
    private val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val silentUrl = "http://127.0.0.1:${silent.localPort}"
    private val activities = mutableListOf<ActivityController<MainActivity>>()

    /**
     * The default catalogue path is relative to the working directory.
     */
    private fun serve(catalogue: File = File("stubs/catalogue.json")) =
        StubServer.start(catalogue).also { servers += it; System.setProperty("gotv.portal", it.baseUrl) }

    private fun open(): AppViewModel {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { activities += it }
        // Settled before the view model is read, so the first screen has been decided and
        // composed.
        Ui.settle()
        return controller.get().viewModel
    }

    private fun signIn(user: String, pass: String) {
        Ui.type("Usuário", user); Ui.type("Senha", pass); Ui.tap("Entrar")
    }

    private fun shows(text: String) = Ui.texts().any { it.contains(text) }

    @Before
    fun setUp() {
        // Frames follow the clock, so a spinner that never stops cannot keep the looper busy forever
        ShadowChoreographer.setPaused(true)
        Ui.freshProcess()
    }

    @After
    fun tearDown() {
        // No frame may stay pending past the test (a spinner left running would freeze the next one)
        activities.forEach { it.get().viewModelStore.clear(); it.get().setContentView(View(it.get())) }
        Ui.settle()
        servers.forEach { runCatching { it.stop() } }
        silent.close()
        System.clearProperty("gotv.portal")
    }

    @Test
    fun startShowsLoadingThenLoginOrHomeBySavedSession() {
        val server = serve()
        // With no saved session, start-up lands on Login.
        assertEquals(Screen.Login, open().screen)
        assertTrue(shows("Entre com o acesso que o fornecedor enviou."))

        // The Store is written with the same application, so the next activity finds saved
        // credentials with autoLogin on.
        val store = Store(RuntimeEnvironment.getApplication())
        store.base = server.baseUrl; store.user = "demo"; store.pass = "demo123"; store.autoLogin = true
        val controller = Robolectric.buildActivity(MainActivity::class.java).also { activities += it }
        // Read before the main looper runs: the saved session's answer has not come in yet
        val vm = controller.get().viewModel
        // Read before setup(), so the saved session has not been answered yet and the screen is
        // still Boot.
        assertEquals(Screen.Boot, vm.screen)
        controller.setup()
        Ui.waitFor { vm.screen == Screen.Home }
    }

    @Test
    fun signInShowsServerMessageThenHomeAndSpinnerWhileWaiting() {
        serve()
        val vm = open()
        signIn("demo", "errada")
        Ui.waitFor { shows("Login ou senha incorretos") }
        assertEquals(Screen.Login, vm.screen)
        // After a failed sign-in, the form is expected to show these bracketed values for user and
        // password.
        assertTrue(shows("[demo]")); assertTrue(shows("[••••••]"))
        Ui.type("Senha", "demo123"); Ui.tap("Entrar")
        Ui.waitFor { vm.screen == Screen.Home }

        // From here on, sign-in requests go to the socket that never answers, so the request stays
        // pending.
        System.setProperty("gotv.portal", silentUrl)
        vm.signOut(); Ui.settle()
        signIn("demo", "demo123")
        assertTrue(vm.busy)
        // While busy, the Entrar button is hidden.
        assertFalse(shows("Entrar"))
    }

    @Test
    fun noticeShowsUntilOk() {
        serve()
        val vm = open()
        // say only sets the notice. settle is needed before it is composed.
        vm.say("Nenhum vídeo para sortear."); Ui.settle()
        assertTrue(shows("Nenhum vídeo para sortear."))
        Ui.tap("OK")
        assertFalse(shows("Nenhum vídeo para sortear."))
        // OK clears the notice in the view model, not just on screen.
        assertNull(vm.notice)
    }

    @Test
    fun updateDownloadsThenAsksPermissionThenOpensInstaller() {
        serve()
        val vm = open()
        // This stub account gets the update prompt.
        signIn("atualiza", "atualiza123")
        Ui.waitFor { shows("Nova versão disponível") }
        assertTrue(shows("Versão 1.1")); assertTrue(shows("Depois"))

        Ui.tap("Baixar atualização")
        Ui.waitFor { shows("permita que o GOTV instale apps") }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // With the shadow package manager not yet allowing installs, the first download leads to
        // the unknown-sources settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)
        Ui.tap("OK")

        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        // Reopens the prompt now that installs are allowed.
        vm.showUpdatePrompt(); Ui.settle()
        Ui.tap("Baixar atualização")
        // The second attempt starts the installer with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", app.nextStartedActivity.type)
    }

    @Test
    fun mandatoryUpdateHasNoLaterAndFailedDownloadOffersRetry() {
        val catalogue = JSONObject(File("stubs/catalogue.json").readText())
        // The download goes to the silent socket, so it stays at 0% until that socket closes
        catalogue.getJSONObject("app").put("obrigatoria", true).put("url", "$silentUrl/gotv.apk")
        // Written to a temp file deleted at JVM exit, then served in place of the default
        // catalogue.
        val file = File.createTempFile("catalogue", ".json").apply { deleteOnExit(); writeText(catalogue.toString()) }
        serve(file)
        open()
        signIn("atualiza", "atualiza123")
        Ui.waitFor { shows("Esta atualização é obrigatória.") }
        assertFalse(shows("Depois"))

        Ui.tap("Baixar atualização")
        // The download has started but no bytes have come, so it shows 0%.
        assertTrue(shows("Baixando atualização")); assertTrue(shows("0%"))
        // Closing the socket makes the pending download fail.
        silent.close()
        Ui.waitFor { shows("Tentar de novo") }
        // A mandatory update offers retry but no Fechar.
        assertFalse(shows("Fechar"))
    }

    @Test
    fun renewalShowsChargeThenSignsOutOrReturnsHomeWhenPaid() {
        val server = serve()
        val vm = open()
        signIn("vencido", "vencido123")
        Ui.waitFor { shows("R$ 29,90  ·  30 dias") }
        assertTrue(shows("Renove para voltar a assistir"))
        assertTrue(shows("Escolha Pix ou Bitcoin e pague."))
        // The cast throws if the charge is not Ready. The link is built from the stub server's
        // base URL and the account name.
        assertEquals("${server.baseUrl}/pagar/vencido", (vm.charge as ChargeResult.Ready).link)
        assertFalse(shows("QR indisponível"))

        Ui.tap("Sair")
        // Sair leaves the renewal screen and goes straight to Login.
        assertEquals(Screen.Login, vm.screen)
        signIn("vencido", "vencido123")
        Ui.waitFor { shows("Já paguei") }
        // The account is marked paid on the server before "Já paguei", so the check that follows
        // finds it paid and goes Home.
        server.markPaid("vencido")
        Ui.tap("Já paguei")
        Ui.waitFor { vm.screen == Screen.Home }
    }

    @Test
    fun closedAccountLandsOnLoginWithMessage() {
        serve()
        val vm = open()
        signIn("encerrado", "encerrado123")
        Ui.waitFor { shows("Acesso encerrado. Procure o fornecedor.") }
        // A closed account stays on Login with the server's message.
        assertEquals(Screen.Login, vm.screen)
    }
}
