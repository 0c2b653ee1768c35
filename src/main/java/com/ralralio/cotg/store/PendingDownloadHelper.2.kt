package com.ralralio.cotg.store

import android.util.Log
import app.util.ConnectionConfig
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.library.LibraryService
import com.ralralio.cotg.logging.LogSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Logique de téléchargement/installation des téléchargements en attente. */
object PendingDownloadHelper {
  /**
   * Récupère la liste des téléchargements en attente pour la connexion donnée.
   * Si aucun : résultat vide. Si un seul : l'installe. Si plusieurs : les installe dans un coroutineScope.
   * Le `userInitiated` choisit la source de log (action utilisateur ou push serveur),
   * et sa négation est transmise à l'installation.
   * Les erreurs rencontrées sont renvoyées dans [CheckPendingResult.errors].
   */
  suspend fun checkAndInstallPendingDownloads(
    cotg: Cotg,
    connection: ConnectionConfig,
    userInitiated: Boolean
  ): CheckPendingResult {
    // Without a user nothing is fetched; the result reports zero pending with one error.
    if (connection.user == null) return CheckPendingResult(0, 0, listOf(IllegalArgumentException("User not connected")))

    val pending = try {
      // The fetch runs on the IO dispatcher; any failure there is returned as the only error, not
      // thrown.
      withContext(Dispatchers.IO) { getPendingDownloadList(connection) }
    } catch (e: Throwable) {
      return CheckPendingResult(0, 0, listOf(e))
    }

    if (pending.isEmpty()) {
      return CheckPendingResult(0, 0, emptyList())
    }

    // UNE SEULE → installe.
    if (pending.size == 1) {
      try {
        val book = pending[0]
        // The log source follows userInitiated, while the sixth argument gets its negation, so a
        // server push passes true.
        LibraryService.downloadAndInstallBook(
          cotg,
          if (userInitiated) LogSource.USER_ACTION else LogSource.SERVER_PUSH,
          book,
          connection,
          true,
          !userInitiated,
          true
        )
        return CheckPendingResult(1, 1, emptyList())
      } catch (e: Throwable) {
        Log.w("PendingDownload", e.message ?: e.javaClass.name)
        // A failed install still counts one pending and zero installed; the error is logged and
        // returned, not rethrown.
        return CheckPendingResult(1, 0, listOf(e))
      }
    }

    // PLUSIEURS → installe le lot dans un coroutineScope.
    return coroutineScope {
      installPendingBatch(pending, pending.size, cotg, userInitiated, connection)
    }
  }

  data class CheckPendingResult(
    val total: Int,           // Combien en attente
    val installedCount: Int,  // Combien installés avec succès
    val errors: List<Throwable>  // Erreurs rencontrées
  )
}
