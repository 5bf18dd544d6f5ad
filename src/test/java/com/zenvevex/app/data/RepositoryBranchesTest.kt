/*
 * Tests the error and edge answers of Repository and AppViewModel against a FakeServer, setting
 * each formato's answer before the call. Repository calls run directly under runBlocking and
 * return result values that are compared by equality. View model flows run through the main looper
 * with until, seconds and answered. When a test sets the gate semaphore, each request is held
 * until the test releases it. This lets the timed ping and renewal polling be counted request by
 * request.
 */
package com.zenvevex.app.data

import android.os.Looper
import com.zenvevex.app.ALL_MODULES
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.Screen
import com.zenvevex.app.catalogKey
import java.util.concurrent.Semaphore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Answers the stand-in never gives (429, missing keys, `acesso: false`, empty lists), from a server of the test's own. */
@RunWith(RobolectricTestRunner::class)
class RepositoryBranchesTest {
    private val fake = FakeServer()
    /**
     * This is the smallest home answer used to get signed in: one group named G, with live turned
     * on.
     */
    private val home = """{"secoes":[],"grupos":[{"nome":"G"}],"ao_vivo":true}"""

    @After fun stop() = fake.close()

    private fun vm(): AppViewModel {
        fake.answers["app"] = 200 to home
        // signIn works in the background, so the helper waits until busy clears before it hands
        // back the view model.
        return AppViewModel(RuntimeEnvironment.getApplication()).apply { signIn(fake.base, "u", "p"); until { !busy } }
    }

    @Test fun homeAnswersThatAreNotAccess() {
        val vm = AppViewModel(RuntimeEnvironment.getApplication())
        fun signIn(code: Int, body: String, base: String = fake.base): String? {
            fake.answers["app"] = code to body
            vm.signIn(base, "u", "p"); until { !vm.busy }
            return vm.message
        }
        // A blank address is rejected before any request is made, which the next line checks with
        // an empty asked list.
        assertEquals("Informe o endereço do site ou o link da lista.", signIn(200, home, " "))
        assertEquals(0, fake.asked.size)
        assertEquals("Muitas tentativas. Aguarde alguns minutos e tente de novo.", signIn(429, ""))
        assertEquals("O servidor respondeu com erro 500.", signIn(500, ""))
        assertEquals("O endereço não respondeu como o site do fornecedor. Confira o endereço.", signIn(200, "{}"))
        assertEquals("Resposta inesperada do servidor.", signIn(200, "<html>"))
        assertEquals(Screen.Login, vm.screen)
        // This answer is accepted despite its blank entries. The asserts below show that the
        // unnamed group drops out, the tiles fall back to the defaults, por_pagina 5 still ends as
        // pageSize 20, and the missing ao_vivo leaves hasLive false.
        assertNull(signIn(200, """{"secoes":[{"titulo":" "}],"grupos":[{"nome":""}],"por_pagina":5}"""))
        assertEquals(Screen.Home, vm.screen)
        assertEquals(emptyList<GroupInfo>(), vm.groups)
        assertEquals(AppViewModel.DEFAULT_TILES, vm.tiles)
        assertEquals(20, vm.pageSize)
        assertFalse(vm.hasLive)
    }

    @Test fun pageAnswers() {
        fun page(code: Int, body: String): PageResult {
            fake.answers["videos"] = code to body
            // The last assertion of this test shows that these arguments go out as grupo=G,
            // modulo=__geral__ and pagina=1.
            return runBlocking { Repository.loadPage(fake.creds, "G", "", 1, "", "xx") }
        }
        assertEquals(PageResult.NoAccess, page(403, ""))
        assertEquals(PageResult.NoAccess, page(200, """{"acesso":false}"""))
        assertEquals(PageResult.Failed("Limite X"), page(409, """{"mensagem":"Limite X"}"""))
        // A 409 carries the server's mensagem when the body has one. A body that isn't JSON falls
        // back to the fixed device-limit text.
        assertEquals(PageResult.Failed("Limite de dispositivos atingido."), page(409, "busy"))
        assertEquals(PageResult.Failed("Muitas tentativas. Aguarde um instante."), page(429, ""))
        assertEquals(PageResult.Failed("Resposta inesperada do servidor."), page(200, "{}"))
        // The four entries cover these cases. An id with no url and no series flag is dropped. The
        // series keeps id 2 and gets the default title Vídeo. The entry with no id gets the id
        // G|B. The bare number is skipped.
        val ok = page(200, """{"videos":[{"id":"1"},{"id":"2","serie":true},{"titulo":"B","url":"http://v/b.mp4"},7]}""") as PageResult.Ok
        assertEquals(listOf("2" to "Vídeo", "G|B" to "B"), ok.lessons.map { it.id to it.title })
        // Numbers follow each entry's position in the raw list (2nd and 3rd), not its place among
        // the kept lessons. The total counts only the two kept lessons.
        assertEquals(listOf(2, 3), ok.lessons.map { it.number })
        assertEquals(2 to false, ok.total to ok.hasMore)
        assertTrue(fake.asked.last().endsWith("&grupo=G&modulo=__geral__&pagina=1"))
    }

