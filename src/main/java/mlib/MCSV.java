package mlib;

import java.util.ArrayList;

public class MCSV {
	public static String[][] read(String pFileSpec)
	throws MException {
		//--- Try to follow RFC4180
		String trimmedContent = MFile.read(pFileSpec).trim() ;
		
		char[] chars = trimmedContent.toCharArray() ;
		ArrayList<String[]> record = new ArrayList<String[]>() ;
		ArrayList<String> col = new ArrayList<String>() ;
		// Parsing states:
		//  X = New field, ready to find text or quote
		//  R = Reading field, looking for additional characters
		//  S = Starting field, found a quote
		char state = 'X' ;

		// Current field
		String field = "" ;
		
		// Iterate through all the characters
		for (int i=0;i<chars.length;i++) {

			// X = New field and looking for open quote
			if (state == 'X') {
				// Empty field
				if (chars[i] == ',') {
					col.add("") ;
					
				// Ignore carriage return
				} else if (chars[i] == '\r') {
					// Carriage Return is ignored
				
				// Empty field (and end of line)
				} else if (chars[i] == '\n') {
					// A blank line adds an empty record; after a comma the last field is empty.
					if (col.size() > 0)
						col.add("") ;
					record.add(col.toArray(new String[col.size()])) ;
					col.clear() ;

				// Quote just starts the field
				} else if (chars[i] == '"') {
					state = 'S' ;

				// Start building a normal field
				} else {
					state = 'R' ;
					field += chars[i] ;
				}
			
			// Inside a field (S = quoted, R = unquoted)
			} else {
				// Recognize 2 consecutive quotes as a single quoted quote
				if ((chars[i] == '"') && (i+1 < chars.length) && (chars[i+1] == '"')) {
					// A doubled quote becomes one quote in both quoted and unquoted fields.
					// Example: a,"b""c" gives a and b"c.
					field += "\"" ;
					i++ ;

				// A quote inside an unquoted field is an error
				} else if ((chars[i] == '"') && (state == 'R')) { 
					throw(new MException("[Error] CSV parsing error at index "+i)) ;

				// Ignore carriage return, but keep it inside quotes
				} else if ((chars[i] == '\r') && (state == 'R')) {
					// Carriage Return is ignored
					
				// Closing quote of a quoted field
				} else if ((chars[i] == '"') && (state == 'S')) {
					state = 'R' ;

				// Outside of quotes, the comma ends the field
				} else if ((chars[i] == ',') && (state == 'R')) {
					state = 'X' ;
					col.add(field) ;
					field = "" ;

				// Check if this column is the end of the row; inside quotes the line break is kept
				} else if ((chars[i] == '\n') && (state == 'R')) { 
					state = 'X' ;
					col.add(field) ;
					field = "" ;
					record.add(col.toArray(new String[col.size()])) ;
					col.clear() ;

				// Otherwise, append the character and moving on					
				} else {
					field += chars[i] ;
				}
			}
		}

		// flush
		if (!(field.equals("")) || col.size() > 0)
			col.add(field) ;
		if (col.size() > 0)
			record.add(col.toArray(new String[col.size()])) ;

		// return
		return(record.toArray(new String[record.size()][])) ;
	}
}
