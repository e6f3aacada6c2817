/*
 * Counts through strings over an alphabet like an odometer: the last character advances, and a
 * character that wraps to the first alphabet character carries into the one on its left. With A to
 * Z, "AZ" gives "BA", and "ZZ" gives "AAA" because every character wrapped and one is prepended.
 */
package mlib;

public class MLexi {
	private String iAlphabet;
	private String iCurrent;

	public static String next(String lexi) {
		return new MLexi(lexi).next();
	}
	
	public MLexi(String alphabet, String start) {
		iAlphabet = alphabet;
		iCurrent = start;
	}
	
	public MLexi(String start) {
		 iAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		 iCurrent = start;
	}
	
	public String current() {
		return iCurrent;
	}
	
	public String next() {
		int digit = iCurrent.length() - 1;
		for(;;) {
			// A character missing from the alphabet gives index -1, so it becomes the first
			// character and carries.
			int ch = iAlphabet.indexOf(iCurrent.charAt(digit)) + 1;
			if(ch == iAlphabet.length()) ch = 0;
					
			iCurrent = iCurrent.substring(0, digit) + iAlphabet.charAt(ch) + iCurrent.substring(digit + 1);
			
			if(ch == 0) digit--;
			if(digit == -1) {
				// All digits wrapped around: grow by one digit
				iCurrent = iAlphabet.charAt(0) + iCurrent;
				break;
			} else if(ch != 0) {
				break;
			}
		}
		
		return iCurrent;
	}
}
