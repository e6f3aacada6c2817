package mlib;

import java.util.Stack;

/**
 * A cursor for an XO tree.
 */
public class XOCursor
{
  /** root node */
  private XO iXORoot;
  /** current node */
  private XO iXOCurrent;
  /** previous nodes */
  private Stack<XO> iXOStack;



  /**
   * Instantiate the XOCursor, providing the top level.
   *
   * @param xo XO tree root
   */
  public XOCursor(XO xo)
  {
    iXORoot = xo;
    iXOCurrent = xo;
    // The stack starts empty, so pop before any push returns to the root.
    iXOStack = new Stack<>();
  }


  /**
   * Gets the root (the top XO).
   *
   * @return root XO
   */
  public XO getRoot()
  {
    return iXORoot;
  }


  /**
   * Gets the current node of this cursor.
   *
   * @return current XO node at this cursor.
   */
  public XO get()
  {
    return iXOCurrent;
  }


  /**
   * Sets the current XO of this cursor.
   * Does nothing if the given XO is null.
   *
   * @param xo XO to set
   */
  public void set(XO xo)
  {
    if (xo == null)
      return;

    iXOCurrent = xo;
  }


  /**
   * Sets the cursor to the current node's parent.
   * Does nothing if at the top.
   *
   * @return parent XO
   */
  public XO parent()
  {
    if (iXOCurrent == null)
      return null;

    // At the top the cursor stays where it is and the top node is returned.
    if (iXOCurrent.hasParent())
      iXOCurrent = iXOCurrent.parent();

    return iXOCurrent;
  }


  /**
   * Pushes the current XO onto the cursor stack.
   */
  public void push()
  {
    iXOStack.add(get());
  }


  /**
   * Replaces the tos with the current XO node.
   */
  public void repush()
  {
    // A prior push is required; popping an empty Stack throws.
    iXOStack.pop();
    iXOStack.add(get());
  }


  /**
   * Pops the top XO off the stack and makes it current.
   * If the stack is empty, the root becomes current.
   */
  public void pop()
  {
    // An empty stack resets the cursor to the root rather than throwing.
    if (iXOStack.isEmpty())
    {
      iXOCurrent = iXORoot;
      return;
    }

    iXOCurrent = iXOStack.pop();
  }


}
