/*
 * Runs a text-driven session end to end against a stub server. Lines fed on standard input sign in
 * first with a wrong password and then with the right one. The test then checks the screens the
 * session prints.
 */
package com.zenvevex.app.start

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Session
import stubs.StubServer

// The start's job: commands from standard input drive the app, and each prints the screen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class StartTest {
    @Test
    fun commandsSignInAndPrintEachScreen() {
        val server = StubServer.start()
        // The portal property is pointed at the stub server before the session starts.
        System.setProperty("gotv.portal", server.baseUrl)
        val (oldIn, oldOut) = System.`in` to System.out
        val out = ByteArrayOutputStream()
        System.setIn("type Usuário = demo\ntype Senha = errada\ntap Entrar\ntype Senha = demo123\ntap Entrar\nquit\n".byteInputStream())
        System.setOut(PrintStream(out, true, "UTF-8"))
        // Standard input and output are restored and the server is stopped even if the session
        // throws, so later tests get the real console back.
        try { Session().run() } finally { System.setIn(oldIn); System.setOut(oldOut); server.stop() }
        // Output is split on the prompt, so piece 0 is the first screen and each later piece
        // begins with its echoed command. Pieces 3 and 5 follow the two taps on Entrar.
        val screens = out.toString("UTF-8").split("\n> ")
        assertTrue(screens[0], screens[0].startsWith("== Login ==") && "Usuário: []" in screens[0])
        assertTrue(screens[3], screens[3].startsWith("tap Entrar\n== Login ==") && "Login ou senha incorretos" in screens[3])
        assertTrue(screens[5], screens[5].startsWith("tap Entrar\n== Home ==") && "Filmes\n6 vídeos" in screens[5])
    }
}
