/*
 * Expands template directives in a text using the args of an MO. proc runs three passes over the
 * shared text, each repeated until it finds nothing: [#arg name#] substitution, then
 * [#if]/[#elseif]/[#else]/[#endif] selection, then [#include file#] splicing. Because args run
 * first, arg values can make up include names. Each match is replaced in place and the next search
 * starts again from the beginning. Included text comes from a local file or else from resource
 * loaders listed in the MO's args, which are created by reflection and kept as session objects.
 */
package mlib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class MFileDirectives extends MLogic {

   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Public class functions
   //

   public static String proc(MO mo, String p, String s) throws MException {

      MFileDirectives d = new MFileDirectives(mo);
      d.proc(p, s);
      return d.getResult();
   }

   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Constructor
   //

   public MFileDirectives(MO mo) {

      super(mo);
   }


   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Public functions
   //

   public void proc(String p, String s) throws MException {

      iPath = p;
      iText = s;

      while (args());  // [#arg name#]
      while (cond());  // [#if ...]
      while (incl());  // [#include ...]
   }

   public String getResult() {

      return iText;
   }


   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Private functions
   //

   private boolean args() throws MException {

      if (mo() == null) {
         return false;
      }

      int
         i, j;
      String
         arg;

      // Only the first marker is replaced per call; the name runs from after the 6-char "[#arg "
      // to the next "#]". Without an MO, markers stay as they are.
      i = iText.indexOf("[#arg ");
      if (i == -1) {
         return false;
      }

      j = iText.indexOf("#]", i);
      arg = iText.substring(i + 6, j);

      iText = iText.substring(0, i)  +  mo().getArg(arg)  +  iText.substring(j + 2);

      return true;
   }

   private boolean cond() throws MException {

      if (mo() == null)  return false;
      
      // Takes the first [#endif] and the last [#if before it, which is the innermost block, so
      // nesting resolves inside out. In "[#if a=1][#if b=2]x[#endif]y[#endif]" the b block goes
      // first.
      int iEndIf = iText.indexOf("[#endif]");      
      if (iEndIf == -1) return false;      

      int iIf = iText.substring(0, iEndIf).lastIndexOf("[#if ");      
      String s = iText.substring(iIf, iEndIf);      

      // Look for [#else] and trim s at that point
      String sElseText = "";
      // The else text is cut off before elseif splitting, so the last elseif's text ends where
      // [#else] starts.
      int iElse = s.indexOf("[#else]");      
      if (iElse != -1) {
         sElseText = s.substring(iElse + 7);
         s = s.substring(0, iElse);
      }

      // See if we have any [#elseif] statements. Add these to m:
      // condition and matching text
      MListMap m = new MListMap();      
      while (true) {
         // Elseif sections are peeled off from the end of the block and put in front, so m keeps
         // document order. Each condition runs to the first "]", so a condition cannot contain
         // "]".
         int iElseIf = s.lastIndexOf("[#elseif ");      
         if (iElseIf == -1)  break;      
         int i = s.indexOf("]", iElseIf);      
         // elseif condition
         String sElseIfCond = s.substring(iElseIf + 9, i);      
         // elseif text
         String sElseIfText = s.substring(i + 1);      
         m.add(0, sElseIfCond, sElseIfText);      
         //  Trim off this elseif section
         s = s.substring(0, iElseIf);      
      }        
         
      // We now have 'if' bit        
      int i = s.indexOf("]");      
      // The condition runs from after the 5-char "[#if " to the first "]", and the if text runs
      // from there to the first elseif.
      String sIfCond = s.substring(5, i);      
      String sIfText = s.substring(i + 1);      
      boolean b;
      
      // iEndIf + 8 covers the 8-char [#endif], so the whole block from [#if on is replaced by the
      // chosen text.
      b = ifBlock(sIfCond, sIfText, iIf, iEndIf + 8);

      // If if was not true then look for first true elseif
      for (int j = 0; (j < m.size()) && !b; j++) {
         b = ifBlock(m.getKey(j), (String) m.getObject(j), iIf, iEndIf + 8);
      }

      // When no branch holds, the block becomes the else text, or disappears when there is no
      // [#else].
      if (!b) {
         // Else
         rep(sElseText, iIf, iEndIf + 8);

      }

      if (iText.indexOf("[#endif]") != -1) {
         return true;
      }
      return false;
   }
   

   private boolean ifBlock(String cond, String text, int i1, int i2) throws MException {

      if (!evalBool(cond)) {
         return false;
      }

      // So we have a true 'if' (or 'elseif'). Run it
      rep(text, i1, i2);
      return true;
   }
   

   private boolean evalBool(String s) throws MException {

      // Each string MBooleanEval hands to the callback is compared by evaluate against this
      // instance's mo().
      MBooleanEval mbe = new MBooleanEval(new MBooleanEval.MBECallback() {
         @Override
         public boolean eval(String s) throws MException {
            return MFileDirectives.this.evaluate(s);
         }
      });
      return mbe.eval(s);
   }

   private boolean evaluate(String s1) throws MException {

      MO mo = mo();
      return evaluate(mo, s1);
   }

   /**
    * Compares the arg named left of the operator with the literal on the right, ignoring case. A
    * missing arg counts as "", and quotes around the literal are removed. For lang = "EN" with arg
    * lang "en", = gives true and != false.
    */
   public static boolean evaluate(MO mo, String s1) throws MException {

      String
         op,
         v1,
         v2;
      String[]
         cs;

      op = op(s1);
      cs = s1.split(op);
      v1 = mo.getArg(cs[0].trim());  if (v1 == null)  v1 = "";
      v2 = cs[1].trim();
      
      if (v2.startsWith("\"")  &&  v2.endsWith("\""))  v2 = v2.substring(1, v2.length() - 1);
      
      if (op.equals("="  ) && v1.equalsIgnoreCase(v2))  return true;
      if (op.equals("!=" ) && !v1.equalsIgnoreCase(v2))  return true;
      if (op.equals("~=" ) && like(v1, v2))  return true;

      return false;
   }

   /**
    * != and ~= are tested before = because both contain =; otherwise "a!=b" would split on = and
    * keep the ! in the arg name.
    */
   private static String op(String s) throws MException {

      if (s.contains("!=")) {
         return "!=";
      } else if (s.contains("~=")) {
         return "~=";
      } else if (s.contains("=")) {
         return "=";
      }

      throw new MException("[MFileDirectives][Op] Error: invalid operator in " + s);
   }
   
   /**
    * Lower-cases both sides. With no * the pattern may occur anywhere; a trailing * means prefix,
    * a leading * means suffix, and one inner * means both, so ab*yz matches abxyz. A pattern such
    * as a*b*c splits into three parts and throws.
    */
   private static boolean like(String s1, String s2) throws MException {
      
      s1 = s1.toLowerCase();
      s2 = s2.toLowerCase();
      
      if (!s2.contains("*")) {
         // Normal like
         return s1.contains(s2);
      } else if (s2.endsWith("*")) {
         // Only ends with *
         return s1.startsWith(s2.substring(0, s2.length() - 1));
      } else if (s2.startsWith("*")) {
         // Only starts with *
         return s1.endsWith(s2.substring(1));
      }

      // Pattern is in terms xxx*yyy
      String[] ss = s2.split("\\*");
      if (ss.length != 2) {
         throw new MException("[MFileDirectives][Like] Error: invalid wildcards in " + s2);
      }
      if (s1.startsWith(ss[0]) && s1.endsWith(ss[1])) {
         return true;
      }
      return false;
   }

   private void rep(String text, int i1, int i2) {

      iText = iText.substring(0, i1)  +  text  +  iText.substring(i2);
   }


   /**
    * Handles the first include per call; the spec runs from after the 10-char "[#include " to the
    * next "#]".
    */
   private boolean incl() throws MException {

      int
         i, j;
      String
         fs, c, r;
      Pattern
         p;
      Matcher
         m;
      HashMap<String,String>
         reps;

      i = iText.indexOf("[#include ");
      if (i == -1) {
         return false;
      }

      j = iText.indexOf("#]", i);
      fs = iText.substring(i + 10, j);

      // Check for replace directives, starting ...
      // in the form %%999=.*
      p = Pattern.compile("%%[0-9]+=\\S+ ");
      // Each %%n=value pair needs a space after it. So "[#include part.html %%1=red %%2=big #]"
      // yields both pairs, and the name is cut at its first space to part.html.
      m = p.matcher(fs);
      reps = new HashMap<String,String>();
      while (m.find()) {
         r = m.group().trim();
         int e1 = r.indexOf("=");
         reps.put(r.substring(0, e1), r.substring(e1 + 1));
      }

      if (reps.size() > 0) {
         // Remove everything after first space
         fs = fs.substring(0, fs.indexOf(" "));
      }

      // Bare names and ./ or ../ paths are taken relative to the directory of the text being
      // processed.
      if (!MFileName.hasPath(fs)  ||  MFileName.hasRelativePath(fs)) {
         fs = iPath + File.separatorChar + fs;
      }
      // A local file, or a stream from a loader, goes through directives with its own directory as
      // base before the replaces run. A String from a loader is used as it comes.
      c = contents(mo(), fs.trim(), true);

      // Run replaces
      for (Map.Entry<String,String> e : reps.entrySet()) {
         // replaceAll treats the key as a regex and the value as a replacement, so $ and \ in a
         // value are special. %%1 doesn't take the start of %%10.
         c = c.replaceAll(e.getKey() + "(?![0-9])", e.getValue());
      }

      // The next call searches the spliced text again, so any include still in it resolves against
      // this text's iPath.
      iText = iText.substring(0, i)  +  c  +  iText.substring(j + 2);

      return true;
   }

   public static String contents(MO mo, String fs, boolean MFDirectives) throws MException {
	   
      String resources;

      // A local file takes priority over the resource loaders
      if (MFileView.exists(fs)) {
         return new MFile(fs).contents(mo, MFDirectives).trim();
      } else {
         // With arg dev-mode Y (any case), xf-resources-dev is read first, falling back to
         // xf-resources. The value is a ;-separated list tried in order, and the first loader that
         // returns the name wins.
         String devSuffix = mo.getArg("dev-mode", "N").equalsIgnoreCase("Y") ? "-dev" : "";
         resources = mo.getArg("xf-resources" + devSuffix);
         if (resources == null) resources = mo.getArg("xf-resources");
         String[] rs = resources == null ? new String[0] : resources.split(";");

         String[] ss1;
         for (String r : rs) {
            // Splitting a drive path like C:\ on ":" would break it at the drive, so such an entry
            // goes whole to xfserver.ResourceLoader. Other entries split into loader class and
            // path list, of which only the first two parts are used.
            if (Pattern.compile("^[A-Z]:\\\\").matcher(r).find()) {
               // r is a drive path - assume default ResourceLoader
               ss1 = new String[] {"xfserver.ResourceLoader", r};
            } else {
               // r is a ResourceLoader name and path
               ss1 = r.split(":");
            }
            String contents = contents_viaResourceLoader(mo, fs, MFDirectives, ss1[0], ss1[1]);
            if (contents != null) return contents.trim();
         }
      }
      String name = MFileName.getName(fs);
      throw new MException("Error: [MFileDirectives] Resource " + name + " not found in " + resources);
   }


   private static String contents_viaResourceLoader(MO mo, String fs, boolean MFDirectives, String resourceLoaderName, String pathList) throws MException {
      
      // One loader per class name is kept in the MO's session, created on first use through its
      // public no-argument constructor.
      MResourceLoader mrl = (MResourceLoader)mo.getSessionObject(resourceLoaderName);
      if (mrl == null) {
         try {
            Constructor<?> c = Class.forName(resourceLoaderName).getConstructor();
            mrl = (MResourceLoader)c.newInstance();
            mo.setSessionObject(resourceLoaderName, mrl);
         } catch (Exception e) {
            throw new MException(e.toString());
         }
      }

      // Only the file name reaches the loader; the directories in fs are dropped, and the path
      // list decides where to look. A null result lets the caller try the next entry.
      String name = MFileName.getName(fs);  // Name from path
      Object resource = mrl.load(mo, pathList, name);
      if (resource == null) return null;
    
      if (resource instanceof String) {
         return (String)resource;
      }
      else  {
         // Any result other than a String is cast to InputStream, read one byte per char, closed,
         // and run through directives when asked.
         InputStream is = (InputStream)resource;
         StringBuilder b = new StringBuilder();
         try {
            MFile.read(is, b);
            is.close();
         } catch (IOException e) {
            throw new MException(e);
         }
         String s = b.toString();
         if (MFDirectives) s = MFile.MFDirectives(mo, MFileName.getParent(fs), s);
         return s;
      }
   }

   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Instance variables
   //

   private String
      iPath,
      iText;


}
