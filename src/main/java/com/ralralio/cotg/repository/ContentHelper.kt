/*
 * Stores a local book catalogue in SQLite and runs the reads and writes on it. Book metadata lives
 * in BookItemV6, per-user install and reading state lives in InstallState, and categories live in
 * Category. The nested DatabaseHelper creates the schema or migrates older ones. The query methods
 * build a join source with buildSourceQuery, then filter, sort and turn cursor rows into BookItem
 * or BookItemDetails objects. The methods that catch errors rethrow CancellationException, and
 * report and log anything else instead of throwing it, then return null, false or an empty or
 * partial result.
 */
package com.ralralio.cotg.repository

import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.util.Log
import android.util.SparseArray
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralralio.cotg.Cotg
import com.ralralio.utility.DateConverter
import app.common.exceptionReporter
import app.model.Bookmark
import app.model.HashtagParser
import app.util.MutableInt
import app.util.foldToAscii
import java.io.File
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CancellationException

object ContentHelper {

    /**
     * Default set of folded search columns. getBookItemList's in-memory keyword filter only
     * recognises these exact three names.
     */
    @JvmField
    val allSearchColumns = listOf("SearchTitle", "SearchAuthor", "SearchDesc")

    /**
     * Opens NbLibrary.db at schema version 6 against the application context. A fresh install gets
     * the version 6 tables from onCreate, while an older database is brought forward step by step
     * in onUpgrade.
     */
    object DatabaseHelper : SQLiteOpenHelper(Cotg.instance, "NbLibrary.db", null, 6) {

        // Builds the version 6 schema directly. It must match what onUpgrade produces, so a schema
        // change has to be made in both places.
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("""CREATE TABLE BookItemV6 (
                _id INTEGER PRIMARY KEY NOT NULL,
                BundleID TEXT NOT NULL,
                Format INTEGER,
                DocType INTEGER,
                Published INTEGER,
                Synced INTEGER,
                Title TEXT,
                Author TEXT,
                Description TEXT,
                CoverURL TEXT,
                Categories TEXT,
                PageCount INTEGER,
                RepoExpire INTEGER,
                Lifespan INTEGER,
                ChildLifespan INTEGER,
                SearchTitle TEXT,
                SearchAuthor TEXT,
                SearchDesc TEXT,
                UNIQUE(BundleID) ON CONFLICT REPLACE )""")

            db.execSQL("""CREATE TABLE InstallState (
                InstallStateID INTEGER PRIMARY KEY NOT NULL,
                BookItemRef INTEGER NOT NULL,
                User TEXT NOT NULL,
                Installed INTEGER NOT NULL,
                Expired INTEGER,
                LastViewed INTEGER,
                Status INTEGER,
                StatusTime INTEGER,
                StatusComment TEXT )""")
            // InstallState rows are looked up by BookItemRef and User in almost every query, hence
            // these two indexes.
            db.execSQL("CREATE INDEX idx_InstallState_BookItemRef ON InstallState(BookItemRef)")
            db.execSQL("CREATE INDEX idx_InstallState_User ON InstallState(User)")

            db.execSQL("""CREATE TABLE Category (
                _id INTEGER PRIMARY KEY NOT NULL,
                Path TEXT,
                Name TEXT )""")
        }

