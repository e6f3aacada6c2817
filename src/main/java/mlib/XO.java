package mlib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The XO class implements an n-ary tree data structure.
 */
public class XO implements MArgsInterface, Iterable<XO>, Serializable
{
  /**
   * The child list is created lazily, so a null list means no children. Parent links and child
   * lists stay in step only through attach and detach; setParent, add, set and remove each change
   * just one side.
   */
  private static final long serialVersionUID = 1L;

  /** Parent node */
  private XO iParent;
  /** This node's name */
  private String iName;
  /** true if initialized */
  private boolean iInitialized;
  /** children */
  private ArrayList<XO> iList;
  /** This node's value */
  private Object iValue;
  /** This node's client object */
  private Object iClientObject;
  /** This node's private arg's */
  private MArgs iArgs;
  /** arg case sensitivity */
  private boolean iCaseSensitiveArgs;
  /** arg case sensitivity control */
  private boolean iCaseSensitiveArgsCtrl;
  /** iterator node */
  private XO iItrNode;


  /**
   * Constructs a root XO.
   */
  public XO()
  {
    setNotInitialized();
  }


  /**
   * Constructs an XO with the given parent
   *
   * @param p XO parent
   */
  public XO(XO p)
  {
    iParent = p;
    setNotInitialized();
  }


  /**
   * Returns true if has parent.
   *
   * @return true if has parent.
   */
  public boolean hasParent()
  {
    if (iParent != null)
      return true;

    return false;
  }
  

  /**
   * Sets the parent to the given XO.
   * Does not attach as a child (see attach)
   *
   * @param xo parent XO
   */
  public void setParent(XO xo)
  {
    iParent = xo;
  }

  
  /**
   * Gets the parent XO of this node.
   *
   * @return parent XO
   */
  public XO parent()
  {
    return iParent;
  }
  

  /**
   * Get the parent XO at the offset above this node
   *
   * @param i number of nodes to move up (X=1 for parent)
   * @return parent XO
   */
  public XO parent(int i)
  {
    return getParent(this, i);
  }
  

  /**
   * Gets the first parent having the given name.
   *
   * @param nm parent name
   * @return parent XO
   */
  public XO getParent(String nm)
  {
    return getParent(this, nm);
  }


  /**
   * Gets this level (number of nodes from root).
   * For example, top has level 1 and its children have level 2.
   *
   * @return level
   */
  public int level()
  {
    if (!hasParent())
      return 1;

    return parent().level() + 1;
  }
  

  /**
   * Gets the index of of this node from parent.
   * Returns 0 if this node has no parent.
   * Note there is an overhead to this function because
   * the parent list must walked to find this node.
   *
   * @return index
   */
  public int index()
  {
    // indexOf walks the parent's list, so the cost grows with the number of siblings. The result
    // is -1 when the parent's list does not hold this node, as after setParent without attach.
    return (hasParent()) ? parent().list().indexOf(this) : 0;
  }
  

  /**
   * Gets the top of this XO hierarchy.
   *
   * @return top XO
   */
  public XO top()
  {
    if (!hasParent())
      return this;

    return parent().top();
  }


  /**
   * Attaches the given XO to this node as a child.
   *
   * @param c XO to attach as a child of this node
   */
  public void attach(XO c)
  {
    // The child is not taken out of any earlier parent's list; detach it first, or it ends up
    // listed under two parents.
    add(c);
    c.setParent(this);
  }


  /**
   * Attaches the given XO to this node as a child.
   *
   * @param i index position
   * @param c XO to attach as a child of this node
   */
  public void attach(int i, XO c)
  {
    add(i, c);
    c.setParent(this);
  }


  /**
   * Removes this XO from its parent.
   *
   * @return detached XO
   */
  public XO detach()
  {
    // The parent is saved before it is cleared so it can still be told to drop this node. A parent
    // with a child list is required here.
    XO p = iParent;
    setParent(null);
    p.remove(this);
    return this;
  }


  /**
   * Sets this node's XO name.
   *
   * @param s name to set
   */
  public void setName(String s)
  {
    iName = s;
  }


  /**
   * Gets this node's name.
   *
   * @return name
   */
  public String getName()
  {
    return iName;
  }


  /**
   * Sets is-initialized to true.
   */
  public void setIsInitialized()
  {
    iInitialized = true;
  }


  /**
   * Sets is-initialized to false.
   */
  public void setNotInitialized()
  {
    iInitialized = false;
  }


