/*
 * Serializes an XO tree into indented XML with CRLF line ends, appending to one buffer per writer.
 * writeXO writes a node's start tag and arguments, then its value and children one level deeper,
 * then its end tag. The static lineWrap helpers fit an element or text into lines of at most 200
 * characters, marking forced breaks with "&bksp;", which XMLReader.preprocess removes.
 */
package mlib;

public class XMLWriter {
  /**
   * Static, so an indent given to one constructor applies to every writer afterwards.
   */
  private static int iIndent = 2;
  private static final String iEOL = "\r\n";
  private XO iXO;
  /**
   * Never cleared, so each write or write_children on one instance returns all output so far.
   */
  private StringBuilder iOutputBuffer;
  private final static int iWidth = 200;
  private final static int iBreakZone = 30; // breaking zone

  public XMLWriter(XO xo) {
    iXO = xo;
    iOutputBuffer = new StringBuilder(10000);
  }

  public XMLWriter(XO xo, int indent) {
    iXO = xo;
    iIndent = indent;
    iOutputBuffer = new StringBuilder(10000);
  }

  public String write() throws MException {
    writeXO(iXO, 0);
    return iOutputBuffer.toString();
  }

  /**
   * Similar to XMLWriter.write(), except write_children() only writes the children of
   * the node. This is useful when adding the children of a node into another XO object.
   *
   * @return the XML representation of the children of this node. An empty String is returned if no children are present.
   */
  public String write_children() throws MException {
    if (!iXO.isEmpty()) {
      for (XO c : iXO) {
        writeXO(c, 0);
      }
    }
    return iOutputBuffer.toString();
  }

  private void writeXO(XO xo, final int lvl) throws MException {
    iOutputBuffer.append(pad(lvl) + "<" + xo.getName());
    if (xo.hasArgs()) {
      writeArgs(xo);
    }
    // A node with neither children nor a value is written self-closing, as "<x/>".
    if (xo.isEmpty() && !xo.hasValue()) {
      iOutputBuffer.append("/>" + iEOL);
      return;
    }
    iOutputBuffer.append(">" + iEOL);
    if (xo.hasValue()) {
      if (xo.isEmpty()) {
        iOutputBuffer.append(pad(lvl+1) + xo.getValue() + iEOL);
      } else {
        iOutputBuffer.append(pad(lvl+1) + "<value>" + iEOL);
        iOutputBuffer.append(pad(lvl+2) + xo.getValue() + iEOL);
        iOutputBuffer.append(pad(lvl+1) + "</value>" + iEOL);
      }
    }
    if (!xo.isEmpty()) {
      for (XO c : xo) {
        writeXO(c, lvl+1);
      }
    }
    iOutputBuffer.append(pad(lvl) + "</" + xo.getName() + ">" + iEOL);
  }

  private void writeArgs(XO xo) {
    MListMap.ListMapIterator iterator = xo.getArgs().iterator();
    if (iterator != null) {
      while (iterator.hasNext()) {
        String key = iterator.nextKey();
        Object obj = iterator.next();
        // Null and empty values both come out as key="".
        if (obj == null || String.valueOf(obj).equals("")) {
          iOutputBuffer.append(" " + key + "=\"\"");
        } else {
          iOutputBuffer.append(" " + key + "=\"" + String.valueOf(obj) + "\"");
        }
      }
    }
  }

  private String pad(final int level) {
    return MString.lPad("", level * iIndent);
  }

  public static String write(XO xo) throws MException {
    return new XMLWriter(xo).write();
  }

  public static String write_children(XO xo) throws MException {
    return new XMLWriter(xo).write_children();
  }

  public static void print(XO xo) throws MException {
    System.out.println(write(xo));
  }

  public static String lineWrap(String tag,
      String[] args,
      String data,
      final int lvl) {
    if (tag == null) {
      return lineWrap(data, lvl);
    }
    String indent = MString.chars(' ', lvl * iIndent);
    String argslist = writeArgs(args);
    String line = indent + "<" + tag + argslist + ">" + data + "</" + tag + ">";
    // If the whole element fits in 200 characters it stays on one line; otherwise the tags get
    // their own lines and the data is wrapped one level deeper.
    if (line.length() <= iWidth) {
      return line + iEOL;
    }
    return indent + "<" + tag + argslist + ">" + iEOL +
        lineWrap(data, lvl + 1) + iEOL +
        indent + "</" + tag + ">" + iEOL;
  }

  private static String writeArgs(String[] args) {
    if (args == null || args.length == 0) {
      return "";
    }
    String s = "";
    for (String arg : args) {
      arg = arg.trim();
      if (!arg.equals("")) {
        if (!s.equalsIgnoreCase("")) {
          s = s + " ";
        }
        s = s + arg;
      }
    }
    // Trimmed non-blank args are joined by single spaces after a leading space; if all are blank
    // the result is one space.
    return " " + s;
  }

  // Line wrap output according to width
  private static String lineWrap(String s, final int lvl) {
    String lines = "";
    int i;
    String indent = MString.chars(' ', lvl * iIndent);
    s = indent + s;
    while (s.length() > 0) {
      if (s.length() <= iWidth) {
        lines = lines + s;
        break;
      }
      i = 0;
      // Looks back from index 200 to 170 for whitespace to break at; that whitespace character is
      // dropped.
      for (i = iWidth; i > iWidth-iBreakZone-1 && !Character.isWhitespace(s.charAt(i));
          i--);
      // No whitespace in that range: cut after 201 characters, or before an '&' in the last five;
      // an '&' at 197 gives 201-197=4, so the cut is at 197.
      if (i < iWidth-iBreakZone) {
        i = iWidth + 1;
        int j = s.substring(0, i).lastIndexOf("&");
        if ((i-j) < 6) {
          i = j;
        }
        lines = lines + s.substring(0, i);
        s = iEOL + indent + "&bksp;" + s.substring(i);
      } else {
        lines = lines + s.substring(0, i);
        s = iEOL + indent + s.substring(i+1);
      }
    }
    return lines;
  }
}
