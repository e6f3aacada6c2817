/*
 * Splits a path into separator-delimited segments and answers questions about its name, extension,
 * parent and drive. Paths containing / are split on /, others on the platform separator, while
 * parents are rebuilt with the platform separator. The static helpers build a throwaway instance
 * for one call.
 */
package mlib;

import java.io.File;

public class MFileName {

String iPath;
String[] iArray;
public MFileName(String name) {

	iPath = name;
	iArray = nameArray(name);
}

public String getPath() {
   return iPath;
}

public String[] getArray() {
   return iArray;
}

public String getName() {
   return iArray[iArray.length - 1];
}

/**
 * Cuts at the first dot, so a.tar.gz gives a, and getExt gives tar.gz.
 */
public String getNameNoExt() {
   String fileName = getName();
   int i = fileName.indexOf(".");
   if (i == -1) {
      return fileName;
   }
   return fileName.substring(0, i);
}

/**
 * A dot at index 0 doesn't count, so .profile has no extension.
 */
public boolean hasExt() {
   String fileName = getName();
   int i = fileName.indexOf(".");
   if (i > 0) {
      return true;
   }
   return false;
}

public String getExt() {
   String fileName = getName();
   int i = fileName.indexOf(".");
   if (i == -1) {
      return null;
   }
   return fileName.substring(i + 1);
}

public String addExt(String ext) {
   iPath += "." + ext;
   iArray = nameArray(iPath);
   return iPath;
}

public String changeExt(String ext) {
   iPath = iPath.substring(0, iPath.lastIndexOf("."));
   iPath += "." + ext;
   iArray = nameArray(iPath);
   return iPath;
}


public String getParent() {
	return getParent(1);
}

/**
 * Joins all but the last p segments. An absolute path splits with an empty first segment, so with
 * / as separator, /a/b/c.txt builds //a/b before the leading // is cut to /a/b. A bare name gives
 * "".
 */
public String getParent(int p) {
   int i = iArray.length;
   String path = "";
   for (int j = 0; j < (i - p); j++) {
      if (!path.equals("")  ||  (iArray[0].equals("") && path.equals(""))) {
         path += File.separatorChar;
      }
      path += iArray[j];
   }
   return path.replaceFirst("^//", "/");
}


public boolean hasPath() {

	return !getParent().equals("");
}



public boolean hasRelativePath() {
	if (hasPath()  &&  (iArray[0].equals(".")  ||  iArray[0].equals("..")))
		return true;
	return false;
}

public void addPath(String path) {

	iPath = path + File.separatorChar + iPath;
	iArray = nameArray(iPath);
}

/**
 * Returns the last segment, or the one before it when the last has an extension: a/b/c.txt gives
 * b.
 */
public String getFolder() {
	int p = iArray.length;
	if (hasExt()) {
		p--;
	}
	return iArray[p - 1];
}

public boolean hasDrive() {
	if (iPath.charAt(1) == ':')  return true;  else  return false;
}

public String getDrive() {
	if (!hasDrive()) return null;
	return iPath.substring(0, 1);
}

/**
 * String.split drops trailing empty strings, so a/b/ gives [a, b].
 */
public static String[] nameArray(String s) {
   if (s == null) return null;

   // On Windows, if the path uses / trust the user that
   // they know what they are doing.
   if (s.contains("/")) return s.split("/");
   
   String fsc = "" + File.separatorChar;
   if (fsc.equals("\\")) {
      fsc = "\\\\";  // a lone backslash is not a valid regex
   }
   
   return s.split(fsc);
}

public static String getName(String s) {
	return new MFileName(s).getName();
}

public static String getNameNoExt(String s) {
	return new MFileName(s).getNameNoExt();
}

public static boolean hasExt(String s) {
	return new MFileName(s).hasExt();
}

public static String getExt(String s) {
	return new MFileName(s).getExt();
}

public static String getParent(String s) {
	return new MFileName(s).getParent();
}

public static String getParent(String s, int p) {
	return new MFileName(s).getParent(p);
}

public static boolean hasPath(String s) {
	return new MFileName(s).hasPath();
}

public static boolean hasRelativePath(String s) {
	return new MFileName(s).hasRelativePath();
}

public static String getFolder(String s) {
	return new MFileName(s).getFolder();
}

public static boolean hasDrive(String s) {
	return new MFileName(s).hasDrive();
}

public static String getDrive(String s) {
	return new MFileName(s).getDrive();
}

/**
 * Replaces [drive] with the first char of the working directory, which on Windows is its drive
 * letter, and turns each ::] into :.
 */
public static String resolveDrive(String s) {

	String drive = System.getProperty("user.dir").substring(0, 1);

	s = s.replaceAll("\\[drive\\]", drive);
	s = s.replaceAll("\\:\\:]", "\\:");

	return s;
}

}
