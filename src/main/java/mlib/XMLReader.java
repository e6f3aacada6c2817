/*
 * Builds an XO tree from XML text read from a file or given as a string. preprocess turns tabs and
 * line breaks into spaces and cuts out "<?...?>" and comment blocks. loadTags then consumes the
 * text from its front one tag or text run at a time, recursing one level per start tag and handing
 * each end tag back to the caller that opened it. A root named "*" takes the name of the first
 * start tag, and an optional node kit creates the nodes and hears of renames and values.
 */
package mlib;

public class XMLReader extends MLogic {
  /**
   * Document text; preprocess edits it in place and loadTags cuts tags and text off its front, so
   * its remaining length measures progress.
   */
  private MString iData;
  private boolean iCaseSensitiveArgs;
  private XMLReaderNodeKit iNodeKit;
  private int iDataLength;
  /**
   * When true, XMLTag looks for delimiters with MString.indexOfChar instead of a plain indexOf.
   */
  private boolean iContainsQuotes;
  private boolean iPreProcessed;
  private MProgressLine iProgress;

  public static XO read(MO mo, String fileSpec) throws MException {
    XMLReader reader = new XMLReader(mo, fileSpec);
    return reader.load();
  }

  public static XO parse(MO mo, String data) throws MException {
    XMLReader reader = new XMLReader(mo, new MString(data));
    return reader.load();
  }

  public XMLReader(MO mo, String fileSpec) throws MException {
    super(mo);
    iData = new MString(new MFile(fileSpec).contents(mo(), true));
  }

  public XMLReader(MO mo, MString data) {
    super(mo);
    iData = data;
  }

  public boolean hasData() {
    if (iData != null) {
      return true;
    }
    return false;
  }

  public String getData() {
    return iData.getValue();
  }

  public void setData(String s) {
    iData = new MString(s);
  }

  public void setCaseSensitiveArgs(boolean b) {
    iCaseSensitiveArgs = b;
  }

  public boolean getCaseSensitiveArgs() {
    return iCaseSensitiveArgs;
  }

  public boolean hasNodeKit() {
    if (iNodeKit != null) {
      return true;
    }
    return false;
  }

  public XMLReaderNodeKit getNodeKit() {
    return iNodeKit;
  }

  public void setXOKit(XMLReaderNodeKit k) {
    iNodeKit = k;
  }

  /**
   * Runs at most once per reader and load calls it; createProgressLine should follow it, since
   * iDataLength stays 0 until this runs.
   */
  public void preprocess() throws MException {
    if (iPreProcessed) {
      return;
    }
    iData.replaceAll("\t", " ");
    iData.replaceAll("\r", "");
    // Must run before the &bksp; rule: a break written by XMLWriter.lineWrap as newline, indent
    // and "&bksp;" becomes " &bksp;" here and is then removed, rejoining the split text.
    iData.replaceAll("\n[ ]*", " ");
    iData.replaceAll("[ ]&bksp;", "");
    removeTag("<?", "?>");
    removeTag("<!--", "-->");
    iDataLength = iData.length();
    iContainsQuotes = iData.indexOf("\"") != -1;
    iPreProcessed = true;
  }

  public void createProgressLine() {
    iProgress = new MProgressLine();
    iProgress.setCount(iDataLength);
  }

  /**
   * The root starts as "*" and is renamed to the first start tag's name; with a given name, that
   * tag must match or loadTags throws.
   */
  public XO load() throws MException {
    return load(null, "*");
  }

  public XO load(String name) throws MException {
    return load(null, name);
  }

  private XO load(XO parent, String name) throws MException {
    preprocess();
    XO xo = newNode(parent, name);
    xo.setCaseSensitiveArgs(iCaseSensitiveArgs);
    return load(xo, 1);
  }

  // remove tag from MString iData (by reference)
  private void removeTag(final String op, final String cl) throws MException {
    // Each pass cuts the first op through the first cl, until no op remains; "a<!--x-->b" becomes
    // "ab".
    while (true) {
      int start = iData.indexOf(op);
      if (start == -1) {
        return;
      }
      String head = iData.substring(0, start);
      int closeIndex = iData.indexOf(cl);
      // Also catches a missing cl (index -1); the message shows up to 40 characters on each side
      // of closeIndex, clamped to the data.
      if (closeIndex < start) {
        int from = closeIndex - 40;
        if (from < 0) {
          from = 0;
        }
        int to = closeIndex + 40;
        if (to > iData.length()) {
          to = iData.length();
        }
        throw new MException("Tag Mismatch: " + op + " ... " + cl
            + "\n" + iData.substring(from, to));
      }
      String tail = iData.substring(closeIndex + cl.length());
      String result = (head.equals("")) ? tail : head + tail;
      iData.setValue(result);
    }
  }

