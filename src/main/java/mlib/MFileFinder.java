/*
 * Looks for an existing file by trying a list of places relative to a root, and returns an MFile
 * for the first spec that exists, or null. Nothing is read.
 */
package mlib;

import java.io.File;

public class MFileFinder {

public static MFile find(String root, String[] places, String s) {
   for (String p: places) {
      MFile file = MFileFinder.find(root, p, s);
      if (file != null) {
         System.out.println("[MFileFinder] Found: " + file.getFileSpec());
         return file;
      }
   }

   return null;
}

public static MFile find(String root, String fileName) {
   String fileSpec = root + File.separatorChar + fileName;
   return find(fileSpec);
}

/**
 * A place containing a separator is used on its own rather than under root. "." and "" mean root
 * itself, and ".." means its parent.
 */
public static MFile find(String root, String p, String fileName) {
   if (p == null) return null;

   if (fileName == null) {
      return find(root + File.separatorChar + p);
   }
   
   if (MFileName.hasPath(p)) {
      return find(p + File.separatorChar + fileName);
   } else if (p.equals("."))  {
      return find(root + File.separatorChar + fileName);
   } else if (p.equals("..")) {
      return find(MFileName.getParent(root) + File.separatorChar + fileName);
   } else if (p.equals("")) {
      return find(root + File.separatorChar + fileName);
   } else {
      return find(root + File.separatorChar + p + File.separatorChar + fileName);
   }
}
/**
 * A name without an extension is treated as a directory, and its parent must be listable before
 * the existence check.
 */
public static MFile find(String fileSpec) {
   MFileName mfn = new MFileName(fileSpec);
   if (!mfn.hasExt()) {
	   // Simple directory name ... make sure it exists
	   String p = mfn.getParent();
	   File[] files = MFileView.view(p);
	   if (files == null)  return null;
   }
   if (!MFileView.exists(fileSpec)) {
      return null;
   }
   
   return new MFile(fileSpec);
}

/**
 * Looks up each place itself under root and returns the directory of the first one found: for
 * conf/app.ini that is root/conf.
 */
public static String findDirectory(String root, String[] places) {
	MFile x = find(root, places, null);
	if (x == null) return null;
	MFileName mfn = new MFileName(x.getFileSpec());
	return mfn.getParent();
}

}
