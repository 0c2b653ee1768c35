package app.cache

import com.ralralio.cotg.repository.BookItemDetails
import java.io.File

/** A downloaded book */
data class DownloadResult(val bookItem: BookItemDetails, val outputFile: File, val resources: Map<String, File>)
