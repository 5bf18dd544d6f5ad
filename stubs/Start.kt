// The start: the host's part only. It starts the server stand-in, points the `gotv.portal` setting at
// it, runs MainActivity under Robolectric (the host here) and acts as the device's screen and user,
// reading commands from standard input:
//   show | tap <text> | type <label> = <text> | key <up|down|left|right|ok|back|0-9> | wait <seconds> | quit
// After each, it prints the screen and each activity the app started outside itself (`---- abre:`).
package stubs

import com.zenvevex.app.MainActivity
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

fun main() {
    val server = StubServer.start()
    System.setProperty("gotv.portal", server.baseUrl)
    println("Servidor local: ${server.baseUrl}")
    // Robolectric sets up its sandbox for a runner, so the session runs as one
    val result = JUnitCore().run(Session::class.java)
    result.failures.forEach { println(it.trace) }
    server.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

// Uma tela de TV (o app é para TV e celular)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class Session {
    @Test
    fun run() {
        Ui.freshProcess()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.settle()
        val input = System.`in`.bufferedReader()
        var line: String? = "show"
        while (line != null && line.trim() != "quit") {
            val (cmd, arg) = line.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            try {
                when (cmd) {
                    "", "show" -> Unit
                    "tap" -> Ui.tap(arg)
                    "type" -> Ui.type(arg.substringBefore('=').trim(), arg.substringAfter('=', "").trim())
                    "key" -> Ui.key(arg)
                    "wait" -> Ui.advance(arg.toLong())
                    else -> println("Comandos: show, tap <texto>, type <rótulo> = <texto>, key <tecla>, wait <segundos>, quit")
                }
            } catch (e: Throwable) {
                println("(${e.message?.lineSequence()?.first()})")
            }
            // O que o app abriu fora dele (navegador, instalador, ajustes), como o aparelho mostraria
            val opened = generateSequence { shadowOf(activity.application).nextStartedActivity }
                .joinToString("") { "\n---- abre: ${it.action} ${it.dataString ?: it.type}" }
            println("== ${activity.viewModel.screen::class.simpleName} ==\n" + Ui.screen() + opened + "\n")
            print("> "); System.out.flush()
            line = input.readLine()
            // Sem terminal (arquivo ou pipe): mostra o comando lido
            if (System.console() == null && line != null) println(line)
        }
        activity.finish()
    }
}
