package mlib;

import java.io.File;


public class MFileSpec {

   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Public class functions
   //

   public static String spec(MO mo, String fn) throws MException {

	   return spec(mo, null, fn);
   }
   
   public static String spec(String fn) throws MException {

	   return spec(null, null, fn);
   }

   /**
    * Replaces [timestamp] and adds .txt if there is no extension. Bare or relative names go under
    * the home arg plus dir, so "log" with dir "out" gives home/out/log.txt; without mo they stay
    * relative to the working directory.
    */
   public static String spec(MO mo, String dir, String fn) throws MException {
	   
	      if (fn.indexOf("[timestamp]") != -1) {
	    	  String timestamp = MDate.timeStamp(mo);	    	  	    	  
	    	  fn = fn.replaceAll("\\[timestamp\\]", timestamp);	    	    
	      }

	      MFileName name = new MFileName(fn);
	      if (!name.hasExt()) {
	         name.addExt("txt");
	      }
	      if (mo != null  &&  (!name.hasPath()  ||  name.hasRelativePath())) {
	         name.addPath(mo.getArg("home") + ((dir != null) ? (File.separatorChar + dir) : ""));
	      }

	      return name.getPath();
	   }
}
