package com.zenvevex.app

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvevex.app.data.AppUpdate
import com.zenvevex.app.data.ChargeResult
import com.zenvevex.app.data.Credentials
import com.zenvevex.app.data.EpgResult
import com.zenvevex.app.data.EpisodesResult
import com.zenvevex.app.data.GroupInfo
import com.zenvevex.app.data.HomeResult
import com.zenvevex.app.data.HomeTile
import com.zenvevex.app.data.Lesson
import com.zenvevex.app.data.LiveItem
import com.zenvevex.app.data.LiveResult
import com.zenvevex.app.data.LiveSchedule
import com.zenvevex.app.data.ModulesResult
import com.zenvevex.app.data.PageResult
import com.zenvevex.app.data.Progress
import com.zenvevex.app.data.RenewalInfo
import com.zenvevex.app.data.Repository
import com.zenvevex.app.data.Store
import com.zenvevex.app.data.Updater
import com.zenvevex.app.data.loadEpg
import com.zenvevex.app.data.loadEpisodes
import com.zenvevex.app.data.loadHome
import com.zenvevex.app.data.loadLive
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Chave que representa todos os módulos. */
const val ALL_MODULES = "__todos__"

/** Categoria sintética de "continuar assistindo". */
const val CATEGORY_CONTINUE = "\u0000continuar"

/** Categoria sintética de "ao vivo". */
const val CATEGORY_LIVE = "\u0000aovivo"

/** Categoria sintética da busca. */
const val CATEGORY_SEARCH = "\u0000busca"

/** Chave das séries. */
const val SERIES_KEY = "\u0002serie"

/** Chave do catálogo: grupo e módulo separados por `\u0001`. */
fun catalogKey(group: String, module: String) = "$group\u0001$module"

class AppViewModel(app: Application) : AndroidViewModel(app) {

    /** Dados do app salvos no aparelho. */
    val store = Store(app)

    companion object {
        /**
         * Vitrine padrão, usada até o servidor responder ou quando ele não manda
         * cartões. Garante que "Meus vídeos" nunca some.
         */
        val DEFAULT_TILES = listOf(
            HomeTile(1, "Meus vídeos", "Grupos e idiomas liberados para você", "aulas", "", 0xFF0A58AD),
        )
        private const val MAX_WATCH_SECONDS = 3600
    }

    /**
     * Last send time of each error message, in epoch milliseconds, used by the 10-minute limit in
     * reportError.
     */
    private val reported = mutableMapOf<String, Long>()

    /** Renovação em andamento (null = parada). */
    private var renewalJob: Job? = null

    /** Último APK baixado: código da versão e arquivo. */
    private var downloaded: Pair<Long, File>? = null

    var screen by mutableStateOf<Screen>(Screen.Boot); private set
    var returnId by mutableStateOf<String?>(null)

    /** Âncora do grid por chave de grupo, para manter a posição ao voltar do vídeo. */
    private val gridPos = LinkedHashMap<String, Pair<Int, Int>>()
    /**
     * Unknown keys start at the top of the grid, with index 0 and offset 0.
     */
    fun gridIndex(key: String): Int = gridPos[key]?.first ?: 0
    fun gridOffset(key: String): Int = gridPos[key]?.second ?: 0
    fun saveGrid(key: String, index: Int, offset: Int) { gridPos[key] = index to offset }

    /** Categorias liberadas. */
    var groups by mutableStateOf<List<GroupInfo>>(emptyList())
        private set

    /** Catálogo paginado (chave = "grupo\u0001módulo"). */
    var catalog by mutableStateOf<Map<String, GroupState>>(emptyMap())
        private set

    var tiles by mutableStateOf(DEFAULT_TILES)
        private set

    var message by mutableStateOf<String?>(null)
        private set

    /** Avisos curtos não bloqueantes. */
    var notice by mutableStateOf<String?>(null)
        private set

    var busy by mutableStateOf(false)
        private set

    /** Incrementa a cada progresso salvo, para a Home atualizar "Continuar". */
    var progressVersion by mutableStateOf(0)
        private set

    /** Se há grade ao vivo. */
    var hasLive by mutableStateOf(false)
        private set

    /** Grade ao vivo (null até carregar). */
    var live by mutableStateOf<LiveSchedule?>(null)
        private set

    var liveError by mutableStateOf<String?>(null)
        private set

    /** Busca global por título. */
    var searchTerm by mutableStateOf("")
        private set
    var searchResults by mutableStateOf<List<Lesson>>(emptyList())
        private set
    private var searchPage = 0
    private var searchHasMore = false
    var searchTotal by mutableStateOf(0)
        private set
    var searching by mutableStateOf(false)
        private set
    var searchError by mutableStateOf<String?>(null)
        private set

