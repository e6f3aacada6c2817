/*
 * Splits an UPDATE statement into its table name, an ordered map of upper-cased column names to
 * values, and an optional WHERE clause, and can rebuild the statement from those parts. parse
 * takes string literals out of the text and collapses whitespace. parseUpdate then slices the text
 * at the positions of 'set' and 'where'. Literals are put back into each value as it is stored,
 * and into the WHERE clause whenever it is read or rebuilt. parse must run before any getter or
 * reconstruct, because they read the iText and iSetMap that parse creates.
 */
package mlib;

public class MSQLUpdateParser {
	private MText iText;
	private String iEntityName;
	private MListMap iSetMap;
	private String iWhereClause;
	
	public MSQLUpdateParser() {
	}
	
	public void parse(String sql) throws MException {
		iText = new MText();		
		sql = sql.trim();
		iText.setText(sql);		
		
		iText.breakoutSQLStringLiterals();
		sql = iText.getText();
		// The literals are already broken out, so collapsing runs of blanks and line breaks to one
		// space leaves quoted text untouched.
		sql = sql.replaceAll("[ \r\n\t]+", " ");
		
		iText.setText(sql);		
		parseUpdate(sql);
	}
	
	private void parseUpdate(String sql) throws MException {
		if (!hasUpdateKeyword(sql)) throw new MException("[MSQLUpdateParser] Error: SQL must start with 'update'");
		if (!hasSetKeyword(sql)) throw new MException("[MSQLUpdateParser] Error: SQL Update must contain a 'set' keyword");
    int setPos = MSQLSelectParser.SQLIndexOf(sql, "set");
    int wherePos = MSQLSelectParser.SQLIndexOf(sql, "where");
		
		// Offset 7 skips 'update' and the single space left after collapsing, so 'update T set A =
		// 1' gives the entity 'T'.
		iEntityName = sql.substring(7, setPos).trim();
		iSetMap = new MListMap();

		String setClause = sql.substring(setPos + 3, wherePos == -1 ? sql.length() : wherePos).trim();
		if (setClause.equals("")) throw new MException("[MSQLUpdateParser] Error: no column names or values found");
		
		// a comma inside parentheses, as in to_date(a, b), doesn't end an assignment
		String[] assignments = setClause.split(",(?![^(]*\\))");
		for (String assignment : assignments) {
			String[] pair = assignment.split("=");
			if (pair.length < 2) throw new MException("[MSQLUpdateParser] Error: no set value found for " + assignment.trim());
			
			// upper-case and trim the column name, restore the string literals in the value
			
			iSetMap.put(pair[0].toUpperCase().trim(), iText.reconstructSQLStringLiterals(pair[1].trim()));
		}
		
		// Adding 6 steps past 'where' and the space after it.
		if (wherePos != -1) iWhereClause = sql.substring(wherePos + 6, sql.length()).trim();
	}
	
	private boolean hasUpdateKeyword(String sql) {
		return sql.substring(0, 6).equalsIgnoreCase("update");
	}
	
	private boolean hasSetKeyword(String sql) {
    int setPos = MSQLSelectParser.SQLIndexOf(sql, "set");
    if (setPos != -1) return true;
    else return false;
	}
	
	public String getEntityName() {
		return iEntityName;
	}
	
	public MListMap getSetMap() {
		return iSetMap;
	}
	
	public void setWhereClause(String whereClause) {
		iWhereClause = whereClause;
	}
	
	public String getWhereClause() {
		return iWhereClause == null ? null : iText.reconstructSQLStringLiterals(iWhereClause);
	}
	
	public String reconstruct() {
		String reSQL = "update " + iEntityName + " set ";
		String setPath = "";
		MListMap.ListMapIterator itr = iSetMap.iterator();
		while (itr.hasNext()) {
			setPath += (!setPath.equals("") ? ", " : "") + itr.nextKey() + " = " + itr.next();
		}
		if (iWhereClause != null) setPath += " where " + iText.reconstructSQLStringLiterals(iWhereClause);
		return reSQL + setPath;
	}
}
