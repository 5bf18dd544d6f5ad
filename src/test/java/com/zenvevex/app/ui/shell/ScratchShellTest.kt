package com.zenvevex.app.ui.shell

import com.zenvevex.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import stubs.StubServer
import stubs.Ui

@RunWith(RobolectricTestRunner::class)
class ScratchShellTest {
    @Test fun probe() {
        ShadowChoreographer.setPaused(true)
        val s = StubServer.start()
        System.setProperty("gotv.portal", s.baseUrl)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.settle()
        Ui.type("Usuário", "atualiza"); Ui.type("Senha", "atualiza123"); Ui.tap("Entrar")
        Ui.waitFor { Ui.texts().any { it.contains("Nova versão") } }
        Ui.tap("Baixar atualização")
        Ui.waitFor { a.viewModel.notice != null }
        println("PROBE notice ${a.viewModel.notice} state=${a.viewModel.updateState}")
        println("PROBE app=" + shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() + " act=" + shadowOf(a).peekNextStartedActivity() + " vmapp=" + (a.viewModel.getApplication<android.app.Application>() === RuntimeEnvironment.getApplication()))
        println("PROBE can=" + RuntimeEnvironment.getApplication().packageManager.canRequestPackageInstalls())
        s.stop()
    }
}