  /**
   * Returns true if already initialized.
   *
   * @return true if initialized, else false
   */
  public boolean isInitialized()
  {
    return iInitialized;
  }
  

  /**
   * Returns true if this XO has a parent with siblings.
   *
   * @return true if has siblings, else false
   */
  public boolean hasSiblings()
  {
    // A size above 1 means the parent holds at least one node besides this one.
    if (hasParent() && !parent().isEmpty() && parent().size() > 1)
      return true;

    return false;
  }
  

  /**
   * Returns true if this XO has a parent with siblings
   * and there are siblings above this node.
   *
   * @return true if has siblings above, else false
   */
  public boolean hasSiblingsAbove()
  {
    if (hasSiblings() && index() > 0)
      return true;

    return false;
  }
  

  /**
   * Returns true if this XO has a parent with siblings
   * and there are siblings below this node.
   *
   * @return true if has siblings below, else false
   */
  public boolean hasSiblingsBelow()
  {
    if (hasSiblings() && index() < parent().size() - 1)
      return true;

    return false;
  }
  

  /**
   * Get sibling relative to this node.
   * This XO must have a parent.
   * sibling(-1) will get the previous sibling.
   * sibling(1) will get the next sibling.
   *
   * @param i offset from this node's index.
   * @return XO sibling
   */
  public XO sibling(int i)
  {
    // Offsets are taken from this node's own index. At index 2, sibling(-1) gets index 1 and
    // sibling(1) gets index 3. An index outside the parent's list makes ArrayList.get throw.
    return parent().get(index()+i);
  }
  

  /**
   * Get this nodes ArrayList containing child XOs.
   *
   * @return list of children
   */
  public ArrayList<XO> list()
  {
    return iList;
  }
  

  /**
   * Adds the given XO as a child.
   *
   * @param xo child to add
   */
  public void add(XO xo)
  {
    if (iList == null)
      iList = new ArrayList<>();

    iList.add(xo);
  }
  

  /**
   * Adds the given XO as a new child at the given index.
   *
   * @param i index
   * @param xo child to add
   */
  public void add(int i, XO xo)
  {
    if (iList == null)
      iList = new ArrayList<>();

    iList.add(i, xo);
  }

  
  /**
   * Delete this node.
   * Node is removed from its parent and thus
   * removed and destroyed.  GC will clean up.
   */
  public void delete()
  {
    detach();
  }
  

  /**
   * Sets the child at the given index to the given XO,
   * replacing the current XO.
   *
   * @param i index
   * @param xo child
   */
  public void set(int i, XO xo)
  {
    if (iList == null)
      iList = new ArrayList<>();

    iList.set(i, xo);
  }
  

  /**
   * Returns number of XOs in the list.
   *
   * @return list size
   */
  public int size()
  {
    if (iList == null)
      return 0;

    return iList.size();
  }


  /**
   * Returns true if has children.
   * 
   * @return true if has children
   */
  public boolean hasChildren()
  {
    if (iList == null)
      return false;

    if (size() > 0)
      return true;

    return false;
  }


  /**
   * Returns true if list is empty.
   *
   * @return true if empty
   */
  public boolean isEmpty()
  {
    if (iList == null)
      return true;

    if (size() == 0)
      return true;

    return false;
  }


  /**
   * Returns iterator or null if not available.
   *
   * @return iterator or null
   */
  @Override
  public Iterator<XO> iterator() 
  {
    // A for-each loop over an XO calls this method, so a childless node must be checked with
    // isEmpty before looping over it.
    if (isEmpty())
      return null;

    return iList.iterator();
  }


  /**
   * Returns the child XO in the list at the given index
   *
   * @param index list index
   * @return child XO, or null if empty
   */
  public XO get(int index)
  {
    if (isEmpty())
      return null;

    return iList.get(index);
  }


  /**
   * Removes the given XO in the list.
   *
   * @param xo child to remove.
   */
  public void remove(Object xo)
  {
    // Needs an existing child list; only the first equal entry is removed.
    iList.remove(xo);
  }


  /**
   * Removes the child XO in the list at the given index.
   *
   * @param index list index
   * @return removed child XO
   */
  public XO remove(int index)
  {
    return iList.remove(index);
  }
  

  /**
   * Removes all children but leaves the parent in place.
   *
   * @return removed children XOs
   */
  public ArrayList<XO> removeChildren()
  {
    // The removed children keep their parent references. The result is null when there were no
    // children.
    ArrayList<XO> cl = iList;
    iList = null;
    return cl;
  }