    @Test fun lostAccessWhileBrowsingReloadsTheSession() {
        val vm = vm()
        fake.answers["videos"] = 200 to """{"acesso":false}"""
        // A page answer of acesso false makes the view model ask for app again, so app is counted
        // twice.
        vm.ensureLoaded(catalogKey("G", ALL_MODULES)); until { fake.count("app") == 2 && !vm.busy }
        fake.answers["modulos"] = 403 to ""
        // A 403 on the module list also reloads the session. It leaves the group's modules
        // unloaded and with no error shown.
        vm.ensureModules("G"); until { fake.count("app") == 3 && !vm.busy }
        assertFalse(vm.modulesOf("G").loaded)
        assertNull(vm.modulesOf("G").error)
        fake.answers["modulos"] = 200 to """{"modulos":[{"nome":"M"},3]}"""
        vm.ensureModules("G"); until { vm.modulesOf("G").loaded }
        // The non-object entry 3 is skipped, and the missing count becomes 0.
        assertEquals(listOf(ModuleInfo("M", 0)), vm.modulesOf("G").list)
        fake.answers["modulos"] = 200 to "{}"
        vm.retryModules("G"); until { vm.modulesOf("G").error != null }
        assertEquals("Resposta inesperada do servidor.", vm.modulesOf("G").error)
    }

    @Test fun episodeAnswers() {
        fun episodes(code: Int, body: String): EpisodesResult {
            fake.answers["episodios"] = code to body
            return runBlocking { Repository.loadEpisodes(fake.creds, "s") }
        }
        assertEquals(EpisodesResult.NoAccess, episodes(403, ""))
        assertEquals(EpisodesResult.NoAccess, episodes(200, """{"acesso":false}"""))
        assertEquals(EpisodesResult.Failed("Limite de dispositivos atingido."), episodes(409, ""))
        assertEquals(EpisodesResult.Failed("Resposta inesperada do servidor."), episodes(200, "{}"))
        // Episodes without a url are dropped, and when none are left the result is this fixed
        // message.
        assertEquals(EpisodesResult.Failed("Esta série ainda não tem episódios."), episodes(200, """{"episodios":[{"id":"e"}]}"""))
        val ok = episodes(200, """{"episodios":[{"id":"e","url":"http://v/e.mp4","relay":"http://r/e","stitch":true}]}""") as EpisodesResult.Ok
        // With stitch set, the episode plays from relay instead of url. Course, module and title
        // stay empty because the answer has none.
        assertEquals(listOf("", "", "", "http://r/e"), ok.episodes.single().let { listOf(it.course, it.module, it.title, it.url) })
        val vm = vm()
        fake.answers["episodios"] = 200 to """{"acesso":false}"""
        vm.openSeries(Lesson("s", "G", "", "S", "", "", series = true))
        until { fake.count("app") == 2 && !vm.busy }
        // Losing access while opening a series reloads the session and leaves no picker open.
        assertNull(vm.seriesPicker)
    }

    @Test fun searchLiveAndGuideAnswers() {
        fake.answers["busca"] = 500 to ""
        assertEquals(PageResult.Failed("A busca não respondeu (erro 500)."), runBlocking { Repository.search(fake.creds, "ab", 1) })
        fake.answers["aovivo"] = 200 to """{"acesso":false}"""
        assertEquals(LiveResult.NoAccess, runBlocking { Repository.loadLive(fake.creds) })
        fake.answers["programacao"] = 200 to """{"disponivel":true,"itens":[]}"""
        // An answer marked available but with no items counts as unavailable rather than as an
        // empty guide.
        assertEquals(EpgResult.Unavailable, runBlocking { Repository.loadEpg(fake.creds, "1") })
        fake.answers["programacao"] = 500 to ""
        assertEquals(EpgResult.Failed("O servidor respondeu com erro 500."), runBlocking { Repository.loadEpg(fake.creds, "1") })
        val vm = vm()
        fake.answers["aovivo"] = 200 to """{"agora":[]}"""
        runBlocking { vm.refreshLive() }
        // An empty agora list gives an empty schedule, and hasLive turns false.
        assertEquals(LiveSchedule(emptyList(), emptyList()), vm.live)
        assertFalse(vm.hasLive)
        fake.answers["aovivo"] = 502 to ""
        runBlocking { vm.refreshLive() }
        assertEquals("O servidor respondeu com erro 502.", vm.liveError)
    }

