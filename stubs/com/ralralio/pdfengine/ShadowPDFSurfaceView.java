/*
 * Stand-in for libpdfengine's PDFSurfaceView natives (Robolectric shadow): a view context that
 * keeps the page-to-view matrix (fit, pinch zoom, scroll, double tap, clamping) and draws the
 * page(s) PdfBoxEngine renders, the search highlights, hotspots and bookmark ribbons on the
 * SurfaceView's Surface.
 */
package com.ralralio.pdfengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Surface;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(PDFSurfaceView.class)
public class ShadowPDFSurfaceView extends ShadowSurfaceView {
  static final class Context {
    long[] pages;
    float maxZoom;
    Surface surface;
    int viewWidth;
    int viewHeight;
    float layoutWidth;
    float layoutHeight;
    float fitScale = 1f;
    float scale = 1f;
    float tx;
    float ty;
    int bgColor = Color.GRAY;
    Bitmap[] ribbons = new Bitmap[2];
    boolean[] bookmarked = new boolean[2];
    boolean showRight = true;
    float[] highlights = new float[0];
    int activeHighlight = -1;
    float[] hotspots = new float[0];
    int activeHotspot = -1;
    Bitmap[] rendered;
  }

  private static long nextContext = 1;
  private static final Map<Long, Context> contexts = new HashMap<>();

  private static synchronized Context get(long context) {
    return contexts.get(context);
  }

  @Implementation
  protected long createContext(long document, int viewMode, long leftPage, long rightPage, float zoom) {
    Context c = new Context();
    c.pages = viewMode == 1 ? new long[] {leftPage, rightPage} : new long[] {leftPage};
    c.maxZoom = Math.max(zoom, 1f);
    for (long page : c.pages) {
      float[] box = new float[4];
      if (page != 0) {
        PdfBoxEngine.getPageCropBox(page, box);
      }
      c.layoutWidth += box[2] - box[0];
      c.layoutHeight = Math.max(c.layoutHeight, box[3] - box[1]);
    }
    synchronized (ShadowPDFSurfaceView.class) {
      contexts.put(nextContext, c);
      return nextContext++;
    }
  }

  @Implementation
  protected void onSurfaceCreated(long context, Surface surface) {
    get(context).surface = surface;
  }

  @Implementation
  protected void onSurfaceChanged(long context, int width, int height, float[] matrixOut) {
    Context c = get(context);
    c.viewWidth = width;
    c.viewHeight = height;
    c.fitScale = c.layoutWidth > 0 && c.layoutHeight > 0
        ? Math.min(width / c.layoutWidth, height / c.layoutHeight) : 1f;
    c.scale = c.fitScale;
    clamp(c);
    c.rendered = null;
    draw(c, matrixOut);
  }

  @Implementation
  protected void onSurfaceDestroyed(long context) {
    get(context).surface = null;
  }

  @Implementation
  protected void refreshPageBitmaps(long context) {
    Context c = get(context);
    c.rendered = null;
    draw(c, null);
  }

  @Implementation
  protected void destroyContext(long context) {
    synchronized (ShadowPDFSurfaceView.class) {
      contexts.remove(context);
    }
  }

  @Implementation
  protected void setPreviewImagePaths(long context, String leftPath, String rightPath) {
    // Pages are rendered as soon as they are drawn here, so no low-res preview is needed.
  }

  @Implementation
  protected void setStyle(long context, int color, int style, int borderColor, int borderWidth) {
    get(context).bgColor = color;
  }

  @Implementation
  protected void setBookmarkBitmaps(long context, Bitmap leftBmp, Bitmap rightBmp) {
    // The caller recycles the bitmaps once handed over, so copies are kept.
    Context c = get(context);
    c.ribbons[0] = leftBmp == null ? null : leftBmp.copy(Bitmap.Config.ARGB_8888, false);
    c.ribbons[1] = rightBmp == null ? null : rightBmp.copy(Bitmap.Config.ARGB_8888, false);
  }

