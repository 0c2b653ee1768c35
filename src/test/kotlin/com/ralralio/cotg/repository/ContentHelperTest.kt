package com.ralralio.cotg.repository

import com.ralralio.cotg.freshAppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The catalog's rules: search, status filter, sorts, status transitions. */
@RunWith(RobolectricTestRunner::class)
class ContentHelperTest {
    @Before
    fun start() = freshAppState()

    private fun install(user: String, id: String, title: String, author: String?, status: Int, installedSec: Long) =
        ContentHelper.saveItem(BookItemDetails(BookItemDetails.BookItemDetailsDraft().apply {
            bundleId = id; format = 3; this.title = title; this.author = author; this.user = user
            this.status = status; installed = Date(installedSec * 1000); synced = Date()
        }))!!

    private fun titles(items: List<BookItem>) = items.map { it.title }

    @Test
    fun searchFilterAndSortRules() {
        val u = "search-user"
        install(u, "s1", "Écolé report", "Zed", 0, 3000)
        install(u, "s2", "Budget #hot", "Amy", 3, 1000)
        install(u, "s3", "Annual ecole plan", null, 4, 2000)

        // Accents are folded on both sides; every further token must appear too.
        assertEquals(listOf("Écolé report", "Annual ecole plan"),
            titles(ContentHelper.getBookItemList(u, true, -1, "ecole", false, ContentHelper.allSearchColumns)))
        assertEquals(listOf("Annual ecole plan"),
            titles(ContentHelper.getBookItemList(u, true, -1, "ECOLE plan", false, ContentHelper.allSearchColumns)))
        // A title match ranks before an author match.
        install(u, "s4", "Notes", "Ecole team", 0, 500)
        assertEquals("Notes", ContentHelper.getBookItemList(u, true, -1, "ecole", false, ContentHelper.allSearchColumns).last().title)

        // Status filter: only the listed statuses; an empty filter matches nothing.
        assertEquals(listOf("Budget #hot"), titles(ContentHelper.queryBookItems(u, true, -1, intArrayOf(3), 0, false)))
        assertTrue(ContentHelper.queryBookItems(u, true, -1, intArrayOf(), 0, false).isEmpty())

        // Sorts: installed newest first, title folded, author descending with null last, hashtag first.
        assertEquals(listOf("Écolé report", "Annual ecole plan", "Budget #hot", "Notes"),
            titles(ContentHelper.queryBookItems(u, true, -1, null, 0, false)))
        assertEquals(listOf("Annual ecole plan", "Budget #hot", "Écolé report", "Notes"),
            titles(ContentHelper.queryBookItems(u, true, -1, null, 2, false)))
        assertEquals(listOf("Écolé report", "Notes", "Budget #hot", "Annual ecole plan"),
            titles(ContentHelper.queryBookItems(u, true, -1, null, 21, false)))
        assertEquals("Budget #hot", ContentHelper.queryBookItems(u, true, -1, null, 16, true).first().title)
    }

    @Test
    fun statusTransitions() {
        val u = "status-user"
        install(u, "t1", "Form", null, 0, 1000)
        fun status() = ContentHelper.findBookItemByBundle("t1", u)!!.status
        ContentHelper.markInstalled("t1", u)
        assertEquals(1, status())
        ContentHelper.setInstallState("t1", u, 4, false, "failed", false)
        assertEquals(4, status())
        // A failed form may only become submitted, not go back to opened.
        ContentHelper.setInstallState("t1", u, 1, false, null, false)
        assertEquals(4, status())
        ContentHelper.setInstallState("t1", u, 3, false, null, false)
        assertEquals(3, status())
        // An outdated document expires at once and drops out of the lookups.
        ContentHelper.setInstallState("t1", u, 3, true, null, false)
        assertEquals(false, ContentHelper.hasInstallState("t1", u))
    }
}
