/*
 * Writes and reads zip archives through a chain of buffered, checksummed file streams. Each
 * instance is meant for one direction: openZipForWriting must come before add and addText, and
 * openZipForReading must come before getNext. Both directions share one copy buffer and the
 * Adler-32 checksum of the raw archive bytes. close ends whichever stream was opened.
 */
package mlib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class MZip {
private static final int iBufferSize = 2048 ;
/**
 * This buffer is shared by every copy in both directions, so one instance must not be used from
 * two threads.
 */
private byte myData[] = new byte[iBufferSize] ;	
private String iZipFileSpec ;
private FileOutputStream iFOS ;
private CheckedOutputStream iCheckedOS ;
private ZipOutputStream iZOS ;
private FileInputStream iFIS ;
private CheckedInputStream iCheckedIS ;
private ZipInputStream iZIS ;
	  
public void openZipForWriting (String zZipFileSpec) throws MException
{
	MFileView.verifyFilePath (zZipFileSpec) ;
		iZipFileSpec = zZipFileSpec ;
		try
		{
		iFOS = new FileOutputStream (zZipFileSpec) ;
		// The checksum sits between the file and the zip layer, so it covers the compressed
		// archive bytes, not the entry contents.
		iCheckedOS = new CheckedOutputStream (iFOS, new Adler32()) ;
		// Because the buffer sits above the checksum, getOutputStreamCheckSum counts only bytes
		// already flushed, and gives the whole file's value only after close.
		iZOS = new ZipOutputStream (new BufferedOutputStream (iCheckedOS)) ;
    }
    catch (Exception e)
    {
    	throw new MException (e) ;
    }
}

public void openZipForReading (String zZipFileSpec) throws MException
{
		iZipFileSpec = zZipFileSpec ;
    try
    {
		iFIS = new FileInputStream (zZipFileSpec) ;
    	// On reading, the checksum covers the archive bytes consumed so far.
    	iCheckedIS = new CheckedInputStream (iFIS, new Adler32()) ;
    	iZIS = new ZipInputStream (new BufferedInputStream (iCheckedIS)) ;
    }
    catch (Exception e)
    {
    	throw new MException (e) ;
    }
}

public void add (String zAddFileSpec, String zEntryFileSpec) throws MException
{
File myFile = new File (zAddFileSpec) ;
	// Directories recurse, so a whole tree becomes entries whose names mirror its relative layout
	// below zEntryFileSpec.
	if (myFile.isDirectory())
		addDirectory (zAddFileSpec, zEntryFileSpec) ;
	else
		addFile (zAddFileSpec, zEntryFileSpec) ;
}

private void addDirectory (String zAddFileSpec, String zEntryFileSpec) throws MException
{
File myDir = new File (zAddFileSpec) ;
	// An empty directory gets its own entry whose name ends in a separator. Without that entry it
	// would vanish from the archive.
	if (myDir.list().length == 0)
	{
		try
		{
			String mySpec = zEntryFileSpec + File.separatorChar ;
			iZOS.putNextEntry (new ZipEntry (mySpec)) ;
		}
		catch (Exception e)
		{
			throw new MException (e) ;
		}
	}
	else
	{	
		// Each child gets the same relative name appended to both the disk path and the entry
		// name.
		for (String myfName : myDir.list())
			add (zAddFileSpec + File.separatorChar + myfName, zEntryFileSpec + File.separatorChar + myfName) ;
	}
}

private void addFile (String zAddFileSpec, String zEntryFileSpec) throws MException
{
	try (FileInputStream myFIS = new FileInputStream (zAddFileSpec) ;
		BufferedInputStream myBIS = new BufferedInputStream (myFIS, iBufferSize))
	{
		ZipEntry myZipEntry = new ZipEntry (zEntryFileSpec) ;
		// putNextEntry closes any previous entry, so entries are written strictly one after
		// another.
		iZOS.putNextEntry (myZipEntry) ;
		int myCount ; 
		while ((myCount = myBIS.read (myData, 0, iBufferSize)) != -1)
			iZOS.write (myData, 0, myCount) ;
	} 
	catch (Exception e )
	{
		throw new MException (e) ;
	} 
}

public void addText (String zEntryFileSpec, String zText) throws MException
{
	try
	{  
		ZipEntry myZipEntry = new ZipEntry (zEntryFileSpec) ;
		iZOS.putNextEntry (myZipEntry) ;  
		// Uses the platform default charset, so the stored bytes depend on the machine that writes
		// them.
		byte[] myBytes = zText.getBytes() ;
		iZOS.write (myBytes, 0, myBytes.length) ;  
	}
	catch (Exception e)
	{
		throw new MException (e) ;
	} 
}

/**
 * Writes the next entry into zDir and returns its path, or null after the last entry.
 * The entry's folders are created; a folder entry only makes its folder.
 */
public String getNext (String zDir) throws MException
{
	try
	{
		return getNextFile (zDir) ;
	}
	catch (Exception e)
	{
		throw new MException (e) ;
	}
}

private String getNextFile (String zDir) throws IOException
{
	ZipEntry myZipEntry = iZIS.getNextEntry() ;
	if (myZipEntry == null)
		return (null) ;
// The entry name is joined to zDir as it stands, so it must be checked before anything is written.
String mySpec = zDir + File.separatorChar + myZipEntry.getName() ;
	// This check makes an entry such as "../x" throw IOException instead of being written outside
	// zDir.
	verifyWithinDir (zDir, mySpec, myZipEntry.getName()) ;
	if (myZipEntry.isDirectory())
	{
		new File (mySpec).mkdirs() ;
		return (mySpec) ;
	}
	// Parent folders are created because entries can name nested paths that have no folder entries
	// of their own.
	new File (mySpec).getParentFile().mkdirs() ;
FileOutputStream myFOS = new FileOutputStream (mySpec) ;
BufferedOutputStream myBOS = new BufferedOutputStream (myFOS, iBufferSize) ;
int myCount ;
	// read returns -1 at the end of the current entry, not of the archive, so each call copies
	// exactly one entry.
	while ((myCount = iZIS.read (myData, 0, iBufferSize)) != -1)
		myBOS.write (myData, 0, myCount) ;
	myBOS.flush() ;
	myBOS.close() ;
	myFOS.close() ;
	return (mySpec) ;	
}

private static void verifyWithinDir (String zDir, String zSpec, String zEntryName) throws IOException
{
// The trailing separator makes "/out" refuse a target of "/outside/x", which merely shares the
// prefix.
String myBasePath = new File (zDir + File.separatorChar).getCanonicalFile().getPath() ;
	if (myBasePath.endsWith (File.separator) == false)
		myBasePath = myBasePath + File.separator ;
// The canonical form resolves ".." and links, so the prefix test compares real locations.
String myTargetPath = new File (zSpec).getCanonicalFile().getPath() ;
	if (myTargetPath.startsWith (myBasePath) == false)
		throw new IOException ("Zip entry is outside of target directory: " + zEntryName) ;
}
	
/**
 * Closing the zip stream also closes the buffered, checked and file streams beneath it.
 */
public void close() throws MException
{
	try
	{
   	if (iZOS != null)
   		iZOS.close() ;
   	if (iZIS != null)
   		iZIS.close() ;
   	
	}
	catch (Exception e)
	{
    	throw new MException (e) ;	    		
	}
}

public String getZipFileSpec()
{
	return (iZipFileSpec) ;
}

/**
 * Valid only after openZipForWriting, and complete only after close.
 */
public long getOutputStreamCheckSum()
{
	return (iCheckedOS.getChecksum().getValue()) ;
}

/**
 * Valid only after openZipForReading.
 */
public long getInputStreamCheckSum()
{
	return (iCheckedIS.getChecksum().getValue()) ;
}

/**
 * Removes the archive at the path given to the last open call.
 */
public void delete()
{
	MFileView.delete (iZipFileSpec) ;
}

}