  /**
   * Returns true if this XO has a value set.
   *
   * @return true if has a value set, else false
   */
  public boolean hasValue()
  {
    if (iValue != null)
      return true;

    return false;
  }


  /**
   * Sets the value.
   *
   * @param o value to set
   */
  public void setValue(Object o)
  {
    iValue = o;
  }


  /**
   * Gets the value.
   *
   * @return value
   */
  public Object getValue()
  {
    return iValue;
  }
  

  /**
   * Do a deep copy of this node, maintaining its position in the list.
   */
  public XO copy()
  {
    return copy(this);
  }


  /**
   * Gets X-th parent of the given XO.
   *
   * @param xo child XO
   * @param i X-th parent to get
   */
  public static XO getParent(XO xo, int i)
  {
    // For i of 0 or less the node itself is returned. Otherwise each step recurses with i - 1: i =
    // 3 gives the parent's parent's parent. Every ancestor on the way must exist.
    if (i < 1)
      return xo;

    if (i == 1)
      return xo.iParent;

    // recurse up
    return xo.iParent.parent(i - 1);
  }


  /**
   * Gets the first parent having the given name.
   *
   * @param xo child XO
   * @param name name of parent to search for.
   */
  public static XO getParent(XO xo, String name)
  {
    // The search starts at the parent, never the node itself, and compares names ignoring case.
    // Every ancestor passed must have a name. Null is returned once the top is passed.
    do
    {
      if (!xo.hasParent())
        return null;

      xo = xo.parent();

    } while(!xo.getName().equalsIgnoreCase(name));

    return xo;
  }


  /**
   * Gets an ArrayList representing the path from the top XO
   * to the given XO.
   *
   * @param xo tree node
   * @return list path from top to node
   */
  public static ArrayList<XO> pathFromTop(XO xo)
  {
    ArrayList<XO> path;

    if (xo.hasParent())
    {
      // The recursion reaches the top first, then appends on the way back. For root A, child B and
      // grandchild C this gives [A, B, C].
      path = pathFromTop(xo.parent());
      path.add(xo);
    }
    else
    {
      path = new ArrayList<>();
      path.add(xo);
    }

    return path;
  }


  /**
   * Gets an ArrayList representing the path from the given XO
   * to the top XO.
   *
   * @param xo tree node
   * @return list path from node to top
   */
  public static ArrayList<XO> pathToTop(XO xo)
  {
    ArrayList<XO> path;

    if (xo.hasParent())
    {
      path = pathToTop(xo.parent());
      // Inserting at the front reverses the order: [C, B, A] for the same tree. Each insert shifts
      // the list.
      path.add(0, xo);
    }
    else
    {
      path = new ArrayList<>();
      path.add(xo);
    }

    return path;
  }


  /**
   * Gets this class' name.
   *
   * @return class name
   */
  public String getClassName()
  {
    String s = getClass().toString();
    // Class.toString yields "class mlib.XO"; everything after the last dot gives "XO".
    return s.substring(s.lastIndexOf(".")+1);
  }


  /**
   * Gets this class' qualified name (including its package name)
   *
   * @return Class name
   */
  public String getQualifiedClassName()
  {
    String s = getClass().toString();
    // Skipping the six characters of "class " turns "class mlib.XO" into "mlib.XO".
    return s.substring(6);
  }


  /**
   * Counts the nodes of this subtree, including this node.
   *
   * @return node count
   */
  public int nodeCount()
  {
    // A leaf counts as 1. A root with two leaf children gives 1 + 1 + 1 = 3.
    if (isEmpty())
      return 1;

    int count = 0;
    Iterator<XO> itr = iterator();
    while (itr.hasNext())
      count += itr.next().nodeCount();

    return count+1;
  }
  
  
  /**
   * Returns true if arguments are case sensitive.
   */
  public boolean hasCaseSensitiveArgs()
  {
    // An explicit setting on this node wins. Otherwise the value comes from the nearest ancestor
    // that set one, and the default is false.
    if (iCaseSensitiveArgsCtrl)
      return iCaseSensitiveArgs;

    if (hasParent())
      return parent().hasCaseSensitiveArgs();

    return false;
  }