  private XO load(XO xo, final int level) throws MException {
    loadTags(xo, iData, level);
    return xo;
  }

  // load the tags on a specific node.
  private XMLTag loadTags(XO parent, MString data, final int level) throws MException {
    // openTag waits for its end tag at this level; tag stays set across passes when a nested call
    // returned the end tag it stopped at.
    XMLTag openTag = null;
    String tagText;
    XMLTag tag = null;
    do {
      if (iProgress != null) {
        iProgress.print(iDataLength - data.length());
      }
      if (tag == null) {
        tagText = XMLTag.nextTag(data, iContainsQuotes);
        if (tagText == null) {
          // The kit may rewrite the remaining text before a second attempt to find a tag.
          if (iNodeKit != null) {
            iNodeKit.trans(data);
            tagText = XMLTag.nextTag(data, iContainsQuotes);
          }
          if (tagText == null) {
            // Text up to the next unescaped '<', or a CDATA section, becomes the parent's value;
            // for "hi</a>" it is "hi".
            tagText = XMLTag.nextTagData(data, iContainsQuotes);
            parent.setValue(tagText);
            if (iNodeKit != null) {
              iNodeKit.nodeValueSet(parent, tagText);
            }
            continue;
          }
        }
        tag = new XMLTag(new MString(tagText), iCaseSensitiveArgs);
      }
      if (openTag == null) {
        if (tag.getType() == XMLTag.STARTTAG) {
          openTag = tag;
          // An uninitialized parent is the root: its own start tag fills it in, and recursion
          // stays on the same node one level deeper.
          if (!parent.isInitialized()) {
            // rename a node to match the tag name
            if (parent.getName().equals("*") &&
                  openTag.getName() != null) {
              parent.setName(openTag.getName());
              if (iNodeKit != null) {
                iNodeKit.renamedNode(parent, "*", openTag.getName());
              }
            }
            if (parent.getName() == null || openTag.getName() == null ||
                !parent.getName().equals(openTag.getName())) {
              throw new MException("XMLReader <" +
                parent.getName() + "> found <" + openTag.getName() +
                ">\n...\n" + data.getValue());
            }
            parent.mergeArgs(openTag.getArgs());
            parent.setIsInitialized();
            tag = loadTags(parent, data, level+1);
          } else {
            XO child = newNode(parent, openTag.getName());
            child.mergeArgs(openTag.getArgs());
            child.setIsInitialized();
            parent.add(child);
            tag = loadTags(child, data, level+1);
          }
        } else if (tag.getType() == XMLTag.EMPTYELEMENT) {
          loadSingleton(parent, tag, data, level);
          tag = null;
        } else if (tag.getType() == XMLTag.ENDTAG) {
          // Below level 1, or before the root is initialized, an end tag goes back to the caller
          // to match; at level 1 on an initialized root it has no opener.
          if (level > 1 || !parent.isInitialized()) {
            return tag;
          }
          throw new MException("tag mismatch: found <" + tag.getName() + ">\n" +
              "...\n" + data.getValue());
        }
      } else {
        if (tag.getType() == XMLTag.STARTTAG) {
          throw new MException("tag mismatch: expecting" +
              " closing tag for " +
              "<" + openTag.getName() + ">" +
              ", found <" + tag.getName() + ">\n...\n" +
              data.getValue());
        } else if (tag.getType() == XMLTag.EMPTYELEMENT) {
          loadSingleton(parent, tag, data, level);
          tag = null;
        } else if (tag.getType() == XMLTag.ENDTAG) {
          // After a matching end tag both are cleared, so a following sibling can open.
          if (!tag.getName().equals(openTag.getName())) {
            throw new MException("tag mismatch: expecting <" +
                openTag.getName() + ">, found <" +
                tag.getName() + ">\n...\n" +
                data.getValue());
          }
          openTag = null;
          tag = null;
        }
      }
    } while (!data.equals(""));
    if (iProgress != null) {
      iProgress.print(iDataLength);
    }
    return null;
  }

  /**
   * An empty element such as <br/> becomes a childless, initialized node carrying the tag's
   * arguments.
   */
  private void loadSingleton(XO parent, XMLTag tag,
      MString data, final int level) throws MException {
    XO child = newNode(parent, tag.getName());
    child.mergeArgs(tag.getArgs());
    child.setIsInitialized();
    parent.add(child);
  }

  private XO newNode(XO parent, String name) throws MException {
    if (iNodeKit != null) {
      return iNodeKit.newNode(parent, name);
    }
    XO xo = new XO(parent);
    xo.setName(name);
    return xo;
  }

  public static void print(MO mo, String fileSpec) throws MException {
    XMLWriter.print(read(mo, fileSpec));
  }
}
