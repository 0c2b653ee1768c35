package common

/** The extension after the last '.' of the path's last segment, "" when there is none. */
fun fileExtension(path: String): String {
  val name = path.substringAfterLast('/')
  return if (name.contains('.')) name.substringAfterLast('.') else ""
}
