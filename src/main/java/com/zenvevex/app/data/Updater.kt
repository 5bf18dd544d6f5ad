package com.zenvevex.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Atualização de dentro do app: baixa o APK (mostrando o progresso) e abre a
 * tela de instalar do Android.
 */
object Updater {

    /** Código de versão do que está instalado neste aparelho. */
    fun installedCode(context: Context): Long {
        val info = context.packageManager
            .getPackageInfo(context.packageName, 0)
        return PackageInfoCompat.getLongVersionCode(info)
    }

    /**
     * Baixa o APK em [url] e devolve o arquivo no cache interno.
     * [onProgress] recebe 0..100. Roda fora da thread principal.
     */
    suspend fun download(
        context: Context,
        url: String,
        onProgress: (Int) -> Unit
    ): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "update").apply { mkdirs() }
        val destino = File(dir, "GOTV.apk")
        val temp = File(dir, "GOTV.apk.part")

        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "GOTV-App/1.0")
            if (conn.responseCode != 200)
                throw IllegalStateException("O servidor respondeu com erro ${conn.responseCode}.")

            val total = conn.contentLengthLong
            conn.inputStream.use { entrada ->
                temp.outputStream().use { saida ->
                    val buffer = ByteArray(64 * 1024)
                    var lido = 0L
                    var ultimo = -1
                    while (true) {
                        val n = entrada.read(buffer)
                        if (n == -1) break
                        saida.write(buffer, 0, n)
                        lido += n
                        if (total > 0) {
                            val p = (lido * 100 / total).toInt()
                            if (p != ultimo) {
                                ultimo = p
                                onProgress(p)
                            }
                        }
                    }
                }
            }
            // Evita instalar um arquivo pela metade se a conexão cair no meio.
            if (temp.length() <= 100_000 || (total > 0 && temp.length() < total))
                throw IllegalStateException("O arquivo baixado está incompleto.")

            if (destino.exists()) destino.delete()
            if (!temp.renameTo(destino))
                throw IllegalStateException("Não consegui guardar o arquivo baixado.")
            destino
        } finally {
            conn.disconnect()
        }
    }

    /** Android 8+ exige permissão para este app instalar outro. */
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    /** Abre a tela do sistema onde se libera "instalar apps desta origem". */
    fun openInstallPermission(context: Context): Boolean = try {
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    } catch (e: Exception) {
        false
    }

    /** Abre o instalador do Android com o APK baixado. */
    fun install(context: Context, apk: File): Boolean = try {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apk
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        context.startActivity(intent)
        true
    } catch (e: Exception) {
        false
    }
}
