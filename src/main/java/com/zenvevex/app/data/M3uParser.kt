package com.zenvevex.app.data

/**
 * Parser de listas M3U.
 *
 * Lê o bloco `#EXTINF:-1 attr="valor" ...,Nome` seguido da URL. O
 * `group-title` é dividido no primeiro " | ": a parte antes vira o módulo e
 * a parte depois vira o submódulo.
 */
object M3uParser {

    /**
     * Captures key="value" pairs; a value cannot contain a double quote, since it ends at the
     * first one.
     */
    private val attributes = Regex("""([\w-]+)="([^"]*)"""")

    fun parse(text: String): List<Lesson> {
        val out = ArrayList<Lesson>()
        var pendingName = ""
        var pendingGroup = ""
        var pendingThumb = ""
        var hasPending = false

        for (raw in text.lineSequence()) {
            val line = raw.trim()

            if (line.startsWith("#EXTINF")) {
                val attrs = LinkedHashMap<String, String>()
                for (match in attributes.findAll(line)) {
                    // Keys are lowercased so TVG-LOGO matches tvg-logo; a repeated key keeps its
                    // last value.
                    attrs[match.groupValues[1].lowercase()] = match.groupValues[2]
                }
                // O nome exibido vem depois da primeira vírgula fora dos atributos.
                pendingName = line.replace(attributes, "").substringAfter(',', "").trim()
                    .ifEmpty { attrs["tvg-name"].orEmpty() }
                pendingGroup = attrs["group-title"].orEmpty().trim()
                pendingThumb = attrs["tvg-logo"].orEmpty()
                // A second #EXTINF before any URL replaces this pending entry.
                hasPending = true
                continue
            }

            // Outras tags (#...) e linhas vazias são ignoradas.
            if (line.isEmpty() || line.startsWith("#")) continue

            // Uma linha de recurso (URL) logo após um #EXTINF: vira um item.
            if (hasPending) {
                // Example: "Math | Algebra" gives modulo "Math" and submodulo "Algebra"; without
                // the separator the submodulo is empty.
                val parts = pendingGroup.split(" | ", limit = 2)
                out.add(
                    Lesson(
                        id = "$pendingGroup|$pendingName",
                        course = parts[0].ifBlank { "Vídeos" },
                        module = parts.getOrNull(1)?.trim().orEmpty(),
                        title = pendingName.ifBlank { "Vídeo" },
                        url = line,
                        logo = pendingThumb,
                    ),
                )
                // Only the first URL after a tag becomes a lesson; later URLs are skipped.
                hasPending = false
            }
        }
        return out
    }
}
