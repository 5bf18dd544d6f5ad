/*
 * Drives the main activity through its Compose UI against a stub server. It checks the home
 * screen, the group grid, filtering, search and the live panel. Each test first calls signIn,
 * which points the portal property at the server, rebuilds the activity and waits for Home.
 * Assertions read the visible texts through Ui together with view model state. stop then tears the
 * activity down, advances the looper once and stops the server, in that order.
 */
package com.zenvevex.app.ui.home

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.zenvevex.app.ALL_MODULES
import com.zenvevex.app.MainActivity
import com.zenvevex.app.Screen
import com.zenvevex.app.catalogKey
import com.zenvevex.app.data.Lesson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.StubServer
import stubs.Ui

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class GuideScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own server.
     */
    private val server = StubServer.start()
    /**
     * This is set only in signIn, and stop uses it unconditionally, so each test must sign in
     * first.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private val activity get() = screen.get()
    private val vm get() = activity.viewModel

    @After fun stop() {
        // Sem tarefas pendentes no laço principal, o próximo teste recompõe normalmente.
        screen.pause().stop().destroy()
        Ui.advance(1)
        server.stop()
    }

    /**
     * The password is the user name plus 123, so demo signs in with demo123.
     */
    private fun signIn(user: String = "demo") {
        System.setProperty("gotv.portal", server.baseUrl)
        Ui.freshProcess()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        Ui.settle()
        Ui.type("Usuário", user); Ui.type("Senha", "${user}123"); Ui.tap("Entrar")
        Ui.waitFor { vm.screen == Screen.Home }
        Ui.settle()
    }

    private fun openGroup(name: String, first: String) { Ui.tap(name); Ui.waitFor { first in Ui.texts() } }

    // Rola a última lista rolável da tela (a grade) até [index].
    private fun scrollGrid(index: Int) {
        // Walks the view tree depth first and collects the views that are Compose test roots. Only
        // the first root found is used below.
        fun roots(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // The semantics tree is flattened parent first, and the last node that offers
        // ScrollToIndex is taken as the grid. Calling its action scrolls it without any touch
        // input.
        all(roots(activity.window.decorView).first().semanticsOwner.unmergedRootSemanticsNode)
            .last { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!(index)
        // settle lets the scroll, and any page load it starts, finish composing.
        Ui.settle()
    }

    @Test fun homeShowsTilesGroupsContinueAndActions() {
        signIn()
        vm.remember(Lesson("101", "Filmes", "Drama", "O Rio Azul", "u", ""))
        vm.remember(Lesson("103", "Filmes", "", "Amanhecer", "u", ""))
        vm.saveProgress("103", 30_000, 100_000, false)
        // Saving 101 after 103 puts it first in the continue row, which the next asserts check.
        vm.saveProgress("101", 30_000, 100_000, false) // visto por último
        Ui.settle()
        val t = Ui.texts()
        assertTrue(t.indexOf("Continuar assistindo") < t.indexOf("O Rio Azul"))
        assertTrue(t.indexOf("O Rio Azul") < t.indexOf("Amanhecer"))
        // The three texts that follow Ao vivo must be its subtitle and the EM BREVE badge, and the
        // badge appears only once on screen.
        assertEquals(listOf("Ao vivo", "Programas e canais da semana", "EM BREVE"), t.subList(t.indexOf("Ao vivo"), t.indexOf("Ao vivo") + 3))
        assertEquals(1, t.count { it == "EM BREVE" })
        assertTrue(t.containsAll(listOf("● Ao vivo", "Procure pelo título", "Filmes", "6 vídeos", "Aulas", "22 vídeos")))
        assertFalse("Nova versão" in t)
        vm.reportTakeDown("103") // o servidor muda; Atualizar traz a contagem nova
        Ui.waitFor { "OK" in Ui.texts() }; Ui.tap("OK")
        // The new count of 5 shows only after Atualizar, not on the report alone.
        Ui.tap("Atualizar"); Ui.waitFor { "5 vídeos" in Ui.texts() }
        Ui.tap("Portal")
        Ui.waitFor { shadowOf(activity).peekNextStartedActivity()?.dataString == server.baseUrl + "/portal/" }
        Ui.tap("Sair"); Ui.waitFor { vm.screen == Screen.Login }
    }

    @Test fun updateButtonWhileOffered() {
        signIn("atualiza")
        Ui.waitFor { "Nova versão disponível" in Ui.texts() }
        Ui.tap("Depois")
        // Depois hides the offer, and the Nova versão button brings it back.
        assertFalse("Nova versão disponível" in Ui.texts())
        Ui.tap("Nova versão")
        assertTrue("Nova versão disponível" in Ui.texts())
        Ui.tap("Depois")
    }

    @Test @Config(qualifiers = "w960dp-h1400dp")
    fun openGroupListsAllThenModulesWithCounts() {
        signIn()
        openGroup("Aulas", "Aula 01")
        val t = Ui.texts()
        assertEquals(listOf("Todos", "22", "Básico", "12", "Avançado", "9", "Geral", "1"), t.subList(t.indexOf("Todos"), t.indexOf("Todos") + 8))
        Ui.tap("Avançado"); Ui.waitFor { "Aula 13" in Ui.texts() && "Aula 01" !in Ui.texts() }
        Ui.tap("Buscar"); Ui.key("back")
        assertEquals("Aulas", vm.group)
        // The first back leaves search with the group still open, and the second back closes the
        // group.
        Ui.key("back"); assertNull(vm.group)
    }

    @Test fun groupCardsOpenSeriesDetailOrPlay() {
        signIn()
        openGroup("Séries", "Vila Serena"); Ui.tap("Vila Serena")
        // A series card opens the picker with the series id and no single item. A film card sets
        // single, and a channel card goes straight to the player.
        Ui.waitFor { vm.seriesPicker?.seriesId == "201" && vm.seriesPicker?.single == null }
        Ui.key("back"); Ui.key("back")
        openGroup("Filmes", "O Rio Azul"); Ui.tap("O Rio Azul")
        Ui.waitFor { vm.seriesPicker?.single?.id == "101" }
        Ui.key("back"); Ui.key("back")
        openGroup("Canais", "Canal Notícias"); Ui.tap("Canal Notícias")
        Ui.waitFor { vm.screen == Screen.Player(catalogKey("Canais", ALL_MODULES), "401") }
    }

    @Test fun groupGridPagesRetriesAndKeepsPlace() {
        signIn()
        openGroup("Aulas", "Aula 01")
        val key = catalogKey("Aulas", ALL_MODULES)
        // Only the first page of 20 is loaded until the grid is scrolled to index 20.
        assertEquals(20, vm.lessonsOf(key).size)
        scrollGrid(20)
        Ui.waitFor { "Revisão geral" in Ui.texts() }
        Ui.tap("Revisão geral"); Ui.tap("Assistir")
        Ui.waitFor { vm.screen is Screen.Player }
        Ui.key("back"); Ui.waitFor { vm.screen == Screen.Home }; Ui.settle()
        // Coming back from the player keeps the grid scrolled, so the late item shows and the
        // first one doesn't.
        assertTrue("Revisão geral" in Ui.texts() && "Aula 01" !in Ui.texts())
        Ui.key("back")
        server.stop()
        Ui.tap("Filmes")
        // With the server stopped, opening another group shows both the retry for the grid and the
        // retry for the next page.
        Ui.waitFor { Ui.texts().containsAll(listOf("Tentar de novo", "Tentar carregar mais")) }
    }

    @Test fun filterOrderAndRandom() {
        signIn()
        openGroup("Filmes", "O Rio Azul")
        Ui.type("Buscar…", "zzz"); Ui.waitFor { "O Rio Azul" !in Ui.texts() }
        Ui.tap("🎲"); Ui.waitFor { "Nenhum vídeo para sortear." in Ui.texts() }
        Ui.tap("OK"); Ui.key("back")
        openGroup("Filmes", "O Rio Azul")
        Ui.tap("A–Z"); Ui.tap("A–Z")
        val t = Ui.texts()
        // After two taps on A–Z, the four films appear in reverse alphabetical order.
        assertEquals(listOf("O Rio Azul", "Noite Instável", "Caminho de Volta", "Amanhecer"),
            t.filter { it in setOf("O Rio Azul", "Noite Instável", "Caminho de Volta", "Amanhecer") })
        Ui.type("Buscar…", "aman"); Ui.waitFor { "O Rio Azul" !in Ui.texts() && "Amanhecer" in Ui.texts() }
        // The filter leaves only Amanhecer, so the random pick has to play 103.
        Ui.tap("🎲"); Ui.waitFor { (vm.screen as? Screen.Player)?.startId == "103" }
    }

    @Test fun searchByTitle() {
        signIn()
        Ui.tap("Buscar")
        Ui.type("Buscar por título", "a")
        // Under 2 letters the search shows a hint instead of running.
        assertTrue("Digite ao menos 2 letras." in Ui.texts())
        Ui.type("Buscar por título", "vila"); Ui.waitFor { "Vila Serena" in Ui.texts() }
        Ui.tap("Vila Serena"); Ui.waitFor { vm.seriesPicker?.seriesId == "201" }
        Ui.key("back")
        Ui.type("Buscar por título", "aula"); Ui.waitFor { "21 resultados" in Ui.texts() }
        // The header reports all 21 hits, but only the first 20 are loaded until the grid is
        // scrolled.
        assertEquals(20, vm.searchResults.size)
        scrollGrid(20); Ui.waitFor { "Aula 21" in Ui.texts() }
        // Search results open the player under the plain group name, not a catalog key.
        Ui.tap("Aula 21"); Ui.waitFor { vm.screen == Screen.Player("Aulas", "321") }
    }

    @Test fun liveSchedulePanel() {
        signIn()
        Ui.tap("● Ao vivo"); Ui.waitFor { vm.live != null }; Ui.settle()
        val next = vm.live!!.next
        val t = Ui.texts()
        assertTrue(t.containsAll(listOf("AO VIVO AGORA", "Show da Tarde", "PROGRAMAÇÃO · " + next[0].day.uppercase())))
        // A future item is taken as one with a blank url. Tapping it shows its start day and time
        // instead of playing.
        val future = next.first { it.url.isBlank() }
        Ui.tap(future.title)
        assertTrue(Ui.texts().any { it.startsWith("Este programa começa ${future.day.lowercase()} às ${future.time}") })
        Ui.tap("OK"); Ui.tap("Show da Tarde")
        Ui.waitFor { vm.screen is Screen.Live }
    }
}
