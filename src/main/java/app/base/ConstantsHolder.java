/*
 * Declares an empty final class with no members or behavior.
 */
package app.base;

public final class ConstantsHolder
{
}
