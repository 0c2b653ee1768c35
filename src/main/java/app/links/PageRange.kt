package app.links

/**
 * A run of pages numbered alike (a PDF page label range): count pages from index pageStart, the
 * first numbered startNumber in style D, R, r, A or a after prefix; pageIndex is its first PDF page.
 * Ranges order by pageStart.
 */
class PageRange(
  val pageStart: Int,
  val count: Int,
  val startNumber: Int,
  val prefix: String,
  val style: Char,
  val pageIndex: Int
) : Comparable<PageRange> {
  override fun compareTo(other: PageRange): Int = pageStart.compareTo(other.pageStart)

  companion object {
    private val ROMAN = listOf(1000 to "m", 900 to "cm", 500 to "d", 400 to "cd", 100 to "c", 90 to "xc",
      50 to "l", 40 to "xl", 10 to "x", 9 to "ix", 5 to "v", 4 to "iv", 1 to "i")

    fun toRoman(n: Int, lower: Boolean): String {
      var rest = n
      val text = StringBuilder()
      for ((value, digits) in ROMAN) {
        while (rest >= value) {
          text.append(digits)
          rest -= value
        }
      }
      return if (lower) text.toString() else text.toString().uppercase()
    }

    /** a..z, then aa..zz, and so on (the PDF letter style). */
    fun toAlpha(n: Int, lower: Boolean): String {
      if (n < 1) return ""
      val letter = ('a' + (n - 1) % 26).toString().repeat((n - 1) / 26 + 1)
      return if (lower) letter else letter.uppercase()
    }
  }
}
