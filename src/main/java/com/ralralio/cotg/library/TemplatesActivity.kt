/*
 * Library screen for templates: it builds its adapter with its own fixed settings and the
 * inherited profile. It sets its title and hides the filter menu entry.
 */
package com.ralralio.cotg.library

import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import com.objectiflune.captureonthego.R

class TemplatesActivity: LibraryBaseActivity() {
    override fun createAdapter(point: Point): LibraryAdapter {
        val settings = LibraryAdapter.Settings(
            1, false, point
        )
        return LibraryAdapter(
            LayoutInflater.from(this),
            this,
            settings,
            profile
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.nav_title_my_templates)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val item: MenuItem? = menu.findItem(R.id.mitem_filter)
        // findItem returns null when the menu lacks this entry, so the safe call just skips hiding
        // it.
        item?.isVisible = false
        // Returning true lets the menu be displayed.
        return true
    }

}