    /** Grupo aberto (null = lista de categorias). */
    var group by mutableStateOf<String?>(null)
        private set

    /** Módulo em foco no grupo aberto ("__todos__" = grupo inteiro). */
    var module by mutableStateOf("")
        private set

    /** Hierarquia por grupo (chave = nome do grupo). */
    var modules by mutableStateOf<Map<String, ModulesState>>(emptyMap())
        private set

    /** Busca aberta SÓ dentro da categoria em foco. */
    var showSearch by mutableStateOf(false)
        private set

    /** Atualização oferecida (existe versão nova acima da instalada). */
    var update by mutableStateOf<AppUpdate?>(null)
        private set

    /** Diálogo "versão nova" (recusável quando a versão não é obrigatória). */
    var updatePrompt by mutableStateOf(false)
        private set

    var updateState by mutableStateOf<UpdateState>(UpdateState.Idle)
        private set

    /** Acesso renovável: estado (null = acesso normal). */
    var renewal by mutableStateOf<RenewalInfo?>(null)
        private set

    /** Última cobrança criada (null enquanto ainda não pediu). */
    var charge by mutableStateOf<ChargeResult?>(null)
        private set

    /** Verificação manual em andamento. */
    var checking by mutableStateOf(false)
        private set

    /** App em primeiro plano (o batimento só roda assim). */
    @Volatile
    var foreground = true

    /** O que está tocando agora, enviado no batimento. */
    @Volatile
    var nowPlaying = ""
    @Volatile
    var nowKind = ""
    @Volatile
    var nowVideoId = ""
    @Volatile
    var nowHost = ""

    /** Tamanho de página informado pelo servidor. */
    var pageSize = 200
        private set

    /** Texto da busca e ordem da categoria em foco. */
    var filterText by mutableStateOf("")
        private set
    var order by mutableStateOf("") // "" | "az" | "za" | "es"
        private set

    /** Tela de episódios de uma série (null = fechado). */
    var seriesPicker by mutableStateOf<SeriesState?>(null)
        private set

    /** Fila da reprodução de uma série (episódios). */
    private var seriesQueue: List<Lesson> = emptyList()

    init {
        Repository.deviceId = store.deviceId
        val make = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        // The manufacturer gets a capital first letter. A blank name becomes "Android", and TVs
        // get " (TV)" appended.
        val type = (make + " " + Build.MODEL).trim().ifBlank { "Android" }
        val tv = (app.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_TYPE_MASK) ==
            android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
        Repository.deviceName = type + if (tv) " (TV)" else ""
        // Batimento a cada 60s enquanto o app estiver aberto.
        viewModelScope.launch {
            while (isActive) {
                delay(60_000)
                // The first ping goes out only after the first 60 s wait. Pings are skipped in the
                // background, on Login or Boot, or without a saved session. A non-null reason from
                // the server ends the session.
                if (foreground && screen !is Screen.Login && screen !is Screen.Boot &&
                    store.hasSession()
                ) {
                    val reason = Repository.ping(
                        store.credentials(),
                        playing = nowPlaying,
                        kind = nowKind,
                        videoId = nowVideoId,
                        host = nowHost,
                    )
                    if (reason != null) toLogin(reason)
                }
            }
        }
        // Crash anterior vira relatório no próximo início.
        store.pendingCrash.takeIf { it.isNotBlank() }?.let {
            store.pendingCrash = ""
            reportError("crash", it)
        }
        if (store.hasSession()) viewModelScope.launch { load(store.credentials(), preserve = false) }
        else screen = Screen.Login
    }

    /** Versão instalada do app ("" quando não dá para ler). */
    internal fun versionName(): String = try {
        getApplication<Application>().packageManager
            .getPackageInfo(getApplication<Application>().packageName, 0).versionName ?: ""
    } catch (_: Exception) {
        ""
    }

    /** Envia um relato de erro (anti-repetição local de 10 minutos). */
    fun reportError(kind: String, message: String) {
        if (message.isBlank() || !store.hasSession()) return
        val now = System.currentTimeMillis()
        // The same message text is sent at most once every 600_000 ms (10 minutes). Different
        // texts are counted separately.
        if (now - (reported[message] ?: 0L) < 600_000) return
        reported[message] = now
        // Credentials are read here, before the coroutine, so a sign-out in the meantime does not
        // change what is sent.
        val credentials = store.credentials()
        viewModelScope.launch {
            Repository.reportError(
                credentials,
                kind,
                message,
                versionName()
            )
        }
    }

