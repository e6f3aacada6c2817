/*
 * Runs a single check of MBooleanEval from main: test sets the MO argument Imp to Hello World,
 * then evaluates the statement Imp ~= "lo w" and prints the argument, the statement and the
 * result.
 */
package mlib;

public class MBooleanEvalTest
extends MLogic {
	public static void main(String[] pArgs) {
		try {
			MO mo = new MO() ;
			MBooleanEvalTest m = new MBooleanEvalTest(mo) ;
			m.test() ;
		} catch(Exception e) {
			e.printStackTrace() ;
		}
	}

	public MBooleanEvalTest(MO pMO) {
		super(pMO) ;
	}

	private void test()
	throws MException {
		System.out.println("--- MBooleanEvalTest ---") ;

		// Establish a Boolean evaluation engine
		MBooleanEval mbe = new MBooleanEval(new MBooleanEval.MBECallback() {
			// Each atom left after splitting on && and || arrives here and is handed to
			// MFileDirectives.evaluate along with this object's MO.
			@Override public boolean eval(String pBlock) throws MException {
				return( evaluate(pBlock) ) ;
			}
		}) ;

		// Set up the environment
		mo().setArg("Imp", "Hello World") ;
		
		// Try an evaluation
		String s = "" ;
		s += "Imp ~= \"lo w\"" ;

		// evaluate
		System.out.println("Imp = "+mo().getArg("Imp")) ;
		System.out.println("Test = "+s) ;
		boolean b = mbe.eval(s) ;
		System.out.println("Result = "+b) ;
		System.out.println("--- end ---") ;
	}

	private boolean evaluate(String pBlock) throws MException {
		return( MFileDirectives.evaluate(mo(), pBlock) ) ;
	}
}
