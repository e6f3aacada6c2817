/*
 * Reads whole files into strings and writes strings or bytes to files. Reading maps each byte to
 * one char. The text can then go through MFDirectives, using the file's parent directory as the
 * base for includes. Writing gathers printed text in a StringBuilder and flushes it to one
 * FileOutputStream, which open creates once along with any missing parent directories. save must
 * be called to flush what is left and close that stream; the static helpers wrap these steps in
 * one call and turn failures into MException.
 */
package mlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;


public class MFile {

   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Static public functions
   //

   public static String read(File file) throws MException {
      try {
         return new MFile().readFile(file).toString();
      } catch (Exception e) {
         throw new MException(e);
      }
   }

   public static String read(String fileSpec) throws MException {
      return new MFile(fileSpec).contents(null, false);
   }

   /**
    * Directives run only when mo is non-null; with null the text comes back as read.
    */
   public static String read(MO mo, String fileSpec) throws MException {
      return new MFile(fileSpec).contents(mo, mo != null);
   }

   public static void write(String fileSpec, String s) throws MException {
      MFile mf = new MFile(fileSpec);
      mf.print(s);
      mf.save();
   }

   /**
    * The stream is closed in finally, so a failed open or write still closes it.
    */
   public static void write(String fileSpec, byte[] bytes) throws MException {
      MFile mf = new MFile(fileSpec);
      try {
         mf.open();
         mf.write(bytes);
      } catch (Exception e) {
         throw new MException(e);
      } finally {
         mf.close();
      }
   }


   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Protected instance variables
   //

   protected String
      iFileSpec,
      iPath;


   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Private instance variables
   //

   private int
      iBufferSize = 10000;

   private StringBuilder
      iBuffer;

   private FileOutputStream
      iFileOutputStream;

   private String
      iContents;


   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Constructor
   //

   public MFile() {
   }

   public MFile(String fileSpec) {
      iFileSpec = fileSpec;
      iPath = MFileName.getParent(fileSpec);
   }


   ////////////////////////////////////////////////////////////////////////////////////
   //
   //  Public instance functions
   //

   public void printLn(String s) throws MException {

      print(s + "\r\n");
   }

   public void printLn() throws MException {

      printLn("");
   }


   /**
    * Flushes once the buffer passes 90% of iBufferSize: with the default 10000, that is at more
    * than 9000 chars. readFile replaces iBufferSize with the file length plus 100, so reading into
    * this instance moves the flush point.
    */
   public void print(String s) throws MException {

      if (iBuffer == null) {
         iBuffer = new StringBuilder(iBufferSize);
      }

      iBuffer.append(s);

      if (iBuffer.length() > (iBufferSize * 0.9)) {
         flush();
      }
   }


   /**
    * Later flushes write to the same open stream and so follow what earlier flushes wrote. iBuffer
    * is dropped only after the write succeeds, and the next print starts a new one.
    */
   public void flush() throws MException {

      if (iBuffer == null) {
         return;
      }

      try {
         open();
         write(iBuffer.toString());
         iBuffer = null;
      } catch (Exception e) {
         throw new MException(e);
      }
   }


   public String getFileSpec() {

      return iFileSpec;
   }


   public void save() throws MException {

      flush();
      close();
   }


   /**
    * The raw text is read once and kept in iContents; with MFDirectives set, directives run on it
    * with iPath as the include base.
    */
   public String contents(MO mo, boolean MFDirectives) throws MException {

      if (iContents == null) {
         try {
            iContents = readFile().toString();

            if (MFDirectives) {
               return MFDirectives(mo, iPath, iContents);
            }
         } catch (Exception e) {
            throw new MException(e.toString());
         }
      }

      return iContents;
   }

   /**
    * The non-greedy pattern removes each <!-- ... --> comment on its own, across line breaks,
    * before directives see the text, so a directive inside a comment is dropped.
    */
   public static String MFDirectives(MO mo, String p, String s) throws MException {

      // Remove comments
      s = s.replaceAll("<!--[\\s\\S]+?-->", "");

      // Run MFileDirectives
      return MFileDirectives.proc(mo, p, s);
   }

   public StringBuilder buffer() throws MException {
      try {
         return readFile();
      } catch (Exception e) {
         throw new MException(e.toString());
      }
   }

   private StringBuilder readFile() throws FileNotFoundException, IOException {

      File f1 = new File(iFileSpec);
      return readFile(f1);
   }

   /**
    * Sizing the builder to the file length plus 100 spares it from growing. It replaces iBuffer,
    * so any unflushed printed text is discarded.
    */
   private StringBuilder readFile(File file) throws FileNotFoundException, IOException {

      iBufferSize = (int) file.length() + 100;
      iBuffer = new StringBuilder(iBufferSize);

      FileInputStream is = new FileInputStream(file.getPath());

      read(is, iBuffer);

      is.close();
      return iBuffer;
   }

   /**
    * Copies the stream one byte at a time, each byte becoming one char in 0..255, through a
    * 1000-char chunk that is appended when full. For 2500 bytes, two full chunks are appended,
    * then the last one cut to 500 at end of stream.
    */
   public static void read(InputStream is, StringBuilder buffer) throws IOException {

      int c, i = 0;
      StringBuilder b = null;
      while (true) {
         if (b == null) {
            b = new StringBuilder(1000);
            b.setLength(1000);
         }
         c = is.read();

         if (c == -1) {
            b.setLength(i);
            break;
         }
         b.setCharAt(i++, (char) c);
         if (i == 1000) {
            try {
               buffer.append(b);
            } catch (Exception e) {
               e.printStackTrace();
            }
            i = 0;
            b = null;
         }
      }

      // Add the dregs
      if (b != null) {
         buffer.append(b);
      }
   }


   /**
    * Opens only once per instance. FileOutputStream replaces an existing file's contents, and
    * mkdirs first creates the parent path so writing into a new folder works.
    */
   private void open() throws FileNotFoundException {

      if (iFileOutputStream == null) {
         File f = new File(MFileName.getParent(iFileSpec));
         f.mkdirs();
         iFileOutputStream = new FileOutputStream(iFileSpec);
      }
   }

   private void write(String s) throws IOException {

      for (int i = 0; i < s.length(); i++) {
         iFileOutputStream.write(s.charAt(i));
      }
   }

   private void write(byte[] bytes) throws IOException {

      for (int i = 0; i < bytes.length; i++) {
         iFileOutputStream.write(bytes[i]);
      }
   }

   private void close() throws MException {

      try {
         if (iFileOutputStream != null) {
            iFileOutputStream.close();
         }
      } catch (Exception e) {
         throw new MException(e);
      }
   }
   
   public File getFile() {
	   return new File(iFileSpec);
   }
}
