/* Stand-in for libpdfengine's PDFPage natives (Robolectric shadow, see PdfBoxEngine). */
package com.ralralio.pdfengine;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PDFPage.class)
public class ShadowPDFPage {
  @Implementation
  protected void drawPage(long handle, int pageNum, AssetManager assetManager, Bitmap bitmap, float[] matrix) {
    PdfBoxEngine.drawPage(handle, bitmap, matrix);
  }

  @Implementation
  protected void getPageCropBox(long handle, float[] box) {
    PdfBoxEngine.getPageCropBox(handle, box);
  }

  @Implementation
  protected Object getPageDict(long handle) {
    return PdfBoxEngine.getPageDict(handle);
  }

  @Implementation
  protected void releasePage(long handle) {
    PdfBoxEngine.releasePage(handle);
  }

  @Implementation
  protected int searchText(long handle, String text, int flags, Object[] output) throws IOException {
    return PdfBoxEngine.searchText(handle, text, flags, output);
  }
}
