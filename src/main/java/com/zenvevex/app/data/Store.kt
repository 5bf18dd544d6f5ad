/*
 * Keeps local state in three private SharedPreferences files: session data, per-lesson playback
 * progress, and favorites. Each setter writes with apply(), so later reads in the same process see
 * the new value at once. Progress is stored as a "position|duration|done" string keyed by lesson
 * id. The recently watched list is stored as one JSON array with single-letter keys, and recent()
 * and remember() must agree on those keys.
 */
package com.zenvevex.app.data

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistência local: credenciais, última aula, progresso por aula e
 * "reproduzir de onde parou".
 */
class Store(context: Context) {

    private val session =
        context.getSharedPreferences("gotv_session", Context.MODE_PRIVATE)
    private val progress =
        context.getSharedPreferences("gotv_progress", Context.MODE_PRIVATE)
    /**
     * Only favorited ids are stored, always as true; unfavoriting removes the key instead of
     * writing false.
     */
    private val favs =
        context.getSharedPreferences("gotv_favoritos", Context.MODE_PRIVATE)

    // --- Credenciais ---

    /** Linha curta sobre o último crash, guardada para mostrar depois. */
    var pendingCrash: String
        get() = session.getString("crash", "") ?: ""
        set(v) = session.edit().putString("crash", v).apply()

    var base: String
        get() = session.getString("base", "") ?: ""
        set(v) = session.edit().putString("base", v).apply()

    var user: String
        get() = session.getString("user", "") ?: ""
        set(v) = session.edit().putString("user", v).apply()

    var pass: String
        get() = session.getString("pass", "") ?: ""
        set(v) = session.edit().putString("pass", v).apply()

    var autoLogin: Boolean
        get() = session.getBoolean("auto", false)
        set(v) = session.edit().putBoolean("auto", v).apply()

    var lastLessonId: String
        get() = session.getString("last", "") ?: ""
        set(v) = session.edit().putString("last", v).apply()

    /**
     * Stored in the session file under "ser_" plus the series id. Returns an empty string until
     * setLastEpisode has run for that series.
     */
    fun lastEpisode(seriesId: String): String =
        session.getString("ser_$seriesId", "") ?: ""

    fun setLastEpisode(seriesId: String, episodeId: String) {
        session.edit().putString("ser_$seriesId", episodeId).apply()
    }

    /** Qualidade escolhida pelo usuário. */
    var quality: String
        get() = session.getString("quality", "") ?: ""
        set(v) = session.edit().putString("quality", v).apply()

    /** Identificador estável deste aparelho. */
    val deviceId: String
        get() {
            // A stored value shorter than 8 characters, including the empty default, counts as
            // absent. It is replaced with a fresh dashless UUID, 32 hex characters, and that value
            // is returned on every later read.
            val s = session.getString("device", "") ?: ""
            if (s.length >= 8) return s
            val novo = UUID.randomUUID().toString().replace("-", "")
            session.edit().putString("device", novo).apply()
            return novo
        }

    fun credentials() = Credentials(base, user, pass)

    /**
     * Needs autoLogin and a non-blank base. A base containing "/lista/" is enough on its own, so
     * with an empty user it still returns true. Any other base also needs both user and pass.
     */
    fun hasSession() =
        autoLogin && base.isNotBlank() &&
            (base.contains("/lista/") || (user.isNotBlank() && pass.isNotBlank()))

    // --- Progresso ---

    fun progress(id: String): Progress? {
        // Returns null when no progress was ever saved for this id.
        val raw = progress.getString(id, null) ?: return null
        val parts = raw.split("|")
        // An entry without exactly three fields reads as null. A non-numeric position or duration
        // reads as 0.
        if (parts.size != 3) return null
        return Progress(
            positionMs = parts[0].toLongOrNull() ?: 0,
            durationMs = parts[1].toLongOrNull() ?: 0,
            done = parts[2] == "1"
        )
    }

    fun saveProgress(id: String, positionMs: Long, durationMs: Long, done: Boolean) {
        val anterior = progress(id)
        // The done flag is sticky while position and duration are overwritten. For example, stored
        // "5000|60000|1" plus a save of (1000, 60000, false) gives "1000|60000|1".
        val finalizada = done || (anterior?.done == true)
        progress.edit()
            .putString(id, "$positionMs|$durationMs|${if (finalizada) 1 else 0}")
            .apply()
    }

    // --- Assistido recentemente ---

    fun recent(): List<Lesson> {
        // Returns an empty list when nothing has been remembered or after clearRecent.
        val raw = session.getString("recent", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<Lesson>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Only these seven fields round-trip through storage; every other Lesson property
                // is left unset here.
                out.add(
                    Lesson(
                        id = o.optString("id"),
                        course = o.optString("c"),
                        module = o.optString("m"),
                        title = o.optString("t"),
                        url = o.optString("u"),
                        logo = o.optString("l"),
                        number = o.optInt("n", 0)
                    )
                )
            }
            out
        } catch (e: Exception) {
            // Any parse failure of the stored JSON yields an empty list instead of an error.
            emptyList()
        }
    }

    fun isFavorite(id: String): Boolean = favs.getBoolean(id, false)

    /** Alterna o favorito. Retorna o novo estado. */
    fun toggleFavorite(id: String): Boolean {
        val novo = !isFavorite(id)
        favs.edit().apply { if (novo) putBoolean(id, true) else remove(id) }.apply()
        return novo
    }

    fun remember(lesson: Lesson) {
        // Any earlier copy with the same id is dropped, then the lesson goes first and the list is
        // capped at 30. A full list gaining a new id loses its oldest entry.
        val atual = recent().filter { it.id != lesson.id }
        val lista = (listOf(lesson) + atual).take(30)
        // The single-letter keys written here must match the ones recent() reads back.
        val arr = JSONArray()
        lista.forEach { l ->
            arr.put(
                JSONObject()
                    .put("id", l.id).put("c", l.course).put("m", l.module)
                    .put("t", l.title).put("u", l.url).put("l", l.logo).put("n", l.number)
            )
        }
        session.edit().putString("recent", arr.toString()).apply()
    }

    fun clearRecent() {
        // Removes only the recent list; credentials, progress and other session keys stay.
        session.edit().remove("recent").apply()
    }
}
