package mlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 *  This class consists of public static methods that provide:
 *  <ol>
 *  <li> The ability to view and sort the files in a directory
 *  <li> utility methods for renaming, deleting, and copying files
 *  </ol>
 *  <br><br>
 *  See MFileSystemView for other related notes.
 *  
 */

public class MFileView
{

	/** Provides File-System-related operations for this platform */
	public static File[] view (File f)
	{
		// A missing path or a plain file gives null, not an empty array.
		if (!f.isDirectory())
		{
			return null;
		}

		MFileSystemView fsv = MFileSystemView.getFileSystemView();
		// Hidden files are always included here.
		File[] rs = fsv.getFiles(f, false);
		
		return rs;
		
	}

	/** Provides File-System-related operations for this platform */
	public static File[] view (String path)
	{
		File f = new File(path);
		
		if (!f.isDirectory())
		{
			return null;
		}
		
		return view(f);
	}
	
	
	 
	 
	/**
	 *  Sort the files in a directory and return them via a File array for consumption by the caller
	 */
	public static File[] sortedView(String path) throws MException
	{
		return filteredSortedView(path, null);
	}
	
	
	 
	/**
	 *  Sort the files in a directory and return them via a File array for consumption by the caller;
	 *  <br><br>
	 *  The filter argument is null (default) to include all files; otherwise the filter field is
	 * 	used to get a subset of the files in the directory. 
	 *  
	 *  @param path
	 *  @param filter
	 */
	public static File[] filteredSortedView(String path, String filter)
	{
		File[] files = MFileView.view(path);
		if (files == null)
			return new File[0];
		
		// TreeMap orders by String.compareTo, which is case-sensitive, so "B.txt" sorts before
		// "a.txt". Names within one directory are unique, so no entry is overwritten.
		TreeMap <String, File> m1 = new TreeMap<String,File> ();
		
		for (File f:files)
		{
			// The filter is a case-sensitive substring test, not a wildcard, so ".txt" also
			// matches "a.txt.bak".
			if (filter!=null && !f.getName().contains(filter))
				continue;
			
			m1.put(f.getName(), f);
		
		}
		File[] sortedFiles = new File[m1.size()];
		int i1 = 0;

		Iterator<Map.Entry<String, File>> itr = m1.entrySet().iterator();	
		while (itr.hasNext()) 
		{
			sortedFiles[i1++] = itr.next().getValue();
		}
		
		return sortedFiles;
	}
	
	

	/**
	 * Parallel to iReservedCharNames: entry i of one names entry i of the other, so both must keep
	 * the same length and order.
	 */
	public static final Character[] iReservedChars = new Character[] {'<','>',':','"','/','\\','|','?','*'};
	
	public static final String[] iReservedCharNames = new String[] {
		"less than",
		"greater than",
		"colon",
		"double quote",
		"forward slash",
		"backslash",
		"vertical bar",
		"question mark",
		"asterisk"
	};
	
	
	/**
	 *  Rename replace
	 */
	public static void rename(String fs1, String fs2, boolean replace) throws MException
	{
		// verifyFilePath also creates the source's parent directory as a side effect.
		fs1 = verifyFilePath(fs1);
		File f1 = new File(fs1);
		rename (f1, fs2, replace);
	}


	/**
	 *  Rename replace
	 */
	public static void rename(File f1, String fs2, boolean replace) throws MException
	{
		fs2 = verifyFilePath(fs2);
		
		// With replace false and an existing target, the outcome is left to renameTo, which varies
		// by platform. The delete result is not checked; a failed delete shows up as a failed
		// rename.
		if (exists(fs2))
		{
			if (replace)
			{
				File f2 = new File(fs2);
				f2.delete();
			}
		}

		boolean renamed = f1.renameTo(new File(fs2));
		if (!renamed)
		{
			throw new MException("[MFileView][Rename] Failed to rename "+f1.getPath()+" to "+fs2);
		}
	}


	
	
	/**
	 *  Delete the identified file or directory; a failed delete is not reported
	 */	
	public static void delete(String fs)
	{
		File f = new File(fs);
		delete (f);
	}
	
	
	/**
	 *  Delete the identified file or directory; a failed delete is not reported
	 */	
	public static void delete(File f)
	{
		// A non-empty directory is not removed; delete_all handles that.
		f.delete();
	}

	
	/** 
	 *  Delete the file, and its contents if it is a directory
	 * 
	 * @param fs
	 */	
	public static void delete_all(String fs)
	{
		File f = new File(fs);
		delete_all (f);
	}
	

