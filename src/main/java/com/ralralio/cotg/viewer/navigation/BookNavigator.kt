/*
 * Declares what a book navigator exposes: the current bookmark source, viewer and document,
 * hyperlink navigation and opening, refresh and close, plus three viewer modes.
 */
package com.ralralio.cotg.viewer.navigation

import com.ralralio.cotg.viewer.BookViewer
import com.ralralio.media.Hyperlink
import com.ralralio.nbkdoc.IBKDocument
import toc.BookmarkSource

interface BookNavigator {

    enum class ViewerMode {
        NORMAL, SEARCH, GENERIC_TOOL
    }

    val currentState: BookmarkSource

    val viewer: BookViewer

    fun goToHyperlink(link: Hyperlink)

    fun openHyperlink(link: Hyperlink)

    val document: IBKDocument

    fun refresh()

    fun close()
}
