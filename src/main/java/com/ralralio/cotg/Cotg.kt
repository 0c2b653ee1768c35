package com.ralralio.cotg

import android.app.Application
import android.content.Context

/** The Application (issue 14 writes it in full; here only the accessors the shared helpers call). */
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
