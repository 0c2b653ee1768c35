/*
 * Drives DepotActivity against the server that StoreFixture starts, with cat's saved login. Each
 * test builds its own activity and closes it through use. titles forces a layout so that the
 * grid's view holders exist and can be read. The tests cover a manual refresh followed by a search
 * and a category filter, the sort dialog, the timed resync, and refused syncs that show a toast or
 * log the user out.
 */
package com.ralralio.cotg.store

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.cache.SortOptions
import app.util.ConnectionConfig
import app.util.SortFragment
import com.objectiflune.captureonthego.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The store browser syncs the catalog and shows it, narrowed by a search or a category, in the order chosen. */
@RunWith(RobolectricTestRunner::class)
class DepotActivityTest : StoreFixture() {
    /**
     * Both catalog titles in alphabetical order, which is also the title sort order.
     */
    private val both = listOf("Delivery guide", "Delivery report")

    /** The grid's titles, in its order. */
    private fun titles(grid: RecyclerView): List<String> {
        // Robolectric lays nothing out by itself; without this, findViewHolderForAdapterPosition
        // returns null, mapNotNull drops those rows and the list comes back short.
        grid.measure(0, 0); grid.layout(0, 0, 1000, 2000)
        return (0 until grid.adapter!!.itemCount).mapNotNull { grid.findViewHolderForAdapterPosition(it)?.itemView }
            .map { it.findViewById<TextView>(R.id.store_title).text.toString() }
    }

    /**
     * setup() takes the activity through create, start and resume, so the grid and toolbar exist.
     */
    private fun depot() = Robolectric.buildActivity(DepotActivity::class.java).setup()

    @Test
    fun syncsCatalogThenSearchAndCategoryNarrowIt() {
        depot().use { controller ->
            val screen = controller.get()
            val grid = screen.findViewById<RecyclerView>(R.id.depot_grid)
            // Starts a catalog sync, whose results the grid shows once the main looper has run.
            screen.onRefresh()
            waitFor(both) { titles(grid).sorted() }

            val search = screen.toolbar!!.menu.findItem(R.id.mitem_search).actionView as SearchView
            // Submits the query, which narrows the grid to the matching title.
            search.setQuery("report", true)
            waitFor(listOf("Delivery report")) { titles(grid) }
            // closing the search clears it, and it stays closed
            search.findViewById<View>(R.id.search_close_btn).performClick()
            looper.idle()
            assertTrue((screen.toolbar!!.menu.findItem(R.id.mitem_search).actionView as SearchView).isIconified)
            waitFor(both) { titles(grid).sorted() }

            // "/3" is the Guides category, which only doc-1 is in; the subtitle shows the category
            // name and the number of items.
            screen.onCategorySelected("/3")
            waitFor(listOf("Delivery guide")) { titles(grid) }
            assertEquals("Guides (1)", screen.toolbar!!.subtitle.toString())
        }
    }

    @Test
    fun sortChoiceOrdersTheGrid() {
        depot().use { controller ->
            val screen = controller.get()
            val grid = screen.findViewById<RecyclerView>(R.id.depot_grid)
            screen.onRefresh()
            waitFor(2) { titles(grid).size }
            shadowOf(screen).clickMenuItem(R.id.mitem_sort)
            looper.idle()
            // The sort options show as a fragment tagged "order"; their view holds the option rows
            // and the reverse checkbox.
            val options = (screen.supportFragmentManager.findFragmentByTag("order") as SortOptions).requireView()
            /** Clicks the option, then waits for the grid to load again. */
            fun choose(option: View): List<String> {
                // Compares list identity: a new items list means the grid reloaded in the new
                // order.
                val shown = (grid.adapter as DepotAdapter).items
                option.performClick()
                waitFor(true) { (grid.adapter as DepotAdapter).items !== shown }
                return titles(grid)
            }
            // the options are date, title, author, then "reverse order"
            assertEquals(both, choose(options.findViewById(SortFragment.ITEM_IDS[1])))
            // Ticking reverse flips the same order.
            assertEquals(both.reversed(), choose(options.findViewById(R.id.checkbox)))
        }
    }

    @Test
    fun catalogResyncsEveryFiveMinutes() {
        depot().use { controller ->
            val grid = controller.get().findViewById<RecyclerView>(R.id.depot_grid)
            // Opening the screen syncs on its own, with no onRefresh call.
            waitFor(both) { titles(grid).sorted() }
            server.withdraw("form-1")
            // Four minutes after the withdrawal no resync has happened yet; the sleep and the idle
            // let any background work finish before the check.
            looper.idleFor(Duration.ofMinutes(4))
            Thread.sleep(500)
            looper.idle()
            assertEquals(both, titles(grid).sorted())
            // The fifth minute triggers the resync, which drops the withdrawn form.
            looper.idleFor(Duration.ofMinutes(1))
            waitFor(listOf("Delivery guide")) { titles(grid) }
        }
    }

    /** A sync the server refuses for the account (105) checks the account's status; a refused licence (498) logs out. */
    @Test
    fun refusedSyncChecksTheAccountOrLogsOut() {
        // an account disabled since its login
        ConnectionConfig.save(ConnectionConfig("bob@example.com", "secret2", "StoreA", server.url, false, null, 0))
        depot().use { controller ->
            controller.get().onRefresh()
            // For the disabled account, the refused sync ends in the disabled account toast.
            waitFor(app.getString(R.string.login_account_disabled)) { ShadowToast.getTextOfLatestToast() }
        }
        // an on-premise server: the stand-in grants no licence
        ConnectionConfig.save(ConnectionConfig(user, "secret3", "StoreA", server.url, true, null, 0))
        depot().use { controller ->
            controller.get().onRefresh()
            waitFor(app.getString(R.string.error_server_licence_error)) { ShadowToast.getTextOfLatestToast() }
            // The refused licence clears the saved login.
            assertNull(ConnectionConfig.load().user)
            // Drains every activity started from the application; the sequence ends when
            // nextStartedActivity returns null.
            val started = generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.component?.className }.toList()
            assertTrue(started.toString(), "com.ralralio.cotg.LoginScreen" in started)
        }
    }
}