	/**
	 *  Delete the identified file or directory and its contents
	 */	
	public static void delete_all (File f)
	{
		// Contents go first because File.delete fails on a non-empty directory.
		delete_contents (f);
		
		f.delete();
	}
	
	
	/**
	 *  Delete the contents of the identified directory
	 * 
	 */	
	public static void delete_contents(String fs)
	{
		File f = new File(fs);
		delete_contents (f);
	}
		
	
	/**
	 *  Delete the contents of the identified directory
	 * 
	 */	
	public static void delete_contents(File f)
	{
		if (f.isDirectory())
		{
			for (File e : f.listFiles()) 
			{
				delete_recursive(e);
			}
		}
	}
	
	
	
	/** 
	 *  Delete a directory and its contents
	 */
	private static void delete_recursive (File f)
	{
		// Depth first: children are removed before their parent.
		if (f.isDirectory())
		{
			for (File e : f.listFiles()) 
			{
				delete_recursive(e);
			}
		}

		f.delete();
    }


	/**
	 *  Copy the file fs1 to fs2
	 */	
	public static void copy(String fs1, String fs2) throws MException
	{
		fs1 = verifyFilePath(fs1);
		fs2 = verifyFilePath(fs2);
		copy(new File(fs1), new File(fs2));
	}
	
	
	/**
	 *  Copy the file fs1 to fs2, retrying for up to two seconds
	 */	
	public static void copy(File f1, File f2) throws MException
	{
		// Retries without pausing until an attempt succeeds. At least one attempt is made, and the
		// deadline is 2000 ms after the first one.
		long t1 = System.currentTimeMillis();
		long t2;
		
		while (true)
		{
			if (copy_attempt(f1, f2))
			{
				break;
			}
			t2 = System.currentTimeMillis();
			if ((t2 - t1) >= 2000L)
			{
				throw new MException("[MFileView][Copy] Failed to copy "+f1.getPath()+" to "+f2.getPath());
			}
		}
	}
	

	/**
	 *  Copy the file fs1 to fs2; return false if the copy failed
	 */	
	private static boolean copy_attempt(File f1, File f2) throws MException
	{
		// Any exception, including a missing source, gives false, so a missing source keeps
		// retrying for the full two seconds before MException is thrown.
		try (FileInputStream is = new FileInputStream(f1); FileOutputStream os = new FileOutputStream(f2))
		{
			FileChannel ic = is.getChannel();
			FileChannel oc = os.getChannel();

			// The FileOutputStream truncates an existing target, and f1.length() bytes are
			// transferred starting at offset 0, in as many calls as it takes.
			long n = f1.length(), p = 0;
			while (p < n) {
				long k = ic.transferTo (p, n - p, oc);
				if (k <= 0)
					return false;
				p += k;
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		
	}


	/**
	 *  Return true if file exists at the given input path
	 * 
	 * @param fileSpec
	 * @return
	 */
	public static boolean exists(String fileSpec)
	{
		return (new File(fileSpec)).exists();

	}


	/**
	 *  Check for dependent directory, and create it if it is missing 
	 * 
	 */
	public static String verifyFilePath(String fs)
	{
		// In replaceAll a backslash in the replacement is an escape, so a single backslash
		// separator must be written as "\\\\".
		String fsc = File.separatorChar+"";
		
		if (fsc.equals("\\"))
		{
			fsc = "\\\\";
		}
		
		// On Windows "a/b/c.txt" becomes "a\b\c.txt"; where the separator is "/" nothing changes.
		fs = fs.replaceAll("/", fsc);
		
		// A path ending in a backslash is taken as a directory and created itself; otherwise its
		// parent is created. The mkdirs result is ignored.
		String path = fs.endsWith("\\")? fs : MFileName.getParent(fs);
		
		File dirf = new File (path);

		dirf.mkdirs();
		
		return fs;
	}
	
	
	/**
	 * A null value passes. The first reserved character found throws, naming it and listing the
	 * others.
	 */
	public static void checkName (String fieldName, String v) throws MException
	{
		if (v == null)
		{
			return;
		}
		
		for (int i=0; i<iReservedChars.length; i++)
		{
			if (v.indexOf(iReservedChars[i]) != -1)
			{
				checkName_error (fieldName, i);
			}
		}
	}
	
	public static void checkName_error (String fieldName, int i) throws MException
	{
		String html = 
			"Error: the <b>"+fieldName+"</b> field can't include a "+
			"<font color=red><b>"+iReservedChars[i]+"</b></font> "+
			"("+iReservedCharNames[i]+") character "+
			"or any of the following other characters: "+
			"<font color=red><b>";
		
		for (int j=0; j<iReservedChars.length; j++)
		{
			html += (i == j)? 
				"" : 
				("&nbsp"+iReservedChars[j]+" ");
		}
		html += "</b></font>";
		
		throw new MException(html);
	}
	
	
}
