package mlib;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  This class reads a .ini file of "parameter = value" lines into an MArgs object.
 *  Block comments and lines starting with //, # or ; are skipped, and values written
 *  as ==...== are decrypted.
 */

public class MIniFile extends MFile 
{
	/**
	 * This is a convenience method that calls readIniFile(mo, fileSpec) with null for mo.
	 * 
	 * @param fileSpec
	 * @return an MArgs object containing all the args parsed from the .ini file
	 * @throws MException
	 */
	public static MArgs readIniFile(String fileSpec) throws MException
	{
		return readIniFile(null, fileSpec);

	}

	/**
	 * This method is used to read a .ini file.
	 * 
	 * @param mo
	 * @param fileSpec
	 * @return
	 * @throws MException
	 */
	public static MArgs readIniFile(MO mo, String fileSpec) throws MException
	{
		return (new MIniFile(fileSpec)).readIniFile(mo);
		
	}

	
	/**
	 * Ctor for class
	 * @param fileSpec
	 */
	public MIniFile(String fileSpec)
	{
		super(fileSpec);
	}

	
	/** 
	 * This method reads a .ini file.
	 *  
	 *  @param mo
	 */
	public MArgs readIniFile(MO mo) throws MException
	{
		MArgs args = new MArgs();

		String file = contents(mo, true);
		
		// first, remove any block comment text -- note that this could cause an error in
		// a parameter value
		int i, j;
		while (true)
		{
		   i  = file.indexOf("/*");
		   
		   if (i == -1)
		   {
			  break;
		   }
		   
		   j  = file.indexOf("*/", i + 2);
		   if (j == -1)
		   {
			  break;
		   }
		   file = file.substring(0, i) + file.substring(j+2);
		}
		
		file = MFileName.resolveDrive(file);
		
		String l;

		while (true)
		{
			file = file.trim();
			
			// The text is trimmed first, so blank lines are skipped and an empty line only occurs
			// at the end of the file.
			i = file.indexOf("\n");
				
			if (i==-1)
			{
				i = file.length();
			}
			
			l = file.substring(0,i).trim();
			
			if (l.equals(""))
			{
				break;
			}
			
			// The "\n" stays here and is removed by the next trim.
			file = file.substring(i);
			
			if (l.startsWith("//") ||		// C++
					l.startsWith("#") ||	// SHELL
					l.startsWith(";"))		// INI
			{
				continue;
			}
			
			j = l.indexOf('=');
			
			// Splits on the first '=', so values may contain '='. Lines with no key are ignored
			// and keys are lower-cased.
			if (j>0)
			{
				String p = l.substring(0,j).trim().toLowerCase();
				String v = l.substring(j+1).trim();
				
				// Only the ==...== segments without whitespace change; other text in the value is
				// kept.
				if (v.length()>2 && v.contains("=="))
				{
					v = decrypt(v);
				}

				args.addArg(p, v);
			}
		}

		return args;
	}
	
	private String decrypt(String s1)
	{
		// For every pattern like ==...==, pass the text between the markers to
		// MEncrypt.decrypt() and replace the match with the result. A value written without the
		// closing marker, which only matches when its Base64 ends in "==", still decodes.
		Matcher m = Pattern.compile("==[\\S]+==").matcher(s1);
        StringBuffer sb = new StringBuffer();
        while (m.find()) 
        {
            // quoteReplacement keeps "$" or "\" in the decrypted text from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(MEncrypt.decrypt(m.group().substring(2, m.group().length() - 2))));
        }
        m.appendTail(sb);
        return sb.toString();
	}

	public static void main(String args[])
	{
		System.out.println(encrypt("p1 = &&Hello\np2 = &&World!"));
	}

	public static String encrypt(String s1)
	{
		// For every pattern like &&..., pass the text after the '&&' to MEncrypt.encrypt()
		// and replace the match with the result between "==" markers.
		Matcher m = Pattern.compile("&&[\\S]+").matcher(s1);
        StringBuffer sb = new StringBuffer();
        while (m.find()) 
        {
            // Each token runs up to the next whitespace, so "&&Hello\np2" encrypts only "Hello".
            m.appendReplacement(sb, "=="+MEncrypt.encrypt(m.group().substring(2))+"==");
        }
        m.appendTail(sb);
        return sb.toString();
	}
}
