package com.ralralio.cotg

import android.app.Application
import android.content.Context

/**
 * The Application: holds the process-wide singleton that the app's parts reach through the companion.
 */
class Cotg : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: Cotg
        val app get() = instance
        val appContext: Context get() = instance
        @JvmName("instanceFn")
        fun getInstance() = instance
    }
}
