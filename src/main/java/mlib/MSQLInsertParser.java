package mlib;

import java.util.Map;
import java.util.TreeMap;

/**
 * A class that parses 'insert into' statements.
 *
 * A 'insert into' statment must contain the following items in the following
 * order:
 *
 * 1) The keywords 'insert into'.
 * 2) A 'insert into' entity.
 * 3) A list of column names inside of a parenthesis block.
 * 4) The keyword 'values'.
 * 5) A list of column values inside of a parenthesis block.
 */
public class MSQLInsertParser
{
  private MText             iText;
  private TreeMap<String,String> iSubs;
  private boolean           iHasValues;
  private String            iEntityName;
  private MListMap          iSetMap;

  /**
   * Parse a SQL insert statement.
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

    sql = sql.replace("(", " ( ");
    sql = sql.replace(")", " ) ");

    sql = sql.replaceAll("[ \r\n\t]+", " "); // compress whitespace

    sql = sql.replace("( select ", "(select "); // fix single space for select

    iText.setText(sql);
    iText.breakoutSQLParenthesisBlocks("&&XQL");
    iSubs = iText.getSubsMap();
    String body = iText.getText();

    parseInsert(body);
  }

  private void parseInsert(
    String sql)
    throws MException
  {
    if (!hasInsertIntoKeyword(sql))
    {
      throw new MException("[MSQLInsertParser] Error: SQL must start with 'insert into'");
    }

    int i = sql.indexOf(" ", 12);
    iEntityName = sql.substring(12, i);

    if (!hasValuesKeyword(sql))
    {
      return;
    }
    iHasValues = true;

    String c = null;
    String v = null;
    for (Map.Entry<String, String> me: iSubs.entrySet())
    {
      if (me.getKey().startsWith("&&XQL"))
      {
        if (c == null)
        {
          c = me.getValue();
        }
        else
        {
          v = me.getValue();
        }
      }
    }
    String [] cols = c.substring(1, c.length()-1).split(",");
    String [] vals = v.substring(1, v.length()-1).split(",");
    if (cols.length != vals.length)
    {
      throw new MException("[MSQLInsertParser] Error: SQL Insert has "+cols.length+" columns and "+vals.length+" values");
    }
    else if (cols.length < 1)
    {
      throw new MException("[MSQLInsertParser] Error: no insert data found");
    }
    
    iSetMap = new MListMap();
    for (int j=0; j<cols.length; j++)
    {
      iSetMap.put(cols[j].toUpperCase().trim(), iText.reconstructSQLStringLiterals(MText.reconstuct(vals[j].trim(), "&&XQL", iSubs, true)));
    }
  }

  /**
   * @return true if the string starts with the 'insert into' keywords.
   */
  private boolean hasInsertIntoKeyword(
    String sql)
  {
    return (sql.substring(0, 11).equalsIgnoreCase("insert into")) ? true : false;
  }

  /**
   * @return true if the string contains a values clause.
   */
  private boolean hasValuesKeyword(
    String sql)
  {
    return (MSQLSelectParser.SQLIndexOf(sql, "values") != -1) ? true : false;
  }

  public String getEntityName()
  {
    return iEntityName;
  }

  public boolean hasValues()
  {
    return iHasValues;
  }

  public MListMap getSetMap()
  {
    return iSetMap;
  }

  public String getStringValue(
    String name)
    throws MException
  {
    String s = getValue(name);
    if (s.equals("null"))
    {
      return null;
    }
    return s.substring(1,s.length()-1);
  }

  public double getDoubleValue(
    String name)
    throws MException
  {
    String s = getValue(name);
    if (s.equals("null"))
    {
      return 0;
    }
    return Double.parseDouble(s);
  }

  public long getLongValue(
    String name)
    throws MException
  {
    String s = getValue(name);
    if (s.equals("null"))
    {
      return 0;
    }
    return Long.parseLong(s);
  }

  private String getValue(
    String name)
    throws MException
  {
    return (String)getSetMap().getObject(name.toUpperCase());
  }

  public String reconstruct()
  {
    String sql = "insert into "+iEntityName+" ";

    String cols = "";
    String vals = "";

    MListMap.ListMapIterator itr = iSetMap.iterator();
    while (itr.hasNext())
    {
      cols += (!cols.equals("")) ? ", " : "";
      cols += itr.nextKey();
      vals += (!vals.equals("")) ? ", " : "";
      vals += itr.next();
    }
    sql += "("+cols+") values ("+vals+")";

    return sql;
  }
}
