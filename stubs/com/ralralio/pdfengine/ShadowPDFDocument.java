/* Stand-in for libpdfengine's PDFDocument natives (Robolectric shadow, see PdfBoxEngine). */
package com.ralralio.pdfengine;

import android.content.res.AssetManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PDFDocument.class)
public class ShadowPDFDocument {
  @Implementation
  protected static long loadPDF(String path, AssetManager assetManager) {
    return PdfBoxEngine.loadPDF(path);
  }

  @Implementation
  protected Object getCatalog(long handle) {
    return PdfBoxEngine.getCatalog(handle);
  }

  @Implementation
  protected long getPDFPage(long handle, int pageIndex) {
    return PdfBoxEngine.getPDFPage(handle, pageIndex);
  }

  @Implementation
  protected int getPageIndex(long handle, long pageRef) {
    return PdfBoxEngine.getPageIndex(handle, pageRef);
  }

  @Implementation
  protected String getPageOutline(long handle, int index) {
    return PdfBoxEngine.getPageOutline(handle, index);
  }

  @Implementation
  protected void buildOutlineMap(long handle) {
    PdfBoxEngine.buildOutlineMap(handle);
  }

  @Implementation
  protected int pageCount(long handle) {
    return PdfBoxEngine.pageCount(handle);
  }

  @Implementation
  protected void unloadPDF(long handle) {
    PdfBoxEngine.unloadPDF(handle);
  }

  /** PDFBox opens an encrypted file with the empty password already, or fails to load it. */
  @Implementation
  protected boolean isLocked(long handle) {
    return false;
  }

  @Implementation
  protected boolean unlock(long handle, String password) {
    return true;
  }
}
