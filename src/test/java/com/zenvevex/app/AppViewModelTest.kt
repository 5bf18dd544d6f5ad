package com.zenvevex.app

import android.provider.Settings
import com.zenvevex.app.data.ChargeResult
import com.zenvevex.app.data.EpgResult
import com.zenvevex.app.data.Lesson
import com.zenvevex.app.data.Repository
import com.zenvevex.app.data.Store
import com.zenvevex.app.data.resumed
import com.zenvevex.app.data.seconds
import com.zenvevex.app.data.until
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import stubs.Ui

/** The view model's jobs against the server stand-in (stubs/catalogue.json). */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val server = StubServer.start()
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun stop() = server.stop()

    private fun signedIn(user: String = "demo") = AppViewModel(app).apply {
        signIn(server.baseUrl, user, user + "123"); until { !busy }
    }

    @Test fun signInLoadsHomeAndRefreshKeepsTheScreen() {
        val vm = signedIn()
        assertEquals(Screen.Home, vm.screen)
        assertEquals(listOf("Filmes", "Séries", "Aulas", "Canais"), vm.courseNames())
        assertEquals(6, vm.groups[0].count)
        assertEquals(server.baseUrl + "/img/filmes.png", vm.groups[0].cover)
        assertEquals(listOf("Meus vídeos", "Ao vivo"), vm.tiles.map { it.title })
        assertEquals(0xFF0A58ADL, vm.tiles[0].color)
        assertTrue(vm.hasLive)
        assertEquals(20, vm.pageSize)
        vm.play("Filmes", "101")
        vm.refresh(); until { !vm.busy }
        assertEquals(Screen.Player("Filmes", "101"), vm.screen)
        assertTrue(vm.store.hasSession())
    }

    @Test fun refusedSignInsStayOnLoginWithTheReason() {
        val vm = AppViewModel(app)
        fun attempt(user: String, pass: String = user + "123"): String {
            vm.signIn(server.baseUrl, user, pass); until { !vm.busy }
            assertEquals(Screen.Login, vm.screen)
            return vm.message!!
        }
        assertEquals("Login ou senha incorretos, ou acesso encerrado. Procure o fornecedor.", attempt("demo", "errada"))
        assertFalse(vm.store.hasSession())
        assertEquals("Acesso encerrado. Procure o fornecedor.", attempt("encerrado"))
        assertTrue(attempt("antigo").contains("versão 2.9 ou mais nova"))
        vm.signIn(server.baseUrl, "limite", "limite123"); until { !vm.busy }
        assertEquals(Screen.Home, vm.screen)
        Repository.deviceId = "outro-aparelho"
        assertTrue(attempt("limite").startsWith("Limite de 1 aparelho(s) atingido"))
    }

    @Test fun groupModulesPagesFilterOrderAndRandom() {
        val vm = signedIn()
        vm.openGroup("Aulas"); until { vm.modulesOf("Aulas").loaded }
        assertEquals(listOf("Básico" to 12, "Avançado" to 9, "" to 1), vm.modulesOf("Aulas").list.map { it.name to it.count })
        val key = catalogKey("Aulas", ALL_MODULES)
        vm.ensureLoaded(key); until { vm.groupState(key).page == 1 }
        assertEquals(listOf(20, 22), vm.groupState(key).let { listOf(it.lessons.size, it.total) })
        assertEquals("Básico", vm.lessonsOf(key)[0].module)
        assertTrue(runBlocking { vm.loadMore(key) })
        assertFalse(vm.groupState(key).hasMore)
        assertFalse(runBlocking { vm.loadMore(key) })
        assertTrue(runBlocking { vm.refreshGroup(key) })
        assertEquals(listOf(22, 2), vm.groupState(key).let { listOf(it.lessons.size, it.page) })
        vm.selectModule("Básico")
        vm.setFilter("aula 1")
        assertEquals(ALL_MODULES, vm.module)
        until { vm.groupState(key).page == 1 }
        assertEquals((10..19).map { "Aula $it" }, vm.lessonsInCategory().map { it.title })
        vm.cycleOrder(); until { vm.groupState(key).page == 1 }
        vm.cycleOrder(); until { vm.groupState(key).page == 1 }
        assertEquals("za", vm.order)
        assertEquals("Aula 19", vm.featuredLesson()!!.title)
        vm.randomVideo(); until { vm.screen is Screen.Player }
        val start = (vm.screen as Screen.Player).also { assertEquals(SERIES_KEY, it.course) }.startId
        assertTrue(start in (310..319).map { "$it" })
        assertEquals(listOf(start), vm.playlistFor(SERIES_KEY, start).map { it.id })
        vm.setFilter("nada disso"); until { vm.groupState(key).page == 1 }
        vm.randomVideo(); until { vm.notice != null }
        assertEquals("Nenhum vídeo para sortear.", vm.notice)
    }

    @Test fun groupTheAccountLacksFailsAndRetries() {
        val vm = signedIn()
        val key = catalogKey("Novelas", ALL_MODULES)
        vm.ensureLoaded(key); until { vm.groupState(key).error != null }
        assertEquals("Este grupo não está disponível para o seu acesso.", vm.groupState(key).error)
        vm.ensureModules("Novelas"); until { vm.modulesOf("Novelas").error != null }
        vm.retry(key)
        assertTrue(vm.groupState(key).loading)
        vm.retryModules("Novelas")
        assertTrue(vm.modulesOf("Novelas").loading)
        until { vm.groupState(key).error != null && vm.modulesOf("Novelas").error != null }
    }

    @Test fun searchPagesThroughResults() {
        val vm = signedIn()
        vm.search("a")
        assertFalse(vm.searching)
        vm.search(" aula "); until { !vm.searching }
        assertEquals(listOf(21, 20), listOf(vm.searchTotal, vm.searchResults.size))
        assertTrue(vm.searchCanLoadMore)
        vm.loadMoreSearch(); until { !vm.searching }
        assertEquals(21, vm.searchResults.size)
        assertFalse(vm.searchCanLoadMore)
        assertEquals("Aulas" to "Básico", vm.searchResults[0].let { it.course to it.module })
    }

    @Test fun seriesEpisodesMovieDetailAndPlayback() {
        val vm = signedIn()
        vm.search("vila"); until { !vm.searching }
        val series = vm.searchResults.single()
        assertEquals(listOf(3, 2), listOf(series.episodeCount, series.seasonCount))
        vm.openSeries(series); until { vm.seriesPicker?.loading == false }
        val state = vm.seriesPicker!!
        assertEquals(listOf("Vila Serena", "Séries  ›  Comédia", series.logo), listOf(state.title, state.place, state.cover))
        assertSame(series, state.origin)
        assertEquals(listOf("T1 E1", "T1 E2", "T2 E1"), state.episodes.map { it.label })
        assertEquals("A reunião", state.episodes[1].epName)
        vm.playEpisode(state.episodes, 1)
        assertEquals(Screen.Player(SERIES_KEY, "201-2"), vm.screen)
        assertEquals("201-2", vm.lastEpisode("201"))
        assertEquals(state.episodes, vm.playlistFor(SERIES_KEY, "201-2"))
        vm.search("rio"); until { !vm.searching }
        val movie = vm.searchResults.single()
        assertEquals(listOf("SD", "FULL HD"), movie.qualities.map { it.name })
        assertEquals(listOf(server.baseUrl + "/midia/rio-reserva.mp3"), movie.reserves)
        assertEquals("Ana Lima" to "Clara", movie.cast.single().let { it.name to it.role })
        vm.openDetail(movie, "Filmes")
        assertEquals(listOf(movie), vm.seriesPicker!!.episodes)
        assertSame(movie, vm.seriesPicker!!.single)
        vm.playSingle(movie, "Filmes")
        assertEquals(Screen.Player("Filmes", "101"), vm.screen)
        assertNull(vm.seriesPicker)
        vm.playSearch(series)
        assertEquals(Screen.Player("Séries", "201"), vm.screen)
        vm.back()
        assertEquals(Screen.Home to "201", vm.screen to vm.returnId)
        vm.openSeries(movie); until { vm.seriesPicker?.loading == false }
        assertEquals("Série não encontrada.", vm.seriesPicker!!.error)
    }

    @Test fun continueWatchingFollowsSavedProgress() {
        val vm = AppViewModel(app)
        listOf("1", "2", "3").forEach { vm.remember(Lesson(it, "G", "", "V$it", "http://v/$it", "")) }
        vm.saveProgress("2", 50_000, 100_000, false)
        vm.saveProgress("3", 60_000, 60_000, true)
        vm.saveProgress("1", 1_000, 100_000, false)
        assertEquals(listOf("2"), vm.continueWatching().map { it.id })
        vm.saveProgress("3", 1_000, 60_000, false)
        vm.saveProgress("1", 30_000, 60_000, false)
        assertEquals(listOf("1", "2"), vm.continueWatching().map { it.id })
        assertEquals(5, vm.progressVersion)
    }

    @Test fun liveScheduleFreshUrlFutureNoticeAndGuide() {
        val vm = signedIn()
        runBlocking { vm.refreshLive() }
        val live = vm.live!!
        assertEquals(listOf("show-da-tarde"), live.now.map { it.slug })
        assertEquals(listOf("entrevista", "final"), live.next.map { it.slug })
        assertEquals(server.baseUrl + "/live/show-da-tarde.m3u8", runBlocking { vm.freshLiveUrl("show-da-tarde") })
        assertNull(runBlocking { vm.freshLiveUrl("entrevista") })
        val later = live.next[1]
        vm.openLive(later)
        assertEquals("Este programa começa ${later.day.lowercase()} às ${later.time}. A entrada é liberada 10 minutos antes.", vm.notice)
        vm.openLive(live.now[0])
        assertEquals(Screen.Live(live.now[0]), vm.screen)
        val guide = runBlocking { vm.epg("401") } as EpgResult.Ok
        assertEquals(listOf("Jornal da Hora", "Debate Aberto", "Previsão do Tempo"), guide.items.map { it.title })
        assertTrue(guide.items[0].isNow())
        assertEquals(EpgResult.Unavailable, runBlocking { vm.epg("402") })
    }

    @Test fun reportsGiveNoticesAndErrorsGoOncePerMessage() {
        val vm = signedIn()
        vm.reportProblem("101", "sem_audio"); until { vm.notice != null }
        assertEquals("Obrigado! O problema foi registrado.", vm.notice)
        vm.dismissNotice()
        vm.reportTakeDown("102"); until { vm.notice != null }
        assertEquals("Obrigado! O vídeo foi enviado para revisão e saiu do ar.", vm.notice)
        assertEquals(listOf("sem_audio", "tirar_do_ar"), server.reports.map { it["motivo"] })
        vm.dismissNotice()
        vm.reportProblem("999", "sem_audio"); until { vm.notice != null }
        assertEquals("Não foi possível enviar agora. Tente de novo.", vm.notice)
        vm.reportError("player", "Falha 1")
        vm.reportError("player", "Falha 1")
        vm.reportError("player", "Falha 2")
        until { server.errorReports.size == 2 }
        assertEquals(setOf("Falha 1", "Falha 2"), server.errorReports.map { it["msg"] }.toSet())
        assertEquals("player" to "1.0", server.errorReports[0].let { it["tipo"] to it["v"] })
    }

    @Test fun crashLineIsSavedAndSentOnTheNextStart() {
        signedIn()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        val error = IllegalStateException("kaput")
        try {
            Ui.freshProcess()
            Robolectric.buildActivity(MainActivity::class.java).create()
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertSame(error, passedOn)
        val line = Store(app).pendingCrash
        assertTrue(line, line.startsWith("IllegalStateException: kaput @ AppViewModelTest.crashLineIsSaved"))
        AppViewModel(app)
        until { server.errorReports.isNotEmpty() }
        assertEquals("crash" to line, server.errorReports.single().let { it["tipo"] to it["msg"] })
        assertEquals("", Store(app).pendingCrash)
    }

    @Test fun heartbeatSendsWhatPlaysAndALimitEndsTheSession() {
        val vm = signedIn("limite")
        vm.foreground = false
        seconds(60)
        vm.nowPlaying = "O Rio Azul"; vm.nowKind = "vod"; vm.nowVideoId = "ep-101"; vm.nowHost = "ativo"
        vm.foreground = true
        Repository.deviceId = "outro-aparelho"
        seconds(60); until { vm.screen == Screen.Login }
        val ping = server.pings.single()
        assertEquals(listOf("O Rio Azul", "vod", "101", "ativo"), listOf("vt", "vk", "vi", "vh").map { ping[it] })
        assertTrue(vm.message!!.startsWith("Limite de 1 aparelho(s) atingido"))
        assertFalse(vm.store.hasSession())
    }

    @Test fun renewalChargesChecksAndLeavesWhenPaid() {
        val vm = signedIn("vencido")
        assertEquals(Screen.Renew, vm.screen)
        assertEquals("R$ 29,90", vm.renewal!!.amountText)
        until { vm.charge != null }
        val charge = vm.charge as ChargeResult.Ready
        assertEquals(listOf(server.baseUrl + "/pagar/vencido", "R$ 29,90"), listOf(charge.link, charge.amountText))
        vm.checkNow()
        assertTrue(vm.checking)
        resumed(); resumed()
        assertTrue(vm.checking)
        seconds(1)
        assertFalse(vm.checking)
        server.markPaid("vencido")
        seconds(3)
        assertEquals(Screen.Renew, vm.screen)
        seconds(1); until { vm.screen == Screen.Home }
        assertEquals(listOf("Filmes", "Séries"), vm.courseNames())
    }

    @Test fun updateDownloadsThenAsksPermissionInstallsOrFails() {
        Ui.freshProcess()
        val vm = signedIn("atualiza")
        val offline = AppViewModel(app).apply { until { !busy } }
        assertEquals(2L, vm.update!!.code)
        assertTrue(vm.updatePrompt)
        vm.postponeUpdate()
        assertFalse(vm.updatePrompt)
        vm.startUpdate()
        assertEquals(UpdateState.Downloading(0), vm.updateState)
        until { vm.notice != null }
        assertEquals(UpdateState.Idle, vm.updateState)
        assertEquals(300_000L, File(app.cacheDir, "update/GOTV.apk").length())
        assertTrue(vm.notice, vm.notice!!.startsWith("Para instalar, permita que o GOTV instale apps."))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        server.stop()
        vm.dismissNotice()
        vm.startUpdate(); until { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
        assertNull(vm.notice)
        offline.startUpdate(); until { offline.updateState is UpdateState.Failed }
        offline.closeUpdateError()
        assertEquals(UpdateState.Idle, offline.updateState)
    }

    @Test fun portalOpensAndSignOutSendsTheLeavePing() {
        val vm = signedIn()
        val opened = mutableListOf<String>()
        vm.openPortal { opened += it; true }; until { opened.isNotEmpty() }
        assertEquals(server.baseUrl + "/portal/", opened.single())
        vm.openPortal { false }; until { vm.notice != null }
        assertEquals("Não foi possível abrir o portal neste aparelho.", vm.notice)
        vm.remember(Lesson("1", "G", "", "V", "http://v/1", ""))
        vm.signOut()
        assertEquals(Screen.Login, vm.screen)
        assertEquals(listOf("", false, 0), listOf(vm.store.pass, vm.store.autoLogin, vm.store.recent().size))
        until { server.pings.isNotEmpty() }
        assertEquals("1" to "demo123", server.pings.single().let { it["sair"] to it["password"] })
    }
}