  @Implementation
  protected void setBookmarkState(long context, boolean leftBookmarked, boolean rightBookmarked) {
    Context c = get(context);
    c.bookmarked[0] = leftBookmarked;
    c.bookmarked[1] = rightBookmarked;
    draw(c, null);
  }

  @Implementation
  protected void setVisiblePage(long context, boolean showRight) {
    Context c = get(context);
    c.showRight = showRight;
    draw(c, null);
  }

  @Implementation
  protected void setHighlights(long context, float[] rects) {
    Context c = get(context);
    c.highlights = rects;
    draw(c, null);
  }

  @Implementation
  protected void setActiveHighlight(long context, int activeIndex) {
    Context c = get(context);
    c.activeHighlight = activeIndex;
    draw(c, null);
  }

  /** Rects come right page first, then left; the counts split them. */
  @Implementation
  protected void setHotspots(long context, int leftCount, int rightCount, float[] rects) {
    Context c = get(context);
    c.hotspots = rects;
    draw(c, null);
  }

  @Implementation
  protected void setActiveHotspot(long context, int activeIndex) {
    Context c = get(context);
    c.activeHotspot = activeIndex;
    draw(c, null);
  }

  @Implementation
  protected boolean setViewMatrix(long context, float[] values, float[] matrixOut) {
    Context c = get(context);
    c.scale = values[0];
    c.tx = values[2];
    c.ty = values[5];
    draw(c, matrixOut);
    return true;
  }

  /** From the current matrix to the fitted page when zoomed in, else to twice the zoom at x, y. */
  @Implementation
  protected void getDoubleTapMatrix(long context, float x, float y, float[] startOut, float[] endOut) {
    Context c = get(context);
    toMatrix(c, startOut);
    float scale = c.scale;
    float tx = c.tx;
    float ty = c.ty;
    if (c.scale > c.fitScale * 1.01f) {
      c.scale = c.fitScale;
    } else {
      float target = Math.min(c.fitScale * 2f, c.fitScale * c.maxZoom);
      c.tx = x - (x - c.tx) * target / c.scale;
      c.ty = y - (y - c.ty) * target / c.scale;
      c.scale = target;
    }
    clamp(c);
    toMatrix(c, endOut);
    c.scale = scale;
    c.tx = tx;
    c.ty = ty;
  }

  @Implementation
  protected float getZoomLevel(long context) {
    Context c = get(context);
    return c.scale / c.fitScale;
  }

  /** Scales by scale around the focus and pans by the focus' move; clamped when the pinch ends. */
  @Implementation
  protected boolean handleScale(long context, float focusX, float focusY, float moveX, float moveY,
      float scale, float[] matrixOut) {
    Context c = get(context);
    float target = Math.max(c.fitScale * 0.5f, Math.min(c.scale * scale, c.fitScale * c.maxZoom));
    if (target == c.scale && moveX == 0f && moveY == 0f) {
      return false;
    }
    c.tx = focusX - (focusX - c.tx) * target / c.scale + moveX;
    c.ty = focusY - (focusY - c.ty) * target / c.scale + moveY;
    c.scale = target;
    draw(c, matrixOut);
    return true;
  }

  /** Moves the page with the finger, as far as the page still covers the view. */
  @Implementation
  protected boolean handleScroll(long context, float distanceX, float distanceY, float[] matrixOut) {
    Context c = get(context);
    float tx = c.tx;
    float ty = c.ty;
    c.tx += distanceX;
    c.ty += distanceY;
    clamp(c);
    if (tx == c.tx && ty == c.ty) {
      return false;
    }
    draw(c, matrixOut);
    return true;
  }

  @Implementation
  protected boolean adjustViewMatrix(long context, float[] matrixOut) {
    Context c = get(context);
    float scale = c.scale;
    float tx = c.tx;
    float ty = c.ty;
    clamp(c);
    toRect(c, matrixOut);
    return scale != c.scale || tx != c.tx || ty != c.ty;
  }

