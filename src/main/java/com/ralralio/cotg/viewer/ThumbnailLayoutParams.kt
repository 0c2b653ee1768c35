package com.ralralio.cotg.viewer

import android.widget.Gallery

/**
 * LayoutParams factory for thumbnail gallery items.
 */
internal val ThumbnailLayoutParams: (Int, Int) -> Gallery.LayoutParams = { w, h -> Gallery.LayoutParams(w, h) }