    fun signIn(base: String, user: String, pass: String) {
        // Base and user are trimmed but the password is kept as typed. The values are saved before
        // the load, so they stay even if the login fails.
        val credentials = Credentials(base.trim(), user.trim(), pass)
        store.base = credentials.base; store.user = credentials.user; store.pass = credentials.pass
        viewModelScope.launch { load(credentials, preserve = false) }
    }

    fun refresh() {
        viewModelScope.launch { load(store.credentials(), preserve = true) }
    }

    fun signOut() {
        // The credentials must be captured before the password is cleared below, or the logout
        // would be sent without it.
        val credentials = store.credentials()
        viewModelScope.launch { signOutWork(credentials) }
        stopRenewal()
        store.autoLogin = false
        store.pass = ""
        store.clearRecent()
        hasLive = false; live = null; searchResults = emptyList(); searchTerm = ""
        groups = emptyList(); catalog = emptyMap(); tiles = DEFAULT_TILES
        message = null; renewal = null; charge = null
        group = null; module = ""; modules = emptyMap(); showSearch = false
        screen = Screen.Login
    }

    /** Sessão derrubada pelo servidor: volta ao login com o motivo. */
    private fun toLogin(reason: String) {
        // Unlike signOut, this keeps recent items, tiles, modules and the live schedule. Only the
        // session, groups and catalog are dropped.
        stopRenewal()
        store.autoLogin = false; store.pass = ""
        groups = emptyList(); catalog = emptyMap()
        message = reason
        screen = Screen.Login
    }

    /**
     * Carrega o mural. Se [preserve] é true, mantém a tela atual, salvo quando
     * ela é Boot, Login ou Renew.
     */
    private suspend fun load(credentials: Credentials, preserve: Boolean) {
        busy = true
        message = null
        when (val outcome = Repository.loadHome(credentials)) {
            is HomeResult.Ok -> {
                val config = outcome.config
                if (!config.access) {
                    // Acesso expirado mas renovável: abre a tela de renovação
                    // em vez do login.
                    val pendingRenewal = config.renewal?.takeIf { it.canRenew }
                    if (pendingRenewal != null) {
                        groups = emptyList(); catalog = emptyMap()
                        renewal = pendingRenewal; charge = null
                        // autoLogin is kept true on Renew so that, once payment frees access, the
                        // next start logs in directly.
                        store.autoLogin = true   // ao voltar/liberar, loga direto
                        screen = Screen.Renew
                        startRenewal()
                    } else {
                        toLogin("Acesso encerrado. Procure o fornecedor.")
                    }
                } else {
                    // Acesso confirmado: encerra a renovação em andamento.
                    stopRenewal()
                    val list = config.groups ?: run {
                        // Servidor antigo (plugin abaixo de 2.9) não manda os grupos.
                        message = "Peça ao fornecedor para atualizar o plugin GOTV (versão 2.9 ou mais nova) para usar este app."
                        if (screen is Screen.Boot) screen = Screen.Login
                        // This early return skips the final busy = false, so it has to be cleared
                        // here.
                        busy = false
                        return
                    }
                    groups = list
                    hasLive = config.hasLive
                    live = null
                    // Dados paginados são recarregados do zero.
                    catalog = emptyMap()
                    modules = emptyMap()
                    // O tamanho de página vem do servidor.
                    pageSize = config.pageSize
                    tiles = config.tiles.ifEmpty { DEFAULT_TILES }
                    val offered = config.update?.takeIf {
                        it.code > Updater.installedCode(getApplication<Application>())
                    }
                    // O diálogo só abre sozinho quando aparece uma versão nova.
                    if (offered != null && offered.code != update?.code) updatePrompt = true
                    update = offered
                    store.autoLogin = true
                    // Must run after groups is replaced, since it checks the open group against
                    // the new list.
                    validateGroup()
                    // With preserve set, the current screen stays, for example an open player
                    // during a refresh. Boot, Login and Renew always move to Home.
                    if (!preserve || screen is Screen.Boot || screen is Screen.Login ||
                        screen is Screen.Renew
                    ) screen = Screen.Home
                }
            }
            is HomeResult.Denied -> {
                toLogin(outcome.message)
            }
            is HomeResult.Failed -> {
                message = outcome.message
                // A failed load leaves the current screen as it is. Only Boot moves on, to Login,
                // so the message can be shown.
                if (screen is Screen.Boot) screen = Screen.Login
            }
        }
        busy = false
    }

