package com.ralralio.cotg

import android.app.Application

class Cotg : Application() {
  companion object {
    lateinit var instance: Cotg
  }

  override fun onCreate() {
    super.onCreate()
    instance = this
  }
}
