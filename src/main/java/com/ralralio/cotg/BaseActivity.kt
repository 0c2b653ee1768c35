package com.ralralio.cotg

import android.view.View
import com.ralralio.cotg.repository.BookItem
import app.util.ConnectionConfig
import kotlinx.coroutines.launch

open class BaseActivity : app.util.BaseActivity() {

    companion object {
        /**
         * Shared by all activities; each open request compares its time with this value.
         */
        var lastAutoOpenTime : Long= 0
    }

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var settings: ConnectionConfig

    private suspend fun openMessageBookIfLatest(
        openTime: Long,
        messageBook: BookItem,
        context: BaseActivity
    ) {
        // Only open when no newer automatic open has happened since
        if (openTime == lastAutoOpenTime) {
            // A null user is passed as an empty string.
            Cotg.app.openBook(
                messageBook,
                context,
                context.settings.user ?: ""
            )
        }
    }

    private fun messageClickListener(
        item: BookItem,
        context: BaseActivity
    ): (View) -> Unit = {
        launch {
            Cotg.app.openBook(
                item,
                context,
                context.settings.user ?: ""
            )
        }
    }
}
