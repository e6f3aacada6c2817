package mlib;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Node lookup utilities.
 */
public class XOLookup
{
  

  /**
   * Finds first matching XO that contains given key/value
   * argument.
   * Notice: this method does not use XOLookup functionality.
   * It is here for convenience.
   *
   * @param p absolute parent (root)
   * @param arg argument key
   * @param v argument value to get
   * @return first found XO contaning key/value
   */
  public static XO lookup(XO p, String arg, String v)
  {
    // Nodes are tested in pre-order, the node itself before its children, and values are compared
    // ignoring case.
    if (p.getArg(arg, "").equalsIgnoreCase(v))
      return p;

    if (p.isEmpty())
      return null;

    XO r = null;

    for (XO c : p)
    {
      r = lookup(c, arg, v);
      if (r != null)
        break;
    }

    return r;
  }


  /**
   * Finds first matching XO by name starting at the given XO
   * and then drilling down into all levels of children.
   *
   * @param xo top XO at which to start search
   * @param name name to search for
   * @return first found XO or null
   */
  public static XO lookup(XO xo, String name)
  {
    // Stops at the first match. The start node itself may be that match.
    ArrayList<XO> results = lookupDir(xo, 
        new String[]{name}, null, false, true, true, false);

    return (results.isEmpty()) ? null : results.get(0);
  }


  /**
   * Finds first matching XO by name starting at the given XO.
   *
   * @param xo top XO at which to start search
   * @param name name to search for
   * @param drill if set then drill all levels, else just first level
   * @return first found XO or null
   */
  public static XO lookup(XO xo, String name, boolean drill)
  {
    ArrayList<XO> results = lookupDir(xo, 
        new String[]{name}, null, false, true, drill, false);

    return (results.isEmpty()) ? null : results.get(0);
  }


  /**
   * Finds first matching XO starting at the given XO and then 
   * drilling down into all levels of children.
   * Searches for each name in given names list.
   * Avoids searching into children of any XO of the given avoid list.  
   *
   * @param xo top XO at which to start search
   * @param names names to search for
   * @param avoid names to avoid searching into
   * @return first found XO or null
   */
  public static XO lookup(XO xo, String[] names, String[] avoid)
  {
    ArrayList<XO> results = lookupDir(xo, 
      names, avoid, false, true, true, false);

    return (results.isEmpty()) ? null : results.get(0);
  }


  /**
   * Finds all like-named children of the given XO.
   * The given XO itself is not compared and only one level is searched.
   *
   * @param xo top XO at which to start search
   * @param name name to search for
   * @return list of found XOs or empty list
   */
  public static ArrayList<XO> lookupList(XO xo, String name)
  {
    // skipTop leaves out the start node and drill off limits the search to its direct children.
    return lookupDir(xo, 
        new String[]{name}, null, true, false, false, false);
  }


  /**
   * Finds all children of the given XO matching any of the given names.
   * The given XO itself is not compared and only one level is searched.
   * Skips any child of the given avoid list.  
   *
   * @param xo top XO at which to start search
   * @param names names to search for
   * @param avoid names to avoid
   * @return list of found XOs or empty list
   */
  public static ArrayList<XO> lookupList(XO xo, String[] names, String[] avoid)
  {
    return lookupDir(xo, 
      names, avoid, true, false, false, false);
  }


  /**
   * Finds all matching XO by name starting at the given XO
   * and then drilling down into all levels of children.
   *
   * @param xo top XO at which to start search
   * @param name name to search for
   * @return list of all found XOs or empty list
   */
  public static ArrayList<XO> lookupAll(XO xo, String name)
  {
    return lookupDir(xo, 
        new String[]{name}, null, false, false, true, false);
  }


  /**
   * Finds all matching XO by name starting at the given XO
   * and then drilling down into all levels of children.
   *
   * @param xo top XO at which to start search
   * @param names names to search for
   * @param avoid names to avoid searching into
   * @return list of all found XOs or empty list
   */
  public static ArrayList<XO> lookupAll(XO xo, String[] names, String[] avoid)
  {
    return lookupDir(xo, 
      names, avoid, false, false, true, false);
  }


