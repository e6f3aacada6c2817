package mlib;

import java.util.ArrayList;

public class MSQLDirectives
{
  private ArrayList<String>   iDirectives;

  /**
   * Parse the SQL string looking for MSQL directives of the form:
   *
   *   ![msql[...]]
   *
   * The directives are removed from the returned string.
   *
   * @param sql The SQL string to parse.
   */
  public String parse(
    String sql)
  {
    int i;
    while ((i=sql.indexOf("![msql["))!= -1)
    {
      int j = sql.indexOf("]]", i+7);
      if (j == -1) break; // an unclosed directive stays in the text
      if (iDirectives == null)
      {
        iDirectives = new ArrayList<String>();
      }
      iDirectives.add(sql.substring(i+7, j));
      sql = sql.substring(0, i)+sql.substring(j+2);
    }
    return sql;
  }

  public boolean hasDirectives()
  {
    return (iDirectives != null) ? true : false;
  }

  public ArrayList<String> getDirectives()
  {
    return iDirectives;
  }

  public static boolean contains(
    ArrayList<String> list,
    String            s)
  {
    return list.contains(s);
  }
}
