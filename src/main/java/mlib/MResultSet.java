/*
 * Wraps a JDBC ResultSet and the Statement that produced it, reads the column metadata once at
 * construction, and converts column values into simpler Java types. The typed accessors all go
 * through getColumn, which normalizes dates and turns character LOBs into strings before the
 * MDataSet casts apply. Most SQL failures close the result set and statement before being rethrown
 * as MException, so after such an exception the wrapper is closed.
 */
package mlib;

import java.io.BufferedReader;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import oracle.sql.CLOB;

public class MResultSet extends MLogic implements AutoCloseable
{ 
  private Statement         iStatement;
  private ResultSet         iResultSet;
  private ResultSetMetaData iMetaData;
  private int               iColumnCount;

  public MResultSet(MO mo,Statement st,ResultSet rs) throws MException
    { super(mo);
      iStatement = st;
      iResultSet = rs;

      try
      { iMetaData   = rs.getMetaData();
        // Cached so that getColumnCount never calls the driver again; column indexes are 1-based,
        // as in JDBC.
        iColumnCount = iMetaData.getColumnCount();
      }
      catch(Exception e)
      { throw new MException("[MResultSet] Couldn't get column count: "+e);
      }
    }

  public boolean next() throws MException
  { try
    { return iResultSet.next();
    }
    catch(SQLException e)
    { close();
      throw new MException("[MResultSet] Couldn't return .next(): "+e);
    }
  }

  public ResultSetMetaData getMetaData()
  { return iMetaData;
  }

  public int getColumnCount() throws MException
  { return iColumnCount;
  }

  public String getColumnLabel(int i) throws MException
  { try
    { return iMetaData.getColumnLabel(i);
    }
    catch(SQLException e)
    { close();
      throw new MException("[MResultSet] Couldn't get column("+i+")'s label: "+e);
    }
  }//getColumnLabel()

  public String getColumnClassName(int i) throws MException
  { try
    { return iMetaData.getColumnClassName(i);
    }
    catch(SQLException e)
    { close();
      throw new MException("[MResultSet] Couldn't get column("+i+")'s class name: "+e);
    }
  }//getColumnClassName()
  
  public String getColumnCastToString(int i) throws MException
  { Object obj=getColumn(i);
    if(obj==null)
      return "";
    if(obj instanceof Date)
      return MDate.userDateTime((Date)obj);
    return String.valueOf(obj);
  }//getColumnCastToString

  public Object getColumn(int i) throws MException
  { try
    { Object value = iResultSet.getObject(i);
      if(value instanceof byte[])
      { return value;
      }
      // Matches java.util.Date and its java.sql subclasses, so a column read as a plain date is
      // re-read as a Timestamp and copied into a java.util.Date that keeps hours, minutes and
      // seconds.
      if(value instanceof Date)
      { // read as a timestamp so the time part is kept
        value = new Date(iResultSet.getTimestamp(i).getTime());
        return value;
      }
      if( value instanceof Clob )
      { return ClobToString((Clob)value);
      }
      // The Oracle-specific CLOB type gets its own branch and is read the same way as a standard
      // Clob.
      if( value instanceof CLOB )
      { return CLOBToString((CLOB)value);
      }
      return value;
    }
    catch(SQLException e)
    { close();
      throw new MException("[MResultSet] Couldn't get column("+i+"): "+e);
    }
  }

  private String ClobToString(Clob clob) throws MException
  { String tStringBuffer = new String();
    try
    { int cint;
      // Reads the whole LOB one character at a time until read returns -1, building the string by
      // concatenation; any failure, including I/O, becomes an MException without closing the
      // wrapper.
      BufferedReader reader = new BufferedReader(clob.getCharacterStream()); 
      while((cint=reader.read())!=-1)
        tStringBuffer+=(char)cint; 
      reader.close();     
    }
    catch(Exception e)
    { throw new MException(e); 
    } 
    return tStringBuffer;
  }//ClobToString()  

  private String CLOBToString(CLOB clob) throws MException
  { String tStringBuffer = new String();
    try
    { int cint;
      BufferedReader reader = new BufferedReader(clob.getCharacterStream()); 
      while((cint = reader.read()) != -1)
        tStringBuffer += (char)cint; 
      reader.close();     
    }
    catch(Exception e)
    { throw new MException(e); 
    } 
    return tStringBuffer;
  }//CLOBToString()  
  
  public Object getObject(int i) throws MException
  { return getColumn(i); 
  }//getObject()

  public String getString(int i) throws MException
  { return MDataSet.castToString(getColumn(i));
  }//getString()

  public double getDouble(int i) throws MException
  { Double value=MDataSet.castToDouble(getColumn(i));
    // A null cast result yields 0, so callers cannot tell a NULL column from a real zero.
    return value!=null?value.doubleValue():0;
  }//getDouble()

  public int getInt(int i) throws MException
  { Long value=MDataSet.castToLong(null,getColumn(i));
    // Casts through long and then narrows, so values beyond the int range wrap.
    return value!=null?value.intValue():0;
  }//getInt()

  public long getLong(int i) throws MException
  { Long value=MDataSet.castToLong(null,getColumn(i));
    return value!=null?value.longValue():0;
  }//getLong()

  public Date getDate(int i) throws MException
  { return MDataSet.castToDate(getColumn(i));
  }//getDate()

  /** checks the resultSet for the given column - returns true/false **/
  public boolean hasColumn(String name)
  { try
    { iResultSet.findColumn(name);
      // findColumn throws for an unknown label, so reaching this line means the column exists; the
      // exception serves as the not-found signal.
      return true;
    }
    catch(SQLException e)
    { // doesn't exist
    }
    return false;
  }//hasColumn()

  /** get the ENTIRE column name or just the part after the period if 
   * multiple tables names are referenced
   */
  public Object getColumn(String name) throws MException
  { try
    { if(name.contains("."))
        name = name.substring(name.indexOf(".")+1);
      // Only the part after the first period is kept, e.g. 'orders.id' is looked up as 'id';
      // unlike the indexed getColumn, the value is returned without date or LOB conversion.
      return iResultSet.getObject(name);
    }
    catch(SQLException e)
    { close();
      throw new MException("[MResultSet] Couldn't get column("+name+"): "+e);
    }
  }

  public void close() throws MException
  { try
    { iResultSet.close();
    }
    catch(SQLException e)
    { throw new MException("[MResultSet] Couldn't close ResultSet: "+e);
    }
    try
    { iStatement.close();
    }
    catch(SQLException e)
    { throw new MException("[MResultSet] Couldn't close Statement: "+e);
    }
    // Runs only after both closes succeed, and hands the statement to the MO.
    mo().closeStatement(iStatement);
  }
}