  private static void clamp(Context c) {
    c.scale = Math.max(c.fitScale, Math.min(c.scale, c.fitScale * c.maxZoom));
    float width = c.layoutWidth * c.scale;
    float height = c.layoutHeight * c.scale;
    c.tx = width <= c.viewWidth ? (c.viewWidth - width) / 2f : Math.max(c.viewWidth - width, Math.min(c.tx, 0f));
    c.ty = height <= c.viewHeight ? (c.viewHeight - height) / 2f : Math.max(c.viewHeight - height, Math.min(c.ty, 0f));
  }

  private static void toMatrix(Context c, float[] out) {
    out[0] = c.scale;
    out[1] = 0f;
    out[2] = c.tx;
    out[3] = 0f;
    out[4] = c.scale;
    out[5] = c.ty;
    out[6] = 0f;
    out[7] = 0f;
    out[8] = 1f;
  }

  /** The first four values out: the page(s) left, top, right and bottom on the view. */
  private static void toRect(Context c, float[] out) {
    if (out != null) {
      out[0] = c.tx;
      out[1] = c.ty;
      out[2] = c.tx + c.layoutWidth * c.scale;
      out[3] = c.ty + c.layoutHeight * c.scale;
    }
  }

  private static void draw(Context c, float[] matrixOut) {
    toRect(c, matrixOut);
    if (c.surface == null || c.viewWidth <= 0 || c.viewHeight <= 0 || !c.surface.isValid()) {
      return;
    }
    float[] rect = new float[4];
    toRect(c, rect);
    int pageCount = c.pages.length;
    if (c.rendered == null) {
      c.rendered = new Bitmap[pageCount];
      for (int i = 0; i < pageCount; i++) {
        if (c.pages[i] != 0) {
          float[] box = new float[4];
          PdfBoxEngine.getPageCropBox(c.pages[i], box);
          int w = Math.max(1, Math.round((box[2] - box[0]) * c.scale));
          int h = Math.max(1, Math.round((box[3] - box[1]) * c.scale));
          Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
          bitmap.eraseColor(Color.WHITE);
          PdfBoxEngine.drawPage(c.pages[i], bitmap, null);
          c.rendered[i] = bitmap;
        }
      }
    }
    Canvas canvas = c.surface.lockCanvas(null);
    try {
      canvas.drawColor(c.bgColor);
      Paint paint = new Paint();
      float left = rect[0];
      float pageWidth = (rect[2] - rect[0]) / pageCount;
      for (int i = 0; i < pageCount; i++) {
        RectF page = new RectF(left + i * pageWidth, rect[1], left + (i + 1) * pageWidth, rect[3]);
        if (c.rendered[i] != null && (i == 0 || c.showRight)) {
          canvas.drawBitmap(c.rendered[i], null, page, paint);
        }
        if (c.bookmarked[i] && c.ribbons[i] != null) {
          canvas.drawBitmap(c.ribbons[i], page.right - c.ribbons[i].getWidth(), page.top, paint);
        }
      }
      RectF whole = new RectF(rect[0], rect[1], rect[2], rect[3]);
      drawRects(canvas, whole, c.highlights, c.activeHighlight, Color.argb(128, 229, 229, 25));
      drawRects(canvas, whole, c.hotspots, c.activeHotspot, Color.argb(26, 255, 0, 0));
    } finally {
      c.surface.unlockCanvasAndPost(canvas);
    }
  }

  /** Rects in page units (0..1) on the page rect; the active one drawn twice as strong. */
  private static void drawRects(Canvas canvas, RectF page, float[] rects, int active, int color) {
    Paint paint = new Paint();
    for (int i = 0; i + 3 < rects.length; i += 4) {
      paint.setColor(i / 4 == active ? (color | 0xFF000000) & 0x80FFFFFF : color);
      canvas.drawRect(page.left + rects[i] * page.width(), page.top + rects[i + 1] * page.height(),
          page.left + rects[i + 2] * page.width(), page.top + rects[i + 3] * page.height(), paint);
    }
  }
}