    /** Se o grupo aberto sumiu ou mudou, volta para a lista de grupos. */
    private fun validateGroup() {
        val open = group ?: return
        if (groups.none { it.name == open }) {
            group = null; module = ""
        }
    }

    /** Permissão perdida durante uso: recarrega a sessão e cai no ponto seguro. */
    fun accessLost() {
        viewModelScope.launch { load(store.credentials(), preserve = false) }
    }

    /** Abre um grupo: já com "Todos" para carregar a folha inteira do pai. */
    fun openGroup(name: String) {
        // Páginas carregadas com filtro ou ordem deixam de valer quando eles voltam ao padrão.
        if (filterText.isNotEmpty() || order.isNotEmpty()) catalog = emptyMap()
        filterText = ""
        order = ""
        group = name
        module = ALL_MODULES
        showSearch = false
        ensureModules(name)
    }

    fun closeGroup() {
        if (showSearch) {
            showSearch = false
            return
        }
        group = null
        module = ""
    }

    /** Seleciona o módulo em foco. */
    fun selectModule(name: String) {
        module = name
    }

    /** Hierarquia de um grupo (vazia até carregar). */
    fun modulesOf(name: String): ModulesState = modules[name] ?: ModulesState()

    /** Busca os subgrupos sob demanda. */
    fun ensureModules(name: String) {
        val current = modulesOf(name)
        // A stored error also blocks new attempts. retryModules removes the entry first so this
        // guard lets the request through.
        if (current.loading || current.loaded || current.error != null) return
        modules = modules + (name to current.copy(loading = true))
        viewModelScope.launch {
            when (val loaded = Repository.loadModules(store.credentials(), name)) {
                is ModulesResult.Ok -> {
                    modules = modules + (name to ModulesState(loaded = true, list = loaded.modules))
                    // On "__todos__" the selection is kept. Otherwise the current module is kept
                    // if it still exists, else the first module, else "".
                    if (group == name && module != ALL_MODULES) {
                        module = loaded.modules.firstOrNull { it.name == module }?.name
                            ?: loaded.modules.firstOrNull()?.name ?: ""
                    }
                }
                // Resets to an empty, not-loaded state so a later ensureModules asks the server
                // again.
                ModulesResult.NoAccess -> { modules = modules + (name to ModulesState()); accessLost() }
                is ModulesResult.Failed -> {
                    modules = modules + (name to ModulesState(error = loaded.message))
                }
            }
        }
    }

    fun retryModules(name: String) { modules = modules - name; ensureModules(name) }

    // ----- catálogo paginado -------------------------------------------------

    fun groupState(key: String): GroupState = catalog[key] ?: GroupState()

    private fun put(key: String, state: GroupState) { catalog = catalog + (key to state) }

    private fun split(key: String): Pair<String, String> {
        val i = key.indexOf('\u0001')
        return if (i < 0) key to "" else key.substring(0, i) to key.substring(i + 1)
    }

    /** Carrega a primeira página (1º acesso a um grupo/filtro/ordem). */
    fun ensureLoaded(key: String) {
        if (key.isEmpty()) return
        val current = groupState(key)
        if (current.page == 0 && !current.loading && current.error == null) {
            viewModelScope.launch { loadMore(key) }
        }
    }

    /** Puxa a próxima página (rolagem infinita / "Carregar mais"). */
    suspend fun loadMore(key: String): Boolean {
        val current = groupState(key)
        // This guard returns false without a request when a load is already running or the server
        // said there are no more pages.
        if (current.loading || !current.hasMore) return false
        val (group, module) = split(key)
        // Marking loading before the request blocks a second loadMore for the same key until this
        // one finishes.
        put(key, current.copy(loading = true, error = null))
        val text = filterText
        val sort = order
        return when (val res = Repository.loadPage(
            store.credentials(), group, module, current.page + 1, text, sort)) {
            is PageResult.Ok -> if (text != filterText || sort != order) {
                put(key, groupState(key).copy(loading = false)) // desatualizou
                false
            } else {
                // Reads the state again instead of reusing current, because the catalog may have
                // changed while the request was suspended.
                val updated = groupState(key)
                put(key, updated.copy(
                    lessons = updated.lessons + res.lessons,
                    total = res.total, page = current.page + 1,
                    hasMore = res.hasMore, loading = false))
                // Returns true only when this page actually brought lessons, so an empty last page
                // stops the caller from asking for more.
                res.lessons.isNotEmpty()
            }
            PageResult.NoAccess -> { put(key, groupState(key).copy(loading = false)); accessLost(); false }
            is PageResult.Failed -> {
                put(key, groupState(key).copy(loading = false, error = res.message)); false
            }
        }
    }

