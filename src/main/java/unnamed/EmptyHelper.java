/*
 * Final class with no members, fields or methods declared.
 */
package unnamed;

public final class EmptyHelper {
}
