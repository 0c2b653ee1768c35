package app.util

data class DisplayInsets(val width: Int, val height: Int) {
    val rightInset get() = width
    val bottomInset get() = height
}
