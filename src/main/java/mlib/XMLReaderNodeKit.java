/*
 * Callbacks XMLReader uses to create nodes, hear of renames and values, and rewrite untagged text.
 */
package mlib;

public interface XMLReaderNodeKit {
  public XO newNode(XO parent, String name) throws MException;
  public void renamedNode(XO node, String oldName, String newName) throws MException;
  public void nodeValueSet(XO node, String value) throws MException;
  public void trans(MString data);
}