    @Test fun moveRequestAndQuietPings() {
        val vm = vm()
        // moveRequested is shared state on Repository, so the test resets it before counting
        // pings.
        Repository.moveRequested = false
        fake.gate = Semaphore(0)
        fake.answers["ping"] = 500 to ""
        // Moving the clock 60 s brings a ping due. answered then lets it through. A 500 ping
        // leaves the flag untouched and shows no error on screen.
        seconds(60); answered("ping", 1)
        assertFalse(Repository.moveRequested)
        fake.answers["ping"] = 200 to """{"mover":true}"""
        seconds(60); answered("ping", 2)
        assertTrue(Repository.moveRequested)
        assertEquals(Screen.Home, vm.screen)
        // The ping request carries no vt= parameter.
        assertFalse(fake.asked.last().contains("vt="))
    }

    @Test fun portalAnswersAndFallback() {
        val vm = vm()
        val opened = mutableListOf<String>()
        fake.answers["portal"] = 200 to """{"url":"https://portal.example/conta"}"""
        vm.openPortal { opened += it; true }; until { opened.size == 1 }
        fake.answers["portal"] = 200 to """{"url":"ftp://x"}"""
        vm.openPortal { opened += it; true }; until { opened.size == 2 }
        // An https url is opened as given. A non-http url falls back to the server base plus
        // /portal/.
        assertEquals(listOf("https://portal.example/conta", fake.base + "/portal/"), opened)
    }

    @Test fun chargeAnswers() {
        fun charge(body: String): ChargeResult {
            fake.answers["cobranca"] = 200 to body
            return runBlocking { Repository.charge(fake.creds) }
        }
        assertEquals(ChargeResult.Paid, charge("""{"acesso":true}"""))
        // The needs-document result carries the portal and erro values from the answer.
        assertEquals(ChargeResult.NeedsDocument("p", "CPF"), charge("""{"precisa_documento":true,"portal":"p","erro":"CPF"}"""))
        // A link that isn't http gives the unavailable result with its fixed message.
        assertEquals(ChargeResult.Unavailable("Pagamento automático indisponível."), charge("""{"link":"ftp://x"}"""))
    }

    /** Lets the [n]th request of [formato] be answered once it came, and the view model take the answer. */
    private fun answered(formato: String, n: Int) {
        // The request has arrived and is held at the gate inside the handler, so exactly one
        // permit is released for it.
        until { fake.count(formato) >= n }
        fake.gate!!.release()
        // resumed then waits for the IO thread to post its result to the main looper, and runs it.
        resumed()
    }

    @Test fun renewalPollsOnScheduleAndAsksNewCharges() {
        // A home answer with acesso false and renovar true leads to the Renew screen, and the next
        // line serves the charge it asks for.
        fake.answers["app"] = 200 to """{"acesso":false,"secoes":[],"renovacao":{"renovar":true,"valor_texto":"R$ 1"}}"""
        fake.answers["cobranca"] = 200 to """{"link":"http://pagar","valor_texto":"R$ 1","dias":30}"""
        val vm = AppViewModel(RuntimeEnvironment.getApplication())
        vm.foreground = false
        fake.gate = Semaphore(0)
        vm.signIn(fake.base, "u", "p"); answered("app", 1); answered("cobranca", 1)
        assertEquals(Screen.Renew, vm.screen)
        var elapsed = 0
        while (elapsed < 300) {
            // The renewal check runs every 5 s for the first 120 s and every 15 s after that. Each
            // round checks that nothing is asked one second early and that exactly one check comes
            // when it falls due.
            val interval = if (elapsed < 120) 5 else 15
            val checks = fake.count("app")
            seconds(interval - 1L)
            assertEquals(checks, fake.count("app"))
            seconds(1); answered("app", checks + 1)
            elapsed += interval
            // Only one charge is asked before the 300 s mark is reached.
            if (elapsed < 300) assertEquals(1, fake.count("cobranca"))
        }
        answered("cobranca", 2)
        // The count is 1 sign-in, plus 24 checks at 5 s (0 to 120 s), plus 12 checks at 15 s (120
        // to 300 s), which makes 37.
        assertEquals(37, fake.count("app"))
        assertEquals(Screen.Renew, vm.screen)
    }
}
