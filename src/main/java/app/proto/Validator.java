/*
 * Single-method predicate on an int: isValid says whether the given value is accepted.
 */
package app.proto;

public interface Validator {
    boolean isValid(int i);
}
