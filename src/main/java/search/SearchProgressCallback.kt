package search

/** Told by a search task how far it got and what it found. */
interface SearchProgressCallback {
  /** progress runs 0..1 over the book; partialResults are the hits found since the last call. */
  fun onPartialResults(progress: Float, partialResults: List<SearchResult>)

  fun showResults()

  fun reset()
}