    fun retry(key: String) {
        // Sets hasMore back to true, otherwise loadMore would return at its guard without
        // retrying.
        put(key, groupState(key).copy(error = null, hasMore = true))
        viewModelScope.launch { loadMore(key) }
    }

    /**
     * Atualiza o grupo sem perder a posição: recarrega as mesmas N páginas que
     * já estavam carregadas.
     */
    suspend fun refreshGroup(key: String): Boolean {
        // Reloads pages 1 to N one after another, so a group showing 3 pages gets 3 requests
        // again. With a pageSize of 200 that is up to 600 lessons.
        val pages = groupState(key).page
        if (pages == 0) return true
        val (group, module) = split(key)
        val collected = ArrayList<Lesson>()
        var total = 0; var more = true
        for (page in 1..pages) {
            when (val res = Repository.loadPage(
                store.credentials(), group, module, page, filterText, order)) {
                is PageResult.Ok -> {
                    collected += res.lessons; total = res.total; more = res.hasMore
                }
                // Returns false on NoAccess without calling accessLost here. Any other failure
                // returns true and keeps the old state.
                PageResult.NoAccess -> return false
                is PageResult.Failed -> return true // mantém o que já está na tela
            }
        }
        // The state is replaced only after every page succeeded, so a failure halfway never leaves
        // a partial list.
        put(key, GroupState(lessons = collected, total = total, page = pages,
            hasMore = more))
        return true
    }

    fun setFilter(text: String) {
        if (text == filterText) return
        filterText = text
        // Filtrar é uma intenção de BUSCA no grupo: abre "Todos" para pegar o
        // filtro no grupo pai inteiro, não só num módulo específico.
        val group = group
        // A non-blank filter switches to "__todos__" only when the group has more than one module.
        // With one module the selection stays.
        if (text.isNotBlank() && group != null && module != ALL_MODULES &&
            modulesOf(group).list.size > 1) module = ALL_MODULES
        reloadModule()
    }

    fun cycleOrder() {
        // The order cycles "" → "az" → "za" → "es" → "".
        order = when (order) { "" -> "az"; "az" -> "za"; "za" -> "es"; else -> "" }
        reloadModule()
    }

    fun toggleOrder(value: String) { order = if (order == value) "" else value; reloadModule() }

    private fun reloadModule() {
        val group = group ?: return
        val key = catalogKey(group, module)
        // Filtro e ordem valem para todos os módulos do grupo: as páginas dos outros saem também.
        catalog = catalog.filterKeys { !it.startsWith(catalogKey(group, "")) }
        // Removing the entry makes loadMore start again at page 1.
        catalog = catalog - key
        viewModelScope.launch { loadMore(key) }
    }

    /** Sorteia um vídeo aleatório da categoria em foco. */
    fun randomVideo() {
        val group = group ?: return
        viewModelScope.launch {
            val sorted = Repository.loadPage(
                store.credentials(), group, module, 1, filterText, "", true)
            // Only the first lesson of page 1 is used. Any non-Ok result also ends in the "nothing
            // to draw" notice.
            val lesson = (sorted as? PageResult.Ok)?.lessons?.firstOrNull()
            if (lesson == null) notice = "Nenhum vídeo para sortear."
            else if (lesson.series) openSeries(lesson)
            else {
                seriesQueue = listOf(lesson)
                store.remember(lesson)
                screen = Screen.Player(course = SERIES_KEY, startId = lesson.id)
            }
        }
    }

    fun openSearch() { showSearch = true }

    fun say(text: String) { notice = text }

    /** Último episódio visto de uma série. */
    fun lastEpisode(seriesId: String): String? = store.lastEpisode(seriesId)

    /** Episódios de uma série (carrega sob demanda). */
    fun openSeries(lesson: Lesson) {
        seriesPicker = SeriesState(
            seriesId = lesson.id,
            title = lesson.title,
            cover = lesson.logo,
            place = listOf(lesson.course, lesson.module)
                .filter { it.isNotBlank() }
                .joinToString("  ›  "),
            origin = lesson,
        )
        viewModelScope.launch {
            // A result is applied only if the picker still shows this series. If it was closed or
            // another series was opened meanwhile, the result is dropped.
            when (val loaded = Repository.loadEpisodes(store.credentials(), lesson.id)) {
                is EpisodesResult.Ok -> seriesPicker = seriesPicker?.takeIf { it.seriesId == lesson.id }
                    ?.copy(episodes = loaded.episodes, loading = false) ?: seriesPicker
                EpisodesResult.NoAccess -> { seriesPicker = null; accessLost() }
                is EpisodesResult.Failed -> seriesPicker = seriesPicker?.takeIf { it.seriesId == lesson.id }
                    ?.copy(loading = false, error = loaded.message) ?: seriesPicker
            }
        }
    }

