/* Stand-in for libpdfengine's PDFObject natives (Robolectric shadow, see PdfBoxEngine). */
package com.ralralio.pdfengine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PDFObject.class)
public class ShadowPDFObject {
  @Implementation
  protected static void staticInit() {}

  @Implementation
  protected int getArrayCount(long handle) {
    return PdfBoxEngine.getArrayCount(handle);
  }

  @Implementation
  protected Object getArrayItem(long handle, int index) {
    return PdfBoxEngine.getArrayItem(handle, index);
  }

  @Implementation
  protected Object getDictItem(long handle, String key) {
    return PdfBoxEngine.getDictItem(handle, key);
  }

  @Implementation
  protected void releaseObject(long handle) {
    PdfBoxEngine.releaseObject(handle);
  }
}
