package com.ralralio.cotg.repository

// Sums the sizes of the book's files; entries named with "_nb_" are skipped, deeper directories are measured whole
private class SizeOnDiskFunction(private val bookItem: BookItem) : () -> Long {
    override fun invoke(): Long {
        var total = 0L
        // listFiles returns null when the book file is not a readable directory, leaving the total
        // at 0.
        bookItem.file.listFiles()?.forEach { child ->
            total += if (child.isDirectory) {
                // A subdirectory that cannot be listed counts as 0 instead of failing.
                child.listFiles()?.sumOf { sub ->
                    if (sub.isDirectory) BookItem.BookItemUtils.directorySize(sub)
                    else if (sub.name.contains("_nb_")) 0L
                    else sub.length()
                } ?: 0L
            } else {
                if (child.name.contains("_nb_")) 0L else child.length()
            }
        }
        return total
    }
}