    fun closeSeries() { seriesPicker = null }

    fun openDetail(lesson: Lesson, playKey: String) {
        seriesPicker = SeriesState(
            seriesId = lesson.id,
            title = lesson.title,
            episodes = listOf(lesson),
            loading = false,
            cover = lesson.logo,
            place = listOf(lesson.course, lesson.module)
                .filter { it.isNotBlank() }
                .joinToString("  ›  "),
            single = lesson,
            playKey = playKey,
            origin = lesson,
        )
    }

    fun playSingle(lesson: Lesson, playKey: String) {
        seriesPicker = null
        store.remember(lesson)
        screen = Screen.Player(course = playKey, startId = lesson.id)
    }

    /** Toca um episódio e guarda a série como fila de reprodução. */
    fun playEpisode(episodes: List<Lesson>, index: Int) {
        val lesson = episodes.getOrNull(index) ?: return
        // The last episode is saved before seriesPicker is cleared, since its seriesId is needed
        // here.
        seriesPicker?.let { store.setLastEpisode(it.seriesId, lesson.id) }
        seriesQueue = episodes
        store.remember(lesson)
        seriesPicker = null
        screen = Screen.Player(course = SERIES_KEY, startId = lesson.id)
    }

    fun playSearch(lesson: Lesson) {
        store.remember(lesson)
        screen = Screen.Player(course = lesson.course, startId = lesson.id)
    }

    fun reportAuto(lessonId: String, reason: String) {
        viewModelScope.launch { Repository.report(store.credentials(), lessonId, reason) }
    }

    /** Aviso de direitos autorais (denúncia grave → revisão). */
    fun reportTakeDown(lessonId: String) {
        viewModelScope.launch {
            val ok = Repository.report(
                store.credentials(), lessonId, "tirar_do_ar")
            notice = if (ok) "Obrigado! O vídeo foi enviado para revisão e saiu do ar."
                else "Não foi possível enviar agora. Tente de novo."
        }
    }

    fun reportProblem(lessonId: String, reason: String) {
        viewModelScope.launch {
            val ok = Repository.report(store.credentials(), lessonId, reason)
            notice = if (ok) "Obrigado! O problema foi registrado."
                else "Não foi possível enviar agora. Tente de novo."
        }
    }

    /** Programa do canal no EPG. */
    suspend fun epg(lessonId: String): EpgResult =
        Repository.loadEpg(store.credentials(), lessonId)

    /** Abre o portal no navegador; [open] devolve false quando não abriu. */
    fun openPortal(open: (String) -> Boolean) {
        viewModelScope.launch {
            val url = Repository.portalUrl(store.credentials())
            val raw = store.base.trim().let {
                if ("://" in it) it else "https://$it"
            }.substringBefore("/lista/").trimEnd('/')
            if (!open(url ?: "$raw/portal/")) notice = "Não foi possível abrir o portal neste aparelho."
        }
    }

    /** Grade viva atualizada SEMPRE do servidor ao abrir a tela. */
    suspend fun refreshLive() {
        when (val result = Repository.loadLive(store.credentials())) {
            is LiveResult.Ok -> {
                live = result.schedule; liveError = null
                // hasLive follows the schedule just loaded. It becomes false when both now and
                // next are empty.
                hasLive = result.schedule.now.isNotEmpty() || result.schedule.next.isNotEmpty()
            }
            LiveResult.NoAccess -> accessLost()
            is LiveResult.Failed -> liveError = result.message
        }
    }

    /**
     * URL de reprodução de um programa direto do servidor, pelo slug.
     * Null quando o programa sumiu da grade ou está sem endereço.
     */
    suspend fun freshLiveUrl(slug: String): String? {
        refreshLive()
        // Only programs in now are searched. A missing program or a blank url gives null.
        return live?.now?.firstOrNull { it.slug == slug }?.url?.takeIf { it.isNotBlank() }
    }

    /** Abre o programa: canal ao vivo direto; compromisso futuro informa horário. */
    fun openLive(item: LiveItem) {
        // A blank url means the program has not started yet. Only the day and time are announced.
        if (item.url.isBlank()) {
            notice = "Este programa começa ${item.day.lowercase()} às ${item.time}. " +
                "A entrada é liberada 10 minutos antes."
        } else screen = Screen.Live(item)
    }

