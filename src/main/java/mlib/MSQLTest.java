/*
 * Runs one small parser check at a time against fixed SQL or XML text and prints the result. main
 * calls test4, and test1 to test3 are run by changing that call.
 */
package mlib;

public class MSQLTest { 
	public static void main(String[] args) {
  	try {
  		test4();
  	}
  	catch (Exception e) {
  		e.printStackTrace();
  	}
	}
  
  private static void test1() throws MException {
  	// The statement has seven ? placeholders and a trailing block, opened by the tag passed to
  	// resolveParams, that holds seven param elements.
  	String s1 = "insert into longdescription (ldkey,ldownercol,contentuid,longdescriptionid,ldownertable,langcode,ldtext)values (?,?,?,?,?,?,?)<xdbja-params>  <param>1000000000000000001</param>  <param>ERRORTEXT</param>  <param>1,000,000,000,000,000,007</param>  <param>1000000000000000007</param>  <param>PLUSAMPDFILEERR</param>  <param>EN</param>  <param>com.ibm.db2.jcc.am.me@f898dfcd</param></xdbja-params>";
  	String s4 = MSQLPreparedStatement.resolveParams(s1, "<xdbja-params>");
  	System.out.println(s4);
  }
  
  private static void test2() throws MException {
    String s1 = "insert INTO table1 (cn1, cn2) values ('1', '2')";
    
    MSQLInsertParser p = new MSQLInsertParser();
    p.parse(s1);
    System.out.println(p.reconstruct());
  }

  private static void test3() throws MException {
    String s1 = "<param>hello<-toyou</param>";
    XO xo = XMLReader.parse(null, s1);
    XMLWriter.print(xo);
  }

  private static void test4() throws MException {
    String s1 = "delete from plusasaonoff where plusasaonoffid=440 and rowstamp='6219590'";
  	MSQLDeleteParser p = new MSQLDeleteParser();
  	p.parse(s1);
  	System.out.println(p.reconstruct());
  }
}
