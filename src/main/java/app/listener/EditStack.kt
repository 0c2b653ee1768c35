package app.listener

/**
 * The undo history of one drawing: each entry is the whole graphics data after an edit, entry 0 the
 * data the editor started with; index is the entry shown.
 */
class EditStack(data: String?, var onChanged: (() -> Unit)?) {
  val history = arrayListOf<CharSequence>(data ?: "")
  val items get() = history
  var index = 0

  var changeListener
    get() = onChanged
    set(value) { onChanged = value }

  val data: CharSequence get() = history[index]

  fun load(): String = data.toString()

  fun hasItems() = data.isNotEmpty()

  fun canClear() = hasItems()

  /** Makes the given lines the current drawing; the entries above the current one are dropped. */
  fun push(lines: List<String>) {
    while (history.size > index + 1) history.removeAt(history.size - 1)
    history.add(lines.joinToString("\n"))
    index = history.size - 1
    onChanged?.invoke()
  }

  fun replaceAll(lines: List<String>) = push(lines)
}
