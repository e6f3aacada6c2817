/*
 * Contract for loading a named resource from a parameter line.
 */
package mlib;

public interface MResourceLoader
{ public Object load(MO mo, String resourceName, String resourceParmLine);
}
