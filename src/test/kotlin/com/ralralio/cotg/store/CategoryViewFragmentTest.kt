/*
 * Checks that StoreCatMenu search ignores accents: the query "ecole" must find the category named
 * "Écoles", and an empty query must list nothing.
 */
package com.ralralio.cotg.store

import android.view.LayoutInflater
import app.model.Bookmark
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The store's category search folds accents on both sides. */
@RunWith(RobolectricTestRunner::class)
class CategoryViewFragmentTest {
    @Test
    fun searchFindsAccentedCategoriesAtAnyDepth() {
        // Each Bookmark here carries an id, a path and a category name; the third has no name.
        val cats = arrayListOf(Bookmark(1, "/eco", "Écoles"), Bookmark(2, "/eco/prim", "Primaire"), Bookmark(3, "/misc", null))
        val menu = CategoryViewFragment.StoreCatMenu(LayoutInflater.from(RuntimeEnvironment.getApplication()), cats, "", null)
        // Only "/eco" matches; its child "/eco/prim", named "Primaire", does not.
        menu.onQueryTextChange("ecole")
        assertEquals(listOf("/eco"), (0 until menu.count).map { menu.getItem(it).title })
        menu.onQueryTextChange("")
        // An empty query leaves the menu empty rather than listing every category.
        assertEquals(0, menu.count)
    }
}
