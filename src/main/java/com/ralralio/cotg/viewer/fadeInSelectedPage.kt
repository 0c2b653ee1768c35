package com.ralralio.cotg.viewer

import android.widget.Gallery
import app.util.setAlphaAnimated
import kotlinx.coroutines.delay

internal suspend fun BookViewer.fadeInSelectedPage(gallery: Gallery, screenIndex: Int) {
    delay(500)
    // The listener is cleared around setSelection, so that call runs with no item-selected
    // listener attached.
    gallery.onItemSelectedListener = null
    gallery.setSelection(screenIndex, false)
    // On n'estompe la galerie que si le navigateur de vignettes n'est pas affiché.
    if (!thumbBrowserShown) {
        gallery.setAlphaAnimated(0.15f, 0)
    }
    // On réattache l'écouteur dans tous les cas
    gallery.onItemSelectedListener = thumbHelper
}
