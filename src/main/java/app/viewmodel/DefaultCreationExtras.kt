/*
 * Creation extras that start with every entry of the given extras.
 */
package app.viewmodel

class DefaultCreationExtras (
    initialExtras: CreationExtras = CreationExtras.Empty
) : CreationExtras() {
    init {
        this.extras.putAll(initialExtras.extras)
    }
}
