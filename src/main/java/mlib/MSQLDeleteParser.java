package mlib;

/**
 * A class that parses 'delete from' statements.
 *
 * A 'delete from' statment must contain the following items in the following
 * order:
 *
 * 1) The keywords 'delete from'.
 * 2) A delete entity.
 * 3) A where clause. (optional)
 */
public class MSQLDeleteParser
{
  private MText             iText;
  private String            iEntityName;
  private String            iWhereClause;

  /**
   * Parse a SQL delete statement.
   *
   * @param sql The SQL statement to parse.
   */
  public void parse(
    String sql)
    throws MException
  {
    iText = new MText();
    sql   = sql.trim(); // remove left & right whitespace
    iText.setText(sql);
    iText.breakoutSQLStringLiterals();
    sql = iText.getText();

    sql = sql.replaceAll("[ \r\n\t]+", " "); // compress whitespace

    iText.setText(sql);

    parseDelete(sql);
  }

  private void parseDelete(
    String sql)
    throws MException
  {
    if (!hasDeleteFromKeyword(sql))
    {
      throw new MException("[MSQLDeleteParser] Error: SQL must start with 'delete from'");
    }

    int i = sql.indexOf(" ", 12);
    int j = MSQLSelectParser.SQLIndexOf(sql, "where");

    if (i == -1) i = sql.length(); // no where clause follows the entity
    iEntityName = sql.substring(12, i);
    if (j != -1)
    {
      iWhereClause = sql.substring(j+6, sql.length()).trim();
    }
  }

  /**
   * @return true if the string starts with the 'delete from' keywords.
   */
  private boolean hasDeleteFromKeyword(
    String sql)
  {
    return (sql.substring(0, 11).equalsIgnoreCase("delete from")) ? true : false;
  }

  public String getEntityName()
  {
    return iEntityName;
  }

  public void setWhereClause(
    String where)
  {
    iWhereClause = where;
  }

  public String getWhereClause()
  {
    return iWhereClause == null ? null : iText.reconstructSQLStringLiterals(iWhereClause);
  }

  public String reconstruct()
  {
    String s = "delete from "+iEntityName;
    if (iWhereClause != null)
    {
      s = s + " where " + iText.reconstructSQLStringLiterals(iWhereClause);
    }
    return s;
  }
}