    /** Pesquisa por título, paginada. */
    fun search(term: String) {
        val value = term.trim()
        searchTerm = value; searchPage = 0; searchHasMore = false; searchError = null
        // Terms shorter than 2 characters clear the results without a request.
        if (value.length < 2) { searchResults = emptyList(); searchTotal = 0; return }
        viewModelScope.launch { fetchSearch(value, reset = true) }
    }

    fun loadMoreSearch() {
        if (searching || !searchHasMore) return
        viewModelScope.launch { fetchSearch(searchTerm, reset = false) }
    }

    val searchCanLoadMore get() = searchHasMore

    private suspend fun fetchSearch(term: String, reset: Boolean) {
        searching = true
        val next = if (reset) 1 else searchPage + 1
        // Results and errors for a term that is no longer current are dropped, so a slow old
        // search cannot overwrite a newer one.
        when (val result = Repository.search(store.credentials(), term, next)) {
            is PageResult.Ok -> if (term == searchTerm) {
                searchResults = if (reset) result.lessons else searchResults + result.lessons
                searchTotal = result.total; searchPage = next
                searchHasMore = result.hasMore; searchError = null
            }
            PageResult.NoAccess -> accessLost()
            is PageResult.Failed -> if (term == searchTerm) searchError = result.message
        }
        // searching is cleared on every outcome, including dropped or failed results.
        searching = false
    }

    private fun startRenewal() {
        // Only one renewal job runs at a time. Starting again cancels the previous poller.
        renewalJob?.cancel()
        renewalJob = viewModelScope.launch {
            // A charge that comes back already paid ends the job at once, before any polling.
            if (requestCharge()) return@launch
            var elapsed = 0
            // Polls for at most MAX_WATCH_SECONDS: 24 checks 5 s apart up to 120 s, 32 checks 15 s
            // apart up to 600 s, then 100 checks 30 s apart, 156 checks in all. After that the job
            // ends and only checkNow polls again.
            while (isActive && elapsed < MAX_WATCH_SECONDS) {
                val interval = when {
                    elapsed < 120 -> 5
                    elapsed < 600 -> 15
                    else -> 30
                }
                delay(interval * 1000L)
                elapsed += interval
                if (checkAccess()) return@launch
                // Asks for a new charge whenever elapsed crosses a multiple of 300 seconds. The
                // steps of 5, 15 and 30 all divide 300 and land exactly on 120 and 600, so the new
                // charges fall at 300, 600, 900 and so on up to 3600.
                if (elapsed / 300 != (elapsed - interval) / 300 && requestCharge()) return@launch
            }
        }
    }

    private fun stopRenewal() { renewalJob?.cancel(); renewalJob = null }

    private suspend fun requestCharge(): Boolean {
        charge = Repository.charge(store.credentials())
        // Paid means no more polling is needed. The home page is reloaded to leave Renew.
        if (charge is ChargeResult.Paid) { onPaid(); return true }
        return false
    }

    private suspend fun checkAccess(): Boolean {
        val result = Repository.loadHome(store.credentials())
        if (result is HomeResult.Ok && result.config.access) { onPaid(); return true }
        return false
    }

    private fun onPaid() {
        viewModelScope.launch { load(store.credentials(), preserve = false) }
    }

    /** Verificação manual do pagamento. */
    fun checkNow() {
        if (checking) return
        viewModelScope.launch {
            checking = true
            // A new charge is requested only when access is not back yet. The 600 ms pause keeps
            // checking set briefly, so repeated taps are ignored.
            if (!checkAccess()) requestCharge()
            delay(600)
            checking = false
        }
    }
    fun dismissNotice() { notice = null }
    /**
     * A mandatory update cannot be postponed, so the dialog stays open.
     */
    fun postponeUpdate() { if (update?.mandatory != true) updatePrompt = false }
    fun closeUpdateError() { updateState = UpdateState.Idle }
    /** Reabre o diálogo de novidades a partir da oferta. */
    fun showUpdatePrompt() { if (update != null) updatePrompt = true }