  /**
   * Walk and return all nodes starting at this node.
   *
   * @return ArrayList containing all nodes
   */
  public ArrayList<XO> walk()
  {
    return walk(this);
  }
 
 
  /**
   * Walk and return all nodes starting at the given node.
   *
   * @return ArrayList containing all nodes
   */
  public static ArrayList<XO> walk(XO xo)
  {
    ArrayList<XO> list = new ArrayList<>();
    walkLvl(list, xo);
    return list;
  }
 
 
  /**
   * Adds all nodes from given parent.
   */
  private static void walkLvl(ArrayList<XO> list, XO p)
  {
    list.add(p);

    if (!p.isEmpty())
    {
      for (XO c : p)
        walkLvl(list, c);
    }
  }


  /**
   * Copy the given node in place, adding the copy to the
   * original node's parent.
   *
   * @param xo node to copy
   * @return new copied node
   */
  public static XO copy(XO xo)
  {
    return copy(xo, true);
  }


  /**
   * Copy the given node.
   *
   * @param xo1 node to copy
   * @param copyInPlace if set then copy the given node to
   *    the place of the original node.
   * @return new copied node
   */
  public static XO copy(XO xo1, boolean copyInPlace)
  {
    XO xo2 = new XO();
    xo2.setName(xo1.getName());

    // The copy is appended after the parent's last child, not placed next to the original.
    if (copyInPlace && xo1.hasParent())
    {
      xo2.setParent(xo1.parent());
      xo1.parent().add(xo2);
    }

    copy(xo1, xo2);
    return xo2;
  }


  /**
   * Recursive copy.
   */
  public static void copy(XO xo1, XO xo2)
  {
    // Args are copied entry by entry. The value and the client object are shared, not copied.
    // The initialized flag and the case-sensitivity setting are not carried over.
    copyArgs(xo1, xo2);
    xo2.setValue(xo1.getValue());
    xo2.setClientObject(xo1.getClientObject());

    if (xo1.hasChildren())
    {
      for (XO c1 : xo1)
      {
        // The child gets its parent before its args are copied, so setArg picks up the case
        // sensitivity inherited within the new tree.
        XO c2 = new XO(xo2);
        xo2.add(c2);
        c2.setName(c1.getName());

        copy(c1, c2);
      }
    }
  }


  /**
   * Copy all args from the given source node to the target node.
   *
   * @param xo1 source node
   * @param xo2 target node
   */
  public static void copyArgs(XO xo1, XO xo2)
  {
    if (xo1.hasArgs())
    {
      MListMap.ListMapIterator itr = xo1.getArgs().iterator();
      while (itr.hasNext())
        xo2.setArg(itr.nextKey(), (String) itr.next());
    }
  }
  
  
  // *******************************************************
  // ***** XO list iterator methods 
  // *******************************************************


  /**
   * Start the XO iterator by setting it at the first node
   * in the XO list.
   */
  public void itrStart()
  {
    // The position is stored on this node, so only one such iteration per node can run at a time.
    iItrNode = (isEmpty()) ? null : get(0);
  }


  /**
   * Returns true if there is a next node.
   */
  public boolean itrHasNext()
  {
    if (iItrNode != null)
      return true;
      
    return false;
  }


  /**
   * Returns the next XO.
   */
  public XO itrGetNext()
  {
    XO xo = iItrNode;

    // Calling this without a current node throws. Each step calls index() on the current node,
    // which walks this node's list again.
    iItrNode = (!iItrNode.hasSiblingsBelow()) ? null : get(iItrNode.index()+1);

    return xo;
  }


  /**
   * Start the XO iterator by setting it at the last node
   * in the XO list.
   */
  public void itrStartAtEnd()
  {
    iItrNode = (isEmpty()) ? null : get(size()-1);
  }


  /**
   * Returns true if there is a previous node.
   */
  public boolean itrHasPrev()
  {
    if (iItrNode != null)
      return true;
      
    return false;
  }


  /**
   * Returns the previous Node of this node.
   */
  public XO itrGetPrev()
  {
    XO xo = iItrNode;

    // Moves toward index 0 and ends with null after the first child.
    iItrNode = (!iItrNode.hasSiblingsAbove()) ? null : get(iItrNode.index()-1);

    return xo;
  }


  // *******************************************************
  // ***** Client object methods 
  // *******************************************************


  /**
   * Returns true if this XO has a {@code client object} set.
   *
   * @return true if has a client object set, else false
   */
  public boolean hasClientObject()
  {
    if (iClientObject != null)
      return true;

    return false;
  }


  /**
   * Sets the client object.
   *
   * @param obj client object to set
   */
  public void setClientObject(Object obj)
  {
    iClientObject = obj;
  }


