/*
 * Runs text search inside a WebView form by sending javascript: URLs that call functions on the
 * page's ralralio object. Query changes and submits from the SearchView arrive through the
 * listener methods and go to highlightText. Next and previous action items move currentIndex and
 * ask the page to flash that result. The action mode owns the SearchView: onCreateActionMode
 * builds it and stores it with the mode, and onDestroyActionMode saves its query into lastQuery,
 * clears highlights, drops both references and then calls onFinished.
 */
package com.ralralio.cotg.viewer

import android.content.Context
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView

import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView

import com.objectiflune.captureonthego.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drives text search inside a WebView form through script calls on the page's ralralio object.
 * onFinished runs when the action mode ends.
 */
class FormSearchCallback(
    internal val webView: WebView,
    private val onFinished: () -> Unit
) : ActionMode.Callback, SearchView.OnQueryTextListener
{

    // Set while the action mode is live so highlightText can refresh the menu; null after
    // onDestroyActionMode.
    internal var actionMode: ActionMode? = null
    // Query kept from the last session; a whitespace-only query is stored as "".
    internal var lastQuery: CharSequence = ""
    internal var searchView: SearchView? = null
    // Position in the page's results that next and previous move, between 0 and resultCount.
    internal var currentIndex = 0
    internal var resultCount = 0

    // Searches and highlights only from three characters on, unless force is set as on submit; a
    // shorter query removes all highlights instead.
    fun highlightText(query: String, force: Boolean) {
        if (force || query.length >= 3) {
            // Characters outside printable ASCII, and those special to
            // JavaScript strings, HTML or URLs, are written as \x or \u escapes.
            val special = "'\"<=>&\\%"
            val hexDigits = "0123456789abcdef"
            // Plain characters are printable ASCII from space to tilde that are not in special.
            fun isPlain(c: Char) = c in ' '..'~' && c !in special
            // Fast path: a query with only plain characters is passed on unchanged.
            val translated = if (query.all { isPlain(it) }) query else {
                val result = StringBuilder(query.length)
                for (c in query) {
                    if (isPlain(c))
                        result.append(c)
                    else if (c < '\u0100') {
                        // Latin-1 characters become two-digit escapes, e.g. '&' (code 0x26)
                        // becomes \x26 and 'é' (0xe9) becomes \xe9.
                        result.append('\\')
                        result.append('x')
                        result.append(hexDigits[c.code shr 4 and 0xf])
                        result.append(hexDigits[c.code and 0xf])
                    }
                    else {
                        result.append('\\')
                        result.append('u')
                        result.append(hexDigits[c.code shr 12 and 0xf])
                        result.append(hexDigits[c.code shr 8 and 0xf])
                        result.append(hexDigits[c.code shr 4 and 0xf])
                        result.append(hexDigits[c.code and 0xf])
                    }
                }
                result.toString()
            }
            // The escaping keeps a quote from ending the single-quoted script literal and keeps
            // '%' from being read as a URL escape.
            webView.loadUrl("javascript:ralralio.searchAndHilite('$translated'," +
                "false,false,'rgb(240, 255, 150)')")
        }
        else {
            webView.loadUrl("javascript:ralralio.removeHighlights()")
            // Invalidating re-runs onPrepareActionMode so the arrow items are enabled or disabled
            // again.
            actionMode?.invalidate()
        }
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem) =
            when (item.itemId) {
                R.id.mitem_next -> {
                    // Pressing next or previous at the boundary does nothing but still counts as
                    // handled.
                    if (currentIndex < resultCount) {
                        ++currentIndex
                        webView.loadUrl("javascript:ralralio.flashSearchResult($currentIndex)")
                        mode.invalidate()
                    }
                    true
                }
                R.id.mitem_previous -> {
                    if (currentIndex > 0) {
                        --currentIndex
                        webView.loadUrl("javascript:ralralio.flashSearchResult($currentIndex)")
                        mode.invalidate()
                    }
                    true
                }
                else -> false
            }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        actionMode = mode
        mode.menuInflater.inflate(R.menu.form_viewer_action_search, menu)
        val context = webView.context
        val searchView = SearchView(webView.context)
        searchView.inputType = InputType.TYPE_CLASS_TEXT
        // Not iconified, so the field is open for typing as soon as the mode appears.
        searchView.isIconified = false
        searchView.queryHint = context.getString(R.string.search_hint)
        searchView.setOnQueryTextListener(this)
        mode.customView = searchView
        // The query is restored only when the WebView's context is a CoroutineScope; otherwise
        // nothing is launched.
        this.searchView = searchView
        (context as? CoroutineScope)?.launch {
            restoreSearchQuery()
        }
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // With no SearchView, the cleanup was already done, so a second call changes nothing.
        val searchView = this.searchView ?: return
        lastQuery = searchView.query ?: ""
        if (lastQuery.trim().isEmpty())
            lastQuery = ""
        searchView.clearFocus()
        webView.loadUrl("javascript:ralralio.removeHighlights()")
        actionMode = null
        this.searchView = null
        // Called last, after every reference is dropped.
        onFinished()
    }

    // The arrows need at least two results; with resultCount 3, index 0 enables only next, index 2
    // only previous.
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.findItem(R.id.mitem_previous).isEnabled =
            resultCount > 1 && currentIndex > 0
        menu.findItem(R.id.mitem_next).isEnabled =
            resultCount > 1 && currentIndex < resultCount - 1
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        highlightText(newText, false)
        return true
    }

    // Returns false without a SearchView, so the submit is left to default handling.
    override fun onQueryTextSubmit(query: String): Boolean {
        val searchView = this.searchView ?: return false
        val context = searchView.context
        val imm = context.getSystemService(
            Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView.windowToken, 0)
        // Forced, so a one- or two-character query is still searched after an explicit submit.
        highlightText(query, true)
        return true
    }

}
