/*
 * Declares a single copy operation that returns another Chainable.
 */
package reflection

interface Chainable {
    fun copy(): Chainable
}
