/*
 * Turns one tag's text, such as "<item id="3"/>", into a type, a name and arguments, and supplies
 * the scanners XMLReader uses to cut the next tag or text run off the document. The argument store
 * is created lazily by the argument methods.
 */
package mlib;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// class to parse an XML tag into an object.
public class XMLTag implements MArgsInterface {
  public final static int STARTTAG = 0;
  public final static int EMPTYELEMENT = 1;
  public final static int ENDTAG = 2;
  protected int iType;
  private String iName;
  private MArgs iArgs;

  public XMLTag(MString s, boolean caseSensitiveArgs) throws MException {
    parse(s, caseSensitiveArgs);
  }

  public void parse(MString s, boolean caseSensitiveArgs) throws MException {
    // Such a tag has both end and empty-element delimiters, so its type cannot be chosen.
    if (s.startsWith("</") && s.endsWith("/>")) {
      throw new MException("Tag " + s.getValue() + " has an invalid format");
    }
    // Cut widths follow the delimiters: "</x>" loses 2 and 1 characters, "<x/>" loses 1 and 2,
    // "<x>" loses 1 and 1.
    if (s.startsWith("</")) {
      s.cutHead(2);
      s.cutTail(1);
      setType(ENDTAG);
    } else if (s.endsWith("/>")) {
      s.cutHead(1);
      s.cutTail(2);
      setType(EMPTYELEMENT);
    } else {
      s.cutHead(1);
      s.cutTail(1);
      setType(STARTTAG);
    }
    setName(MStringReader.nextWord(s));
    setArgs(s, caseSensitiveArgs);
  }

  public void setType(int i) {
    iType = i;
  }

  public int getType() {
    return iType;
  }

  public void setName(String name) {
    iName = name;
  }

  public String getName() {
    return iName;
  }

  public void setCaseSensitiveArgs(boolean b) {
    if (iArgs == null) {
      iArgs = new MArgs();
    }
    iArgs.setCaseSensitiveArgs(b);
  }

  public void setArg(String name, String value) {
    if (iArgs == null) {
      iArgs = new MArgs();
    }
    iArgs.setArg(name, value);
  }

  public void setDefaultArg(String name, String value) {
    if (iArgs == null) {
      iArgs = new MArgs();
    }
    if (!hasArg(name)) {
      iArgs.setDefaultArg(name, value);
    }
  }

  public void addArg(String name, String value) {
    if (iArgs == null) {
      iArgs = new MArgs();
    }
    iArgs.addArg(name, value);
  }

  public String removeArg(String name) throws MException {
    if (name == null || name.equals("")) {
      return null;
    }
    if (iArgs == null) {
      return null;
    }
    return iArgs.removeArg(name);
  }

  public boolean hasArg(String name) {
    if (iArgs == null) {
      return false;
    }
    return iArgs.hasArg(name);
  }

  public String getArg(String name) {
    if (iArgs == null) {
      return null;
    }
    return iArgs.getArg(name);
  }

  public String getArg(String name, String defaultValue) {
    if (iArgs == null) {
      return defaultValue;
    }
    return iArgs.getArg(name, defaultValue);
  }

  public void mergeArgs(MArgs args) {
    if (iArgs == null) {
      iArgs = new MArgs();
    }
    iArgs.mergeArgs(args);
  }

  public boolean hasArgs() {
    if (iArgs != null && iArgs.size() > 0) {
      return true;
    }
    return false;
  }

  public int argsSize() {
    return (iArgs == null) ? 0 : iArgs.size();
  }

  public MArgs getArgs() {
    return iArgs;
  }

  /**
   * Detaches the store, so later reads see no arguments, and returns its list map.
   */
  public MListMap removeArgs() {
    MArgs args = iArgs;
    iArgs = null;
    return args == null ? null : args.getArgs();
  }

  public void setArgs(MString list, boolean caseSensitiveArgs) throws MException {
    // Blank text leaves iArgs unchanged, possibly null; the case flag applies only when the store
    // is created here.
    if (list.getValue().trim().equals("")) {
      return;
    }
    if (iArgs == null) {
      iArgs = new MArgs();
      iArgs.setCaseSensitiveArgs(caseSensitiveArgs);
    }
    iArgs.loadList(list);
  }

  public static String nextTag(MString s, boolean containsQuotes) {
    s.trim();
    // CDATA is not a tag; null sends the reader on to nextTagData.
    if (s.startsWith("<![CDATA[")) {
      return null;
    }
    // Requiring '>' at index 2 or later rejects "<>"; the text through '>' is cut off s and
    // returned.
    if (s.startsWith("<") && s.indexOf(">") >= 2) {
      int i;
      if (containsQuotes) {
        i = MString.indexOfChar(s.getValue(), '>');
      } else {
        i = s.indexOf(">");
      }
      return s.cutHead(i + 1);
    }
    return null;
  }

  public static String nextTagData(MString s, boolean containsQuotes) {
    if (s.startsWith("<![CDATA[")) {
      // The cut runs through "]]>", then the 9-character "<![CDATA[" and 3-character "]]>" are
      // stripped; an empty section gives null.
      int endIndex = s.indexOf("]]>");
      String value = s.cutHead(endIndex + 3).trim();
      value = value.substring(9, value.length() - 3);
      return value.equals("") ? null : value;
    }
    // Finds the first '<' not preceded by a backslash; for "a\<b<c>" the '<' at 2 is escaped, so i
    // becomes 4 and "a\<b" is returned.
    int i = -1;
    do {
      // each pass searches on after an escaped '<'
      if (containsQuotes) {
        i = MString.indexOfChar(s.getValue(), '<', i + 1);
      } else {
        Matcher m = Pattern.compile("<[^>]").matcher(s.getValue());
        i = m.find(i + 1) ? m.start() : -1;
      }
      if (i == -1) {
        i = s.length();
        break;
      }
    } while (i != 0 && s.charAt(i - 1) == '\\');
    String value = s.cutHead(i).trim();
    return !value.equals("") ? value : null;
  }
}