    /** Baixa a versão nova e abre o instalador. */
    fun startUpdate() {
        val offered = update ?: return
        val context = getApplication<Application>()
        updatePrompt = false
        viewModelScope.launch {
            // A file already downloaded for the same version code is reused if it still exists.
            // Only then is the download skipped.
            try {
                // Reaproveita o arquivo já baixado desta mesma versão.
                val ready = downloaded
                    ?.takeIf { it.first == offered.code && it.second.exists() }?.second
                    ?: run {
                        updateState = UpdateState.Downloading(0)
                        Updater.download(context, offered.url) { percent ->
                            updateState = UpdateState.Downloading(percent)
                        }
                    }
                // Remembered even when installation cannot start below, so a later tap reuses the
                // file.
                downloaded = offered.code to ready
                updateState = UpdateState.Idle
                // Without install permission, the settings screen is opened instead. The user then
                // has to start the update again.
                if (!Updater.canInstall(context)) {
                    // Sem permissão para instalar: explica e abre a tela de ajuste.
                    notice = "Para instalar, permita que o GOTV instale apps. " +
                        "Na tela que vai abrir, ative a opção e volte. " +
                        "Depois toque em \"Baixar atualização\" de novo."
                    // Se a tela de ajuste não abriu, explica o caminho manual.
                    if (!Updater.openInstallPermission(context)) notice =
                        "Para instalar, abra as Configurações do aparelho, procure " +
                            "\"Instalar apps desconhecidos\" (ou \"Fontes desconhecidas\") " +
                            "e permita para o GOTV. Depois toque em \"Baixar atualização\" de novo."
                } else if (!Updater.install(context, ready)) {
                    notice = "Não consegui abrir o instalador neste aparelho. Baixe pelo navegador no endereço da página de download."
                }
            } catch (_: Exception) {
                // Any exception, in the download or the install steps, ends here as a single
                // failure message.
                updateState = UpdateState.Failed("Não foi possível baixar a atualização. Verifique a internet e tente de novo.")
            }
        }
    }

    /** Abre o player na aula [lessonId] da playlist [course]. */
    fun play(course: String, lessonId: String) {
        screen = Screen.Player(course = course, startId = lessonId)
    }

    fun back() {
        screen = when (val current = screen) {
            is Screen.Player -> {
                // Returning from the player points the grid at the most recently remembered
                // lesson, falling back to the starting one.
                returnId = store.recent().firstOrNull()?.id ?: current.startId
                Screen.Home
            }
            is Screen.Live -> Screen.Home
            else -> current
        }
    }

    // ---- leitura & progresso (delegam ao cache local) ----------------------

    /** Lista de categorias liberadas (nomes). */
    fun courseNames(): List<String> = groups.map { it.name }

    /** Aulas já carregadas de uma chave do catálogo. */
    fun lessonsOf(course: String): List<Lesson> = groupState(course).lessons

    /** Aulas do módulo em foco no grupo aberto. */
    fun lessonsInCategory(): List<Lesson> {
        val g = group ?: return emptyList()
        return lessonsOf(catalogKey(g, module))
    }

    /**
     * Playlist para o player tocar: acumulado do grupo/categoria; ou, quando a
     * aula não está ali, a própria aula recente.
     */
    fun playlistFor(course: String, startId: String): List<Lesson> {
        if (course == SERIES_KEY) {
            return seriesQueue
        }
        val lessons = lessonsOf(course)
        // Uses the catalog list if it contains the lesson. Otherwise it uses the lesson from
        // recent items alone, and only then the catalog list even without it.
        if (lessons.any { it.id == startId }) return lessons
        val recent = store.recent().firstOrNull { it.id == startId }
        return if (recent != null) listOf(recent) else lessons
    }

    fun progress(id: String): Progress? = store.progress(id)

    fun remember(lesson: Lesson) = store.remember(lesson)

    fun saveProgress(id: String, positionMs: Long, durationMs: Long, done: Boolean) {
        store.saveProgress(id, positionMs, durationMs, done)
        store.lastLessonId = id
        // Bumping this tells Home to recompute "Continue".
        progressVersion++
    }

    /**
     * Aulas salvas (recentes) começadas e ainda não concluídas, mostrando a que o
     * aluno viu POR ÚLTIMO em destaque.
     */
    fun continueWatching(): List<Lesson> {
        val lessons = store.recent().filter { lesson ->
            val p = store.progress(lesson.id)
            // A lesson counts as started above 2% progress. For example, a 60-minute video needs
            // more than 72 seconds watched.
            p != null && !p.done && p.fraction > 0.02f
        }
        val lastId = store.lastLessonId
        val lastSeen = lessons.firstOrNull { it.id == lastId }
        // The lesson watched last comes first. The rest keep the order from recent items.
        return if (lastSeen != null) listOf(lastSeen) + lessons.filterNot { it.id == lastSeen.id }
        else lessons
    }

    /** Card em destaque: 1ª aula do módulo em foco. */
    fun featuredLesson(): Lesson? = lessonsInCategory().firstOrNull()
}