        // Each block runs when oldVersion is below its threshold, so a version 2 database passes
        // through the version 3, 4 and 6 steps in that order. The version 4 step must finish
        // before the version 6 step, because the version 6 step reads from the BookItem table that
        // the version 4 step creates.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Version 1 databases cannot be migrated; the exception aborts the upgrade.
            if (oldVersion == 1) {
                throw RuntimeException("Unsupported version")
            }
            // Adds the columns that the version 4 copy below selects from Book, so a version 2
            // database has them before it is copied.
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE Book ADD DocumentType INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE Book ADD ChildLifespan INTEGER")
            }

            // Databases older than version 4 get a new BookItem table filled from Book, with their
            // bundle folders moved. This table already includes RepoExpire and Lifespan, which is
            // why the version 5 step is an else branch.
            if (oldVersion < 4) {
                // Dropped in version 6
                db.execSQL("""CREATE TABLE BookItem(
                    _id INTEGER PRIMARY KEY, BundleID TEXT NOT NULL, Format INTEGER, DocType INTEGER, Installed INTEGER, Published INTEGER, Synced INTEGER, Expired INTEGER, Status INTEGER, StatusTime INTEGER, StatusComment TEXT,
                    Title TEXT, Author TEXT, Description TEXT, CoverURL TEXT, Categories TEXT, PageCount INTEGER, RepoExpire INTEGER, Lifespan INTEGER, ChildLifespan INTEGER, SearchTitle TEXT, SearchAuthor TEXT, SearchDesc TEXT,
                    UNIQUE(BundleID) ON CONFLICT REPLACE)""")

                // Old Book columns are renamed on copy, for example NbPages becomes PageCount,
                // PubDate becomes Published and Acquire becomes Installed. The 'dyn001' bundle is
                // left out here, and its folder is deleted further down.
                db.execSQL("""INSERT INTO BookItem
                          (BundleID, Format, DocType, Title, Author, Description, PageCount, Published, Installed, Expired, Status, StatusTime, StatusComment, ChildLifespan, SearchTitle, SearchAuthor, SearchDesc)
                    SELECT BundleID, Format, DocumentType, Title, Author, Description, NbPages, PubDate, Acquire, AutoClean, Status, StatusMTime, StatusComment, ChildLifespan, SearchTitle, SearchAuthor, SearchDesc
                    FROM Book
                    WHERE BundleID != 'dyn001'""")

                db.execSQL("CREATE TABLE Category(_id INTEGER PRIMARY KEY NOT NULL, Path TEXT, Name TEXT)")

                // Move/copy files in internal memory
                val bundlePaths = HashMap<String, String>()
                // Collects each bundle's old folder path before Book is dropped. If the read
                // fails, the error is reported and migration continues with whatever paths were
                // collected.
                try {
                    db.query("Book", arrayOf("BundleID", "Location"), null, null, null, null, null)?.use { cursor ->
                        val bundleIdCol = cursor.getColumnIndexOrThrow("BundleID")
                        val locationCol = cursor.getColumnIndexOrThrow("Location")
                        while (cursor.moveToNext()) {
                            val bundleId = cursor.getString(bundleIdCol)
                            val location = cursor.getString(locationCol)
                            bundlePaths[bundleId] = location
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    exceptionReporter?.invoke(t)
                    Log.w("ContentHelper", t.message ?: t.javaClass.name)
                }

                // Each bundle is moved in its own try block, so a failure in one bundle is
                // reported and the remaining bundles are still processed.
                for ((bundleId, oldLocation) in bundlePaths) {
                    try {
                        val bundleDir = File(oldLocation)
                        val newLocation = BookItem.BookItemUtils.bookDirectory(bundleId, "")
                        // renameTo returns false instead of throwing when it cannot move the
                        // folder, so the fallback copies with overwrite and then deletes the
                        // source.
                        if (!bundleDir.renameTo(newLocation)) {
                            // Rename failed, so copy and delete instead.
                            bundleDir.copyRecursively(newLocation, true)
                            bundleDir.deleteRecursively()
                        }

                        // Even if the dir has a different name, the internal files have not been moved
                        val bundleHtml = File(newLocation, "index.html")
                        // Only one content file is copied per bundle. If index.html exists, it is
                        // copied to the name that formatFileName gives for 3. Otherwise a PDF
                        // named after the old folder is copied to the name given for 1. copyTo
                        // without overwrite throws if the target already exists, and the catch
                        // below handles that.
                        if (bundleHtml.exists()) {
                            val newPath = BookItem.BookItemUtils.formatFileName(3)
                            bundleHtml.copyTo(File(newLocation, newPath))
                        } else {
                            val findPdf = File(newLocation, bundleDir.name + ".pdf")
                            if (findPdf.exists()) {
                                val newPath = BookItem.BookItemUtils.formatFileName(1)
                                findPdf.copyTo(File(newLocation, newPath))
                            }
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        exceptionReporter?.invoke(t)
                        Log.w("ContentHelper", t.message ?: t.javaClass.name)
                    }
                }

                // Delete the 'dyn001' directory if it exists
                val baseDir = File(Cotg.instance.filesDir, "_nb_doc")
                // deleteRecursively returns false rather than throwing if the folder does not
                // exist.
                File(baseDir, "dyn001").deleteRecursively()

                // Book and BookEx are dropped only after their rows and paths have been read
                // above.
                db.execSQL("DROP TABLE IF EXISTS BookEx")
                db.execSQL("DROP TABLE IF EXISTS Book")
            } else if (oldVersion < 5) {
                // Databases already at version 4 only need the two columns that the version 4
                // BookItem table declares.
                db.execSQL("ALTER TABLE BookItem ADD RepoExpire INTEGER")
                db.execSQL("ALTER TABLE BookItem ADD Lifespan INTEGER")
            }

            // Splits BookItem into catalogue data in BookItemV6 and install state in InstallState,
            // keeping _id, so each InstallState row's BookItemRef points at the same book as
            // before.
            if (oldVersion < 6) {
                db.execSQL("""CREATE TABLE BookItemV6(
                    _id INTEGER PRIMARY KEY NOT NULL, BundleID TEXT NOT NULL, Format INTEGER, DocType INTEGER, Published INTEGER, Synced INTEGER, Title TEXT, Author TEXT, Description TEXT, CoverURL TEXT,
                    Categories TEXT, PageCount INTEGER, RepoExpire INTEGER, Lifespan INTEGER, ChildLifespan INTEGER, SearchTitle TEXT, SearchAuthor TEXT, SearchDesc TEXT,
                    UNIQUE(BundleID) ON CONFLICT REPLACE)""")
                db.execSQL("""CREATE TABLE InstallState(InstallStateID INTEGER PRIMARY KEY NOT NULL, BookItemRef INTEGER NOT NULL, User TEXT NOT NULL, Installed INTEGER NOT NULL, Expired INTEGER, LastViewed INTEGER, Status INTEGER, StatusTime INTEGER, StatusComment TEXT)""")

                db.execSQL("""INSERT INTO BookItemV6
                          (_id, BundleID, Format, DocType, Published, Synced, Title, Author, Description, CoverURL, Categories, PageCount, RepoExpire, Lifespan, ChildLifespan, SearchTitle, SearchAuthor, SearchDesc)
                    SELECT _id, BundleID, Format, DocType, Published, Synced, Title, Author, Description, CoverURL, Categories, PageCount, RepoExpire, Lifespan, ChildLifespan, SearchTitle, SearchAuthor, SearchDesc
                    FROM BookItem""")
                // Only books with a non-null Installed value get an install row. The User is '' so
                // it matches any user in buildSourceQuery, and the old StatusTime seeds both
                // LastViewed and StatusTime.
                db.execSQL("""INSERT INTO InstallState
                          (BookItemRef, User, Installed, Expired, LastViewed, Status, StatusTime, StatusComment)
                    SELECT _id,         '',   Installed, Expired, StatusTime, Status, StatusTime, StatusComment
                    FROM BookItem
                    WHERE Installed IS NOT NULL""")
                db.execSQL("CREATE INDEX idx_InstallState_BookItemRef ON InstallState(BookItemRef)")
                db.execSQL("CREATE INDEX idx_InstallState_User ON InstallState(User)")
                db.execSQL("DROP TABLE IF EXISTS BookItem")
            }
        }
    }

    /**
     * Inserts when rowId is 0 and updates otherwise, writing the book row and the user's install
     * row. It returns the saved item, or null when the insert fails or an exception is caught.
     * Only the insert path returns a new object, because only there does the row id change.
     */
    @JvmStatic
    fun saveItem(item: BookItemDetails): BookItemDetails? {
        try {
            if(item.rowId == 0L) { //Create
                val cv = item.toContentValues()
                // BundleID is UNIQUE ON CONFLICT REPLACE, so inserting a bundle that already
                // exists deletes the old row and returns a new row id.
                val rowId = DatabaseHelper.writableDatabase.insert("BookItemV6", null, cv)
                // The new install state references the new book row id. The returned copy carries
                // that id. insert gives -1 on failure.
                if(rowId > 0L) {
                    // Also create corresponding InstallState
                    val cvInstallState = item.toUserContentValues()
                    // toUserContentValues may give null, and in that case no install row is
                    // written.
                    if (cvInstallState != null) {
                        cvInstallState.put("BookItemRef", rowId)
                        DatabaseHelper.writableDatabase.insert("InstallState", null, cvInstallState)
                    }

                    val draft = BookItemDetails.BookItemDetailsDraft(item)
                    draft.rowId = rowId
                    return BookItemDetails(draft)
                } else {
                    return null
                }
            } else { //Update
                // Update path: the book row is updated by _id, then the install row for this exact
                // book and user is updated if it exists and inserted if it does not.
                updateBookItemValues(item.rowId, item.toContentValues())

                val user = item.user
                val dbValues = item.toUserContentValues()
                if (dbValues != null) {
                    val args = arrayOf(item.rowId.toString(), user)
                    // Only the first matching InstallStateID is used. A cursor with no rows gives
                    // null, which leads to the insert below.
                    val rowId = DatabaseHelper.readableDatabase.query("InstallState", arrayOf("InstallStateID"), "BookItemRef = ? AND User = ?", args, null, null, null)?.use {
                        when {
                            it.moveToFirst() -> it.getLong(0)
                            else -> null
                        }
                    }

                    if (rowId != null) {
                        updateRows("InstallState", dbValues, "InstallStateID = ?", arrayOf(rowId.toString()))
                    } else {
                        // The inserted values come straight from toUserContentValues, with no
                        // BookItemRef added here, unlike the create path.
                        DatabaseHelper.writableDatabase.insert("InstallState", null, dbValues)
                    }
                }

                return item
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            exceptionReporter?.invoke(t)
            Log.w("ContentHelper", t.message ?: t.javaClass.name)
        }
        return null
    }

    /**
     * Returns a FROM expression, not a full query. inner=true keeps only books that have a
     * matching install row, while inner=false keeps every book with NULL install columns where
     * nothing matches. The user and expiry tests go into the ON clause. For a left join, they
     * therefore only decide which install row is attached and never remove the book itself.
     */
    @JvmStatic
    fun buildSourceQuery(user: String?, inner: Boolean, withExpire: Boolean): String {
        val fsb = StringBuilder()
        if (inner) {
            // The unqualified _id is unambiguous because only BookItemV6 has an _id column;
            // InstallState's key is InstallStateID.
            fsb.append("InstallState INNER JOIN BookItemV6 ON _id = BookItemRef")
        } else {
            fsb.append("BookItemV6 LEFT JOIN InstallState ON _id = BookItemRef")
        }

        // A null user adds no user test, so install rows of every user can join. Otherwise, rows
        // with User '' match any user. The name is embedded as a literal with single quotes
        // doubled, so o'b becomes 'o''b'.
        if (user != null) {
            fsb.append(" AND (")
                .append("User").append(" = '' OR ")
                .append("User").append(" = ")
                .append("'" + user.replace("'", "''") + "'")
                .append(")")
        }

        // Expired is compared in seconds. For example, a clock of 5,000,999 ms gives 5000, so a
        // row with Expired 5000 no longer matches, while a row with Expired 5001 or NULL still
        // matches.
        if (withExpire) {
            fsb.append(" AND (")
                .append("Expired").append(" IS NULL OR ")
                .append("Expired").append(" > ").append(System.currentTimeMillis() / 1000)
                .append(")")
        }

        return fsb.toString()
    }

    /**
     * Plain pass-through to SQLiteDatabase.update. Exceptions are not caught here, so they reach
     * the caller.
     */
    @JvmStatic
    fun updateRows(tableName: String, values: ContentValues, where: String?, selectionArgs: Array<String>?) {
        DatabaseHelper.writableDatabase.update(tableName, values, where, selectionArgs)
    }

    /**
     * Reads every Category row into a map keyed by each Bookmark's bookId, and a later row with
     * the same key replaces an earlier one. If reading fails, result stays null and an empty map
     * is returned.
     */
    @JvmStatic
    fun getCategories(): SparseArray<Bookmark> {
        var result: SparseArray<Bookmark>? = null
        try {
            DatabaseHelper.readableDatabase.query("Category", arrayOf("_id", "Path", "Name"), null, null, null, null, null)?.use {
                val categories = SparseArray<Bookmark>(it.count)
                while (it.moveToNext()) {
                    val category = Bookmark(it)
                    categories.put(category.bookId, category)
                }
                result = categories
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            exceptionReporter?.invoke(t)
            Log.w("ContentHelper", t.message ?: t.javaClass.name)
        }
        return result ?: SparseArray()
    }

    /**
     * Finds one book by BundleID with a non-expired install row for this user or '' attached.
     * Because the join is left, a book whose install row is missing or expired is still returned,
     * with NULL install columns.
     */
    @JvmStatic
    fun findBookItemByBundle(bundleId: String, user: String): BookItem? {
        var item: BookItem? = null
        try {
            val s = buildSourceQuery(user, inner = false, withExpire = true)
            val whereArgs = arrayOf(bundleId)
            DatabaseHelper.readableDatabase.query(s, BookItem.columnNames, "BundleID = ?", whereArgs, null, null, null, "1")?.use {
                if (it.moveToFirst()) {
                    item = BookItem(it, MutableInt())
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            exceptionReporter?.invoke(t)
            Log.w("ContentHelper", t.message ?: t.javaClass.name)
        }
        return item
    }

    /**
     * Unlike the bundle lookup, this one ignores expiry, so an expired install row still comes
     * attached to the book. It returns null when no row is found or when the query fails.
     */
    @JvmStatic
    fun findBookItemById(rowId: Long, user: String): BookItemDetails? {
        var item: BookItemDetails? = null
        try {
            val s = buildSourceQuery(user, inner = false, withExpire = false)
            val whereArgs = arrayOf(rowId.toString())
            DatabaseHelper.readableDatabase.query(s, BookItemDetails.extraColumns, "_id = ?", whereArgs, null, null, null, "1")?.use {
                if (it.moveToFirst()) {
                    item = BookItemDetails(it)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            exceptionReporter?.invoke(t)
            Log.w("ContentHelper", t.message ?: t.javaClass.name)
        }
        return item
    }

    /**
     * Exact match on the folded SearchTitle, restricted to DocType 0. An empty title returns
     * nothing without querying. Results are sorted newest installed first for acquired items and
     * newest published first otherwise.
     */
    @JvmStatic
    fun searchBookItemsByTitle(user: String, title: String, acquiredOnly: Boolean): List<BookItem> {
        if (title.isEmpty()) return emptyList()

        val s = buildSourceQuery(user, acquiredOnly, withExpire = true)
        val clause = ArrayList<String>()
        val args = ArrayList<String>()
        clause.add("DocType = ?")
        args.add(0.toString())
        clause.add("SearchTitle = ?")
        // The title is folded the same way as the stored Search* columns so that equality can
        // hold.
        args.add(title.foldToAscii())

        val sortOrder = if (acquiredOnly) "Installed DESC" else "Published DESC"
        val result = ArrayList<BookItem>()
        try {
            DatabaseHelper.readableDatabase.query(s, BookItem.columnNames, clause.joinToString(" AND "), args.toTypedArray(), null, null, sortOrder)?.use {
                result.ensureCapacity(it.count)
                while (it.moveToNext()) {
                    result.add(BookItem(it, MutableInt()))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            exceptionReporter?.invoke(t)
            Log.w("ContentHelper", t.message ?: t.javaClass.name)
        }
        return result
    }

    /**
     * A blank search falls back to queryBookItems. Otherwise, only the first whitespace-separated
     * token goes to SQL as a LIKE on each column in searchColumns. The other tokens are checked in
     * memory, and featured items can then be moved to the front.
     */
    @JvmStatic
    fun getBookItemList(user: String, acquiredOnly: Boolean, docType: Int, searchString: String?, sortFeatured: Boolean, searchColumns: List<String>): List<BookItem> {
        var result: List<BookItem> = emptyList()
        if (searchString.isNullOrBlank()) {
            // sortBy 0 sorts by Installed DESC and 1 by Published DESC in getItems. In this
            // branch, searchColumns has no effect, and skipOrphans is applied only when
            // acquiredOnly is false.
            result = queryBookItems(user, acquiredOnly, docType, null, if (acquiredOnly) 0 else 1, sortFeatured)
        } else {
            val items = ArrayList<BookItem>()
            val commonTokens = mutableListOf<String>()
            // Splitting only on space, tab and newline, and dropping empty pieces, turns "war
            // peace" into ["war", "peace"].
            for (s in searchString.split(' ', '\t', '\n')) {
                if (s.isNotEmpty()) {
                    commonTokens.add(s)
                }
            }
            val tokens = ArrayList<String>(commonTokens.size)
            for (token in commonTokens) {
                tokens.add(token.foldToAscii())
            }
            val s = buildSourceQuery(user, acquiredOnly, withExpire = true)

            val whereConditions = mutableListOf<String>()
            val whereArgs = mutableListOf<String>()
            if (docType >= 0) {
                whereConditions.add("DocType = ?")
                whereArgs.add(docType.toString())
            }
            val sortOrder = if (acquiredOnly) "Installed DESC" else "Published DESC"

            val builder = SQLiteQueryBuilder()
            builder.tables = s

            // One sub-query per search column, merged with UNION and ranked by column
            val select = arrayOfNulls<String>(searchColumns.size)
            // Arguments are collected in placeholder order across the union. With docType 0 and
            // three columns, the list is "0", "%war%" repeated three times, one pair for each
            // sub-query.
            val searchArgs = mutableListOf<String>()
            val wnd0 = "%" + tokens[0] + "%"

            for (i in searchColumns.indices) {
                val searchCond = searchColumns[i] + " COLLATE UNICODE LIKE ?"
                val allConds = whereConditions.plus(searchCond).joinToString(" AND ")
                // Each sub-query adds a constant search_rev equal to its column's position, so a
                // title match (0) ranks before an author match (1) and a description match (2)
                // when searchColumns follows that order.
                select[i] = builder.buildQuery(BookItem.columnNames.plus(arrayOf("$i as search_rev")), allConds, null, null, null, null)

                searchArgs.addAll(whereArgs)
                searchArgs.add(wnd0)
            }
            // The union is ordered by search_rev and then by date. A book that matches several
            // columns appears once for each column, with its best rank first.
            val query = builder.buildUnionQuery(select, "search_rev," + sortOrder, null)
            val resultIds = HashSet<Long>()
            try {
                DatabaseHelper.readableDatabase.rawQuery(query, searchArgs.toTypedArray())?.use {
                    items.ensureCapacity(it.count)
                    while (it.moveToNext()) {
                        // Column 0 is read as the row id. Because rows come in rank order, keeping
                        // only the first occurrence of each id keeps the book at its
                        // highest-ranked position.
                        val rowId = it.getLong(0)
                        if (!resultIds.contains(rowId)) {
                            items.add(BookItem(it, MutableInt()))
                            resultIds.add(rowId)
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                exceptionReporter?.invoke(t)
                Log.w("ContentHelper", t.message ?: t.javaClass.name)
            }
            result = items

            // Perform further filtering here if there are other tokens to process
            if (tokens.size > 1) {
                // Each later token must appear, case-insensitively, in at least one of the folded
                // title, author or description fields that searchColumns selects. For example, for
                // "war peace" a book only matched on "war" is kept if "peace" appears in any of
                // those fields.
                val keywords = tokens.slice(1 until tokens.size)
                result = result.filter {
                    val searchValues = arrayOfNulls<String>(3)
                    searchValues[0] = if (searchColumns.contains("SearchTitle")) it.title.foldToAscii() else null
                    searchValues[1] = if (searchColumns.contains("SearchAuthor")) it.author?.foldToAscii() else null
                    searchValues[2] = if (searchColumns.contains("SearchDesc")) it.description?.foldToAscii() else null
                    val corpus = searchValues.filterNotNull()
                    keywords.all { kw -> corpus.any { text -> text.contains(kw, true) } }
                }
            }

            // Items with a hashtag are moved to the front, keeping their order
            if (sortFeatured && result.size > 1) {
                // Walks the list backwards: hashtag items are inserted at 0 and counted, and other
                // items are inserted just after them. For example, [A, B#, C, D#] becomes [B#, D#,
                // A, C], with both groups keeping their original order.
                val keySelector = { item: BookItem -> !HashtagParser.hasHashtag(item.title) }
                val sorted = ArrayList<BookItem>(result.size)
                var count = 0
                for (item in result.asReversed()) {
                    if (keySelector(item)) {
                        sorted.add(count, item)
                    } else {
                        sorted.add(0, item)
                        count++
                    }
                }
                result = sorted
            }
        }
        return result
    }

    /**
     * Builds the source and filters, then leaves sorting, featuring and orphan skipping to
     * getItems. An empty statusFilter returns an empty list at once, while null means no status
     * filter.
     */
    @JvmStatic
    fun queryBookItems(user: String, acquiredOnly: Boolean, docType: Int, statusFilter: IntArray?, sortBy: Int, sortFeatured: Boolean): List<BookItem> {
        if (statusFilter != null && statusFilter.isEmpty()) {
            return emptyList()
        }
        val s = buildSourceQuery(user, acquiredOnly, withExpire = true)
        val whereConditions = mutableListOf<String>()
        val whereArgs = mutableListOf<String>()
        if (docType >= 0) {
            whereConditions.add("DocType = ?")
            whereArgs.add(docType.toString())
        }
        if (statusFilter != null) {
            // Builds one placeholder per status: three statuses give "?,?,?,", and dropLast trims
            // it to "?,?,?".
            val paramList = "?,".repeat(statusFilter.size).dropLast(1)
            whereConditions.add("Status IN ($paramList)")
            whereArgs.addAll(statusFilter.map { it.toString() })
        }
        // Orphans are only skipped when browsing all content, not when listing acquired items.
        return getItems(s, whereConditions.joinToString(" AND "), whereArgs.toTypedArray(), sortBy, sortFeatured, !acquiredOnly)
    }

    /**
     * sortBy codes 0 to 5 pick the sort column. Each code from 16 to 21 is the code 16 lower with
     * the direction reversed, and any other code falls back to Installed DESC. Codes 2, 5, 18 and
     * 21 get no SQL order and are sorted in memory instead. On query failure, the items read so
     * far are still sorted and returned.
     */
    @JvmStatic
    fun getItems(src: String, clause: String?, args: Array<String>?, sortBy: Int, sortFeatured: Boolean, skipOrphans: Boolean): ArrayList<BookItem> {
        // Title and author sorts are done in memory on folded text
        val sortOrder: String? = if (sortBy == 2 || sortBy == 18 || sortBy == 5 || sortBy == 21) null else when (sortBy) {
            1 -> "Published DESC"
            2 -> "Title COLLATE UNICODE"
            3 -> "Status"
            4 -> "StatusTime DESC"
            5 -> "Author COLLATE UNICODE"
            16 -> "Installed"
            17 -> "Published"
            18 -> "Title COLLATE UNICODE DESC"
            19 -> "Status DESC"
            20 -> "StatusTime"
            21 -> "Author COLLATE UNICODE DESC"
            else -> "Installed DESC"
        }

        val items = ArrayList<BookItem>()
        try {
            DatabaseHelper.readableDatabase.query(src, BookItem.columnNames, clause, args, null, null, sortOrder)?.use {
                items.ensureCapacity(it.count)
                while (it.moveToNext()) {
                    items.add(BookItem(it, MutableInt()))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            exceptionReporter?.invoke(t)
            Log.w("ContentHelper", t.message ?: t.javaClass.name)
        }

        when (sortBy) {
            2 ->
                items.sortBy { it.title.foldToAscii().lowercase(Locale.getDefault()) }
            5 ->
                items.sortBy { it.author?.foldToAscii()?.lowercase(Locale.getDefault()) ?: "" }
            18 ->
                items.sortByDescending { it.title.foldToAscii().lowercase(Locale.getDefault()) }
            21 ->
                items.sortByDescending { it.author?.foldToAscii()?.lowercase(Locale.getDefault()) ?: "" }
        }

        if (sortFeatured) {
            val predicate = { it : BookItem -> !HashtagParser.hasHashtag(it.title) }
            // Same reordering as in getBookItemList, done in place. Each pass removes the last
            // element, which is always still unprocessed, because every processed element is
            // reinserted at or before count plus the non-hashtag items already placed. [A, B#, C,
            // D#] becomes [B#, D#, A, C].
            if(items.size > 1) {
                var count = 0
                for (i in 0 until items.size) {
                    val item = items.removeAt(items.size - 1)
                    if (predicate(item)) {
                        items.add(count, item)
                    } else {
                        items.add(0, item)
                        count++
                    }
                }
            }
        }

        // If searching for new online content, skip partial/orphaned installations.
        return if (skipOrphans) {
            // Items whose synced value is null are dropped, and a new list is returned. Otherwise
            // the same list is returned.
            items.filterTo(ArrayList()) { it.synced != null }
        } else {
            items
        }
    }

    /**
     * Inner join with the expiry filter, so this returns true only when a non-expired install row
     * exists for this user or '' and the bundle. It returns false on error.
     */
    @JvmStatic
    fun hasInstallState(bundleId: String, user: String): Boolean {
        var result = false
        try {
            val s = buildSourceQuery(user, inner = true, withExpire = true)
            val whereArgs = arrayOf(bundleId)
            DatabaseHelper.readableDatabase.query(
                s, arrayOf("_id"), "BundleID = ?",
                whereArgs, null, null, null, "1"
            )?.use {
                result = it.count > 0
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            exceptionReporter?.invoke(t)
            Log.w("ContentHelper", t.message ?: t.javaClass.name)
        }
        return result
    }

    @JvmStatic
    fun deleteInstallState(item: BookItem) {
        try {
            // Matches the exact user only. Shared install rows with User '' are not deleted for a
            // named user.
            val whereArgs = arrayOf(item.rowId.toString(), item.user)
            DatabaseHelper.writableDatabase.delete("InstallState", "BookItemRef = ? AND User = ?", whereArgs)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            exceptionReporter?.invoke(t)
            Log.w("ContentHelper", t.message ?: t.javaClass.name)
        }
    }

    /**
     * No catch here, so a failure propagates to the caller.
     */
    @JvmStatic
    fun updateBookItemValues(rowId: Long, values: ContentValues) {
        updateRows("BookItemV6", values, "_id = ?", arrayOf(rowId.toString()))
    }

    /**
     * Takes name and value pairs. For example, ("Title", "X", "Author") puts only Title, since an
     * unpaired last argument is ignored. Values are stored as strings, and the first parameter is
     * used as the _id.
     */
    @JvmStatic
    fun updateBookItemFields(bundleId: Long, vararg args: String) {
        if(args.size >= 2) {
            val values = ContentValues()
            for (i in 0..args.size - 2 step 2) {
                values.put(args[i], args[i+1])
            }
            updateBookItemValues(bundleId, values)
        }
    }

    /**
     * Same pairing rule as updateBookItemFields, but it targets every row with this BundleID; the
     * unique constraint means at most one.
     */
    @JvmStatic
    fun updateBookItemsByBundle(bundleId: String, vararg args: String) {
        if(args.size >= 2) {
            val values = ContentValues()
            for (i in 0..args.size - 2 step 2) {
                values.put(args[i], args[i+1])
            }
            updateRows("BookItemV6", values, "BundleID = ?", arrayOf(bundleId))
        }
    }

    /**
     * Changes the user's install row only for a book whose lookup finds an installed value.
     * Because of the expiry filter in that lookup, an expired install row does not count. A
     * broadcast carrying the new status is sent only when the status actually changes.
     */
    @JvmStatic
    fun setInstallState(bundleId: String, owner: String, status: Int, outdated: Boolean, statusComment: String?, canDowngrade: Boolean) {
        try {
            val item = findBookItemByBundle(bundleId, owner)
            if (item?.installed != null) { // Can only set status of a Book that has been installed
                val values = ContentValues()
                var stateUpdated = false
                // canDowngrade or outdated accept any status. Otherwise, the current status
                // decides. From 0 anything is accepted. From 1 only values above 1 are accepted.
                // From 2 or 3 only the same or a higher value is accepted. From 4 only 3 or 4 is
                // accepted. Any other current value blocks the change. For example, current 2 with
                // new 1 is not accepted.
                if(canDowngrade || outdated) {
                    stateUpdated = true
                } else {
                    when(item.status) {
                        0 -> stateUpdated = true
                        1 -> if(status > 1) stateUpdated = true
                        2, 3 -> if(status >= item.status) stateUpdated = true
                        4 -> if(status == 4 || status == 3) stateUpdated = true
                    }
                }
                if (stateUpdated) {
                    values.put("Status", status)
                    values.put("StatusTime", System.currentTimeMillis() / 1000)
                    values.put("StatusComment", statusComment)
                    if(outdated) {
                        // Marks the row as expired from one second before now, in whatever form
                        // DateConverter.fromDate produces.
                        values.put("Expired", DateConverter.fromDate(Date(System.currentTimeMillis() - 1000)))
                    }
                }
                // Status 1 always refreshes LastViewed, even when the transition rules rejected
                // the status change, so values can hold only LastViewed.
                if(status == 1) {
                    values.put("LastViewed", System.currentTimeMillis() / 1000)
                }

                // The update targets this user's exact row, so a shared '' row seen through the
                // lookup is not updated under a named user.
                if (values.size() > 0) {
                    updateRows("InstallState", values, "BookItemRef = ? AND User = ?",
                        arrayOf(item.rowId.toString(), owner))
                    if (stateUpdated) {
                        // Local broadcast of the item as it was read, with only its status
                        // replaced.
                        val intent = Intent("StateChanged.Document")
                        val draft = BookItem.BookItemDraft(item)
                        draft.status = status
                        intent.putExtra("bookItem", BookItem(draft))
                        LocalBroadcastManager.getInstance(Cotg.instance).sendBroadcast(intent)
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            exceptionReporter?.invoke(t)
            Log.w("ContentHelper", t.message ?: t.javaClass.name)
        }
    }

    /**
     * Sets status 1 under the normal transition rules. It moves a book from status 0 to 1, and for
     * any installed book it updates LastViewed.
     */
    @JvmStatic
    fun markInstalled(bundleId: String, user: String) {
        setInstallState(bundleId, user, 1, false, null, false)
    }
}