  /**
   * Finds all matching XO by name starting at the given XO.
   * Moves one level away at a time.
   *
   * @param xo top XO at which to start search
   * @param names names to search for
   * @param avoid names to avoid searching into
   * @param skipTop if set then we do not compare names if at very top level
   * @param firstOnly if set then returns when first found XO  
   *    by the siblings and ignores children.
   * @param drill if set then drill all levels, else just first level
   * @param brk if set then do not search into children of a found XO
   * @return list of all found XOs or empty list
   */
  public static ArrayList<XO> lookupDir(XO xo, String[] names, String[] avoid,
      boolean skipTop, boolean firstOnly, boolean drill, boolean brk)
  {
    ArrayList<XO> results = new ArrayList<>();

    lookupDir(xo, names, avoid, skipTop, firstOnly, drill, brk, 0, results);
    return results;
  }


  /**
   * Finds all matching XO by name starting at the given XO.
   * Moves one level away at a time.
   *
   * @param xo top XO at which to start search
   * @param names names to search for
   * @param avoid names to avoid searching into
   * @param skipTop if set then we do not compare names if at very top level
   * @param firstOnly if set then returns when first found XO  
   *    by the siblings and ignores children.
   * @param drill if set then drill all levels, else just first level
   * @param brk if set then do not search into children of a found XO
   * @param lvl count of levels we are away from top
   * @param results list of all found XOs
   */
  private static void lookupDir(XO xo, String[] names, String[] avoid,
      boolean skipTop, boolean firstOnly, boolean drill, boolean brk, 
        int lvl, ArrayList<XO> results)
  {
    // give up on this thread if an avoid name is found
    if (lvl > 0 && avoid != null && contains(avoid, xo.getName()))
      return;

    // found a name to add
    if ((lvl == 0 && !skipTop || lvl > 0) && contains(names, xo.getName()))
    {
      results.add(xo);
      // brk skips only the matched node's children; its siblings are still searched.
      if (firstOnly || brk)
        return;
    }

    // no point in continuing at this level if not drilling
    if (!drill && lvl > 0)
      return;

    if (xo.isEmpty())
      return;

    for (Iterator itr = xo.iterator(); itr.hasNext();)
    {
      XO c = (XO) itr.next();
      lookupDir(c, names, avoid, skipTop, firstOnly, drill, brk, lvl+1, results);

      // The search is depth-first. With firstOnly, a deep match under an earlier child is returned
      // before a shallower match under a later child.
      if (firstOnly && !results.isEmpty())
        return;
    }
  }


  /**
   * Returns true if list contains the given name.
   *
   * @param xo XO to search list
   * @param name name to test for existence
   * @return true if names exists, else false
   */
  public static boolean contains(XO xo, String name)
  {
    // Looks only at direct children, comparing names ignoring case.
    if (get(xo, name) != null)
      return true;

    return false;
  }


  /**
   * Finds first matching XO by name and returns it.
   * Does not recurse.
   *
   * @param xo top XO at which to start search
   * @param name name to search for
   * @return first found XO or null
   */
  public static XO get(XO xo, String name)
  {
    if (!xo.isEmpty())
    {
      for (Iterator itr = xo.iterator(); itr.hasNext();)
      {
        XO c = (XO) itr.next();
        // Every child must have a name. A null search name never matches.
        if (c.getName().equalsIgnoreCase(name))
          return c;
      }
    }
      
    return null;
  }


  /**
   * Returns true if String array contains the given name.
   *
   * @param names list of node names
   * @param name name to test for existence
   * @return true if names exists, else false
   */
  private static boolean contains(String[] names, String name)
  {
    for (int i=0; i<names.length; i++)
    {
      // Every entry in names must be non-null; a null node name gives false.
      if (names[i].equalsIgnoreCase(name))
        return true;
    }
      
    return false;
  }


}
