/*
 * Connects through M21.dbConn, makes that connection current on the MO, and then runs install and
 * createHBCTrigger in order before one commit. createHBCTrigger reads the columns of PLUSACACat
 * and prints each non-identity column name in upper case.
 */
package mlib;

import java.sql.SQLException;
import java.util.ArrayList;

public class M21Install extends MLogic {
	private XDBConnection iMaximo;
	
	public static void main(String[] args) {
		try {
			System.out.println("------ M21 Install ------");
			MO mo = new MStart(args).iMO;
			new M21Install(mo);
			System.out.println("------ M21 ended ------");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public M21Install(MO mo) throws MException, SQLException {
		super(mo);
		// If M21.dbConn fails it returns null, and that null is installed as the connection.
		iMaximo = M21.dbConn(mo);
		mo().setDBConnection(iMaximo);
		install();
		
		createHBCTrigger("PLUSACACat");
		
		mo().commit();
	}
	
	private void install() throws MException {
		
	}
	
	private void createHBCTrigger(String en) throws MException {
		ArrayList<XDBColumn> cols = mo().getColumns(en);
		for (XDBColumn c : cols) {
			String cn = c.iName.toUpperCase();
			if (c.iIsIdentity) continue;
			System.out.println(" -> "+cn);
		}
	}
}
