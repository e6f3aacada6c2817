/*
 * Declares an empty public class with no fields or methods.
 */
package mlib;

public class MCLOB
{
}
