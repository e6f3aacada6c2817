package mlib;

public class MSQLWhereClauseParser { /* TODO: handle '(' ')' and name = "value" */
	private String iWhereClause;
	
	public MSQLWhereClauseParser(String whereClause) {
		MText mt = new MText();
		whereClause = whereClause.trim();
		mt.setText(whereClause);
		
		// break out SQL literals so we can safely collapse whitespace around '=' and upper-case the rest.
		
		mt.breakoutSQLStringLiterals();
		whereClause = mt.getText();
		// Padding '=' with spaces, collapsing the whitespace and then dropping the padding makes
		// "a =  1" and "a=1" both become "A=1".
		whereClause = whereClause.replaceAll("=", " = ");
		whereClause = whereClause.replaceAll("[ \r\n\t]+", " ");
		whereClause = whereClause.replaceAll(" = ", "=");
		whereClause = whereClause.toUpperCase();
		
		whereClause = mt.reconstructSQLStringLiterals(whereClause);
		
		iWhereClause = " " + whereClause + " "; // surround with space for an easy indexOf
	}

	public static String getStringValue(String whereClause, String name) throws MException {
		return new MSQLWhereClauseParser(whereClause).getStringValue(name);
	}
	
	public static double getDoubleValue(String whereClause, String name) throws MException {
		return new MSQLWhereClauseParser(whereClause).getDoubleValue(name);
	}
	
	public static long getLongValue(String whereClause, String name) throws MException {
		return new MSQLWhereClauseParser(whereClause).getLongValue(name);
	}
	
	public String getStringValue(String name) throws MException {
		// The name is upper-cased to match the upper-cased clause; the blank before it keeps
		// "ID" from matching inside "PARENT_ID".
		int index = iWhereClause.indexOf(" " + name.toUpperCase() + "=");
		if (index == -1) throw new MException("[MSQLWhereClauseParser] Error: parameter " + name +" not found");
		
		// The value runs up to the next space, and the trailing space added in the constructor
		// means one always exists. Given " A=1 B=2 ", asking for "b" returns "2".
		int valueStart = index + name.length() + 2;
		int valueEnd = iWhereClause.indexOf(" ", valueStart);
		
		return iWhereClause.substring(valueStart, valueEnd);
	}
	
	public double getDoubleValue(String name) throws MException {
		// A value that is not a number makes parseDouble throw an unchecked NumberFormatException
		// instead of MException.
		return Double.parseDouble(getStringValue(name));
	}
	
	public long getLongValue(String name) throws MException {
		return Long.parseLong(getStringValue(name));
	}
}
