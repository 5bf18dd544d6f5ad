package com.zenvevex.app

import com.zenvevex.app.data.Credentials
import com.zenvevex.app.data.Repository

/** Envia um erro ao repositório com a versão do app; falhas no envio são ignoradas. */
suspend fun reportErrorWork(creds: Credentials, kind: String, message: String, model: AppViewModel) {
    // Failures from versionName() or the upload are swallowed; callers never see them.
    runCatching { Repository.reportError(creds, kind, message, model.versionName()) }
}
