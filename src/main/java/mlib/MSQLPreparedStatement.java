/*
 * Fills the '?' placeholders of a SQL string with values taken from an XML block appended to it.
 * The public method cuts the SQL at the block and parses the block; the private overload then
 * replaces placeholders in order, one per child value, quoting non-numeric values and turning null
 * or exception markers into null.
 */
package mlib;

public class MSQLPreparedStatement
{
  public static String resolveParams(
    String sql,
    String xmlblk)
    throws MException
  {
    int i = sql.indexOf(xmlblk);
    if (i == -1)
    {
      return sql;
    }
    String sql2 = sql.substring(0, i);
    String xml  = sql.substring(i);

    XO xo = XMLReader.parse(null, xml);
    return resolveParams(sql2, xo);
  }

  private static String resolveParams(
    String sql,
    XO xo)
    throws MException
  {
    MText mt = new MText();

    sql = sql.trim();
    mt.setText(sql);
    mt.breakoutSQLStringLiterals();
    sql = mt.getText();

    // Placing the next search after the inserted value keeps a '?' inside a value from being taken
    // as a placeholder.
    int p = 0; // the search goes on after the value just put in
    for (int i=0; i<xo.size(); i++)
    {
      String v = (String)xo.list().get(i).getValue();
      if (v.equals("&xdbja$null;"))  // a null param
      {
        v = "null";
      }
      else if (v.startsWith("xdbja-exception-")) // error in transferring object
      {
        v = "null";
      }
      else if (!MString.isNumeric(v)) // not a number so quote it
      {
        v = v.replace("&xdbja$lt;",   "<");
        v = v.replace("&xdbja$nbsp;", " ");
        // Embedded quotes are doubled, so O'Neil becomes 'O''Neil'.
        v = "'"+v.replace("'", "''")+"'";
      }
      int q = sql.indexOf("?", p);
      sql = MString.replace(sql, p, "?", v, 1);
      if (q != -1) p = q + v.length();
    }

    return mt.reconstructSQLStringLiterals(sql);
  }
}
