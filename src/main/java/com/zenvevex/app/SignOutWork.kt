package com.zenvevex.app

import com.zenvevex.app.data.Credentials
import com.zenvevex.app.data.Repository

/** Envia um ping de encerramento com as credenciais atuais. */
suspend fun signOutWork(creds: Credentials) {
    // Unlike error reporting, a failed ping propagates to the caller.
    Repository.ping(creds, true)
}
