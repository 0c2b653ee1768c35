/*
 * Wraps a native PDF engine handle for one loaded document. Opener loads the file through the
 * native library, using the app's AssetManager. It rejects a zero handle and tries to unlock the
 * result before returning it. Callers then read the page count, catalog and outline titles, and
 * fill reusable PDFPage objects through openPage. Every native call takes the Long handle as its
 * shared state; close frees and zeroes it, and finalize calls close as a fallback.
 */
package com.ralralio.pdfengine

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.Closeable
import java.io.File

class PDFDocument(var handle: Long, val file: File) : Closeable {
  companion object {
    const val FLAGS_NONE: Int = 0

    /**
     * Both libraries load the first time the companion is touched, so the native methods resolve
     * before any call; the shared C++ runtime is loaded ahead of the engine.
     */
    init {
      System.loadLibrary("c++_shared")
      System.loadLibrary("pdfengine")
    }

    @JvmStatic external fun loadPDF(path: String, assetManager: AssetManager): Long
  }

  object Opener {
    fun open(context: Context, file: File): PDFDocument {
      val handle = loadPDF(file.absolutePath, context.assets)
      // A zero handle means the native load failed; throwing here means Opener never returns a
      // document with a zero handle.
      if (handle == 0L) {
        throw RuntimeException("Could not load $file")
      }

      return PDFDocument(handle, file).also { document ->
        document.ensureUnlocked()
      }
    }
  }

  private external fun getCatalog(handle: Long): Any?

  private external fun getPDFPage(handle: Long, pageIndex: Int): Long

  private external fun getPageIndex(handle: Long, pageRef: Long): Int

  private external fun getPageOutline(handle: Long, index: Int): String?

  private external fun buildOutlineMap(handle: Long)

  private external fun pageCount(handle: Long): Int

  private external fun unloadPDF(handle: Long)

  private external fun isLocked(handle: Long): Boolean

  private external fun unlock(handle: Long, password: String): Boolean

  fun buildOutline() {
    buildOutlineMap(handle)
  }

  val catalog: PDFObject
    get() = PDFObject(getCatalog(handle))

  override fun close() {
    // Zeroing the handle makes later close calls, including the one from finalize, skip the native
    // unload.
    if (handle != 0L) {
      unloadPDF(handle)
      handle = 0
    }
  }

  fun openPage(pageIndex: Int, out: PDFPage): Boolean {
    val pageHandle = getPDFPage(handle, pageIndex)
    // On failure out is left untouched; on success out takes over the page handle and releases any
    // page it held before.
    return if (pageHandle == 0L) {
      false
    } else {
      out.open(this, pageHandle)
      true
    }
  }

  fun getPageOutlineTitle(pageIndex: Int): String {
    return getPageOutline(handle, pageIndex) ?: ""
  }

  protected fun finalize() {
    close()
  }

  fun ensureUnlocked() {
    // Only a blank password is tried; if that fails the error is just logged, and the document is
    // returned still locked.
    if (isLocked(handle)) {
      if (!unlock(handle, "")) {
        Log.e("PDFDocument", "Unable to unlock PDF, incorrect password")
      }
    }
  }

  val pageCount: Int
    get() = pageCount(handle)

  fun findPageIndex(pageRef: PDFObject): Int {
    var pageIndex = -1
    // Only dictionary references are looked up; any other type returns -1.
    if (pageRef.type == PDFObject.TYPE_DICT) {
      val obj = if (pageRef.type == PDFObject.TYPE_ARRAY || pageRef.type == PDFObject.TYPE_DICT) {
        pageRef.value as Long
      } else {
        0L
      }
      pageIndex = getPageIndex(handle, obj)
    }
    return pageIndex
  }
}