  /**
   * Gets the client object or {@code null} if not set.
   *
   * @return client object
   */
  public Object getClientObject()
  {
    return iClientObject;
  }


  // *******************************************************
  // ***** MArgsInterface methods 
  // *******************************************************


  /**
   * Sets argument case sensitivity.
   *
   * @param b true if arg string keys should be case sensitive
   */
  @Override
  public void setCaseSensitiveArgs(boolean b)
  {
    iCaseSensitiveArgs = b;
    // The control flag makes this node's setting override what it would otherwise inherit from its
    // ancestors.
    iCaseSensitiveArgsCtrl = true;

    iArgs = getArgs_createIfNull();
    iArgs.setCaseSensitiveArgs(b);
  }
 

  /**
   * Sets the given arguments String name and value.  
   * If the name already exists then the value is replaced.
   *
   * @param name name to set
   * @param value value to set
   */
  @Override
  public void setArg(String name, String value)
  {
    iArgs = getArgs_createIfNull();
    iArgs.setArg(name, value);
  }


  /**
   * Sets the given arguments String name and value.  
   * Used to set default values.
   * If the name already exists then the old value retained.
   *
   * @param name name to set
   * @param value value to set
   */
  @Override
  public void setDefaultArg(String name, String value)
  {
    iArgs = getArgs_createIfNull();
    // The existing value is kept when the name is already present.
    if (!hasArg(name))
      iArgs.setDefaultArg(name, value);
  }


  /**
   * Adds the given arguments String name and value.  
   *
   * @param name name to set
   * @param value value to set
   */
  @Override
  public void addArg(String name, String value)
  {
    iArgs = getArgs_createIfNull();
    iArgs.addArg(name, value);
  }


  /**
   * Removes the given argument name and value.  If the name is
   * null or empty, or there are no args, then a null is returned.
   *
   * @param name name of argument
   * @return argument value removed
   * @throws MException
   */
  @Override
  public String removeArg(String name) throws MException
  {
    if (name == null || name.equals(""))
      return null;

    if (iArgs == null)
      return null;

    return iArgs.removeArg(name);
  }


  /**
   * Returns true if the args contain the
   * given argument name.
   *
   * @param name name of argument
   * @return true if arg exists
   */
  @Override
  public boolean hasArg(String name) 
  {
    if (iArgs == null)
      return false;

    return iArgs.hasArg(name);
  }


  /**
   * Returns the value for the given argument.
   * If there are no args then a null is returned.
   *
   * @param name name of argument
   * @return value
   */
  @Override
  public String getArg(String name)
  {
    if (iArgs == null)
      return null;

    return iArgs.getArg(name);
  }


  /**
   * Returns the value for the given argument.
   * If there are no args then the given default
   * value is returned.
   *
   * @param name name of argument
   * @param defaultValue value returned if not found
   * @return value
   */
  @Override
  public String getArg(String name, String defaultValue)
  {
    if (iArgs == null)
      return defaultValue;

    return iArgs.getArg(name, defaultValue);
  }


  /**
   * Merges the given args into this object's args.
   */
  @Override
  public void mergeArgs(MArgs args)
  {
    iArgs = getArgs_createIfNull();
    iArgs.mergeArgs(args);
  }
  

  /**
   * Returns true if argument list size is greater than 0.
   *
   * @return true if arg list size > 0
   */
  @Override
  public boolean hasArgs()
  {
    if (iArgs == null)
      return false;

    if (iArgs.size() > 0)
      return true;

    return false;
  }


  /**
   * Returns number of arguments
   *
   * @return size
   */
  @Override
  public int argsSize()
  {
    return (iArgs == null) ? 0 : iArgs.size();
  }
  

  /**
   * Returns MArgs object.
   */
  @Override
  public MArgs getArgs()
  {
    return iArgs;
  }


  /**
   * Returns MArgs object after creating it if it does not exist.
   */
  private MArgs getArgs_createIfNull()
  {
    if (iArgs == null)
      iArgs = new MArgs();

    // Case sensitivity is applied again on every write path, so a change made on an ancestor takes
    // effect at the next write here.
    iArgs.setCaseSensitiveArgs(hasCaseSensitiveArgs());
    return iArgs;
  }


  /**
   * Removes the args list from memory and returns the
   * underlying list.
   */
  @Override
  public MListMap removeArgs()
  {
    MArgs args = iArgs;
    iArgs = null;
    // Hands back the underlying map, or null when no args were ever created.
    return (args == null) ? null : args.getArgs();
  }




}
