/*
 * Immutable value that holds an id, a record type and a media type, compared field by field.
 */
package scanfilter

data class ScanFilter(
    val id: String,
    val recordType: String,
    val mediaType: String
)
