/*
 * Checks one parse of a playlist text by M3uParser.parse and compares the whole returned Lesson
 * list with two entries built by hand.
 */
package com.zenvevex.app.data

import org.junit.Assert.assertEquals
import org.junit.Test

class M3uParserTest {
    @Test fun parsesEachExtinfWithTheFirstUrlAfterIt() {
        val lessons = M3uParser.parse(
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="a" TVG-LOGO="http://l/1.png" group-title="Filmes | Ação",Filme, Um
            http://v/1.mp4
            http://v/sobra.mp4
            #EXTINF:-1 tvg-name="Sem nome",
            #EXTVLCOPT:http-user-agent=x

            http://v/2.m3u8
            """.trimIndent()
        )
        // The extra URL after the first entry is ignored. The option line and the blank line
        // before the second entry are skipped. With no group-title, the course becomes Vídeos and
        // the logo stays empty.
        assertEquals(
            listOf(
                Lesson("Filmes | Ação|Filme, Um", "Filmes", "Ação", "Filme, Um", "http://v/1.mp4", "http://l/1.png"),
                Lesson("|Sem nome", "Vídeos", "", "Sem nome", "http://v/2.m3u8", ""),
            ),
            lessons,
        )
    }
}
