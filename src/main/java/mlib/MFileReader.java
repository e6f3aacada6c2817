/*
 * Reads lines from a list of files under a home directory as if they were one stream. Files are
 * opened in array order, and each is marked done by prefixing [X] to its entry in the caller's
 * array. Text is pulled in chunks of iBufferLength bytes into a pending string, which nextLine
 * cuts at each LF.
 */
package mlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;


public class MFileReader {

   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Private instance variables
   //

   private int
      iBufferLength = 10000;

   private String
      iHome,
      iBuffer = "";

   private String[]
      iFiles;

   private FileInputStream
      iFIN;


   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Constructor
   //

   public MFileReader(String home, String[] fileNames) {

      iHome = home;
      iFiles = fileNames;
   }


   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Public instance functions
   //

   public int getBufferLength() {
      return iBufferLength;
   }
   
   public void setBufferLength(int i) {
      iBufferLength = i;
   }


   /**
    * Trimming drops a trailing CR and any surrounding spaces. null means every file is read and no
    * text is left.
    */
   public String nextLine() throws IOException {

      int
         i;

      // Reads on until a LF is found or every file is read; each file's last line ends in a LF.
      while ((i = iBuffer.indexOf("\n")) == -1) {
         // No LF in buffer. Read some more
         if (!read())  return null;
      }

      String line = this.iBuffer.substring(0, i).trim();
      this.iBuffer = this.iBuffer.substring(i + 1);

      return line;
   }

   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Private instance functions
   //

   private boolean read() throws FileNotFoundException, IOException {

      int
         i,
         c;
      String
         iBuffer;
      StringBuilder
         b;

      // A null stream means the last file ended, so open moves to the next unmarked one. false
      // comes back only when none is left.
      if (iFIN == null)  open();
      if (iFIN == null)  return false;

      i = 0;
      // setLength lets setCharAt fill positions up to iBufferLength; at end of file the length is
      // cut back to what was read.
      b = new StringBuilder(iBufferLength);
      b.setLength(iBufferLength);

      while (true) {

         c = iFIN.read();
         if (c == -1) {
            // EOF
            iFIN.close();
            iFIN = null;
            b.setLength(i);
            break;
         }

         b.setCharAt(i++, (char)c);

         if (i == iBufferLength) {
            break;
         }
      }

      iBuffer = this.iBuffer;
      this.iBuffer = iBuffer + b.toString();
      // At end of file a LF is added unless one is there, so a file's last line is not joined to
      // the next file's first. File "a\r\nb" and then file "c" give a, b and c.
      if (iFIN == null && this.iBuffer.length() > 0 && !this.iBuffer.endsWith("\n"))
         this.iBuffer += "\n";
      return true;
   }


   private void open() throws FileNotFoundException {

      String
         fileSpec;

      fileSpec = null;

      // Entries already starting with [X] are skipped. Since the array is changed in place, a
      // second reader over the same array skips those files too.
      for (int i = 0; i < iFiles.length; i++) {
         String s =  iFiles[i];
         if (!s.startsWith("[X]")) {
            fileSpec = iHome + File.separatorChar + s;
            iFiles[i] = "[X]" + iFiles[i];
            break;
         }
      }

      if (fileSpec == null)  return;

      System.out.println("###### Opening " + fileSpec);
      iFIN = new FileInputStream(fileSpec);
   }

}
