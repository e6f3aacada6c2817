package mlib;

// Evaluate a complex logic statement.  Add atoms as they are identified
public class MBooleanEval {
	MBECallback iCallback ;
	MText iMText ;
	public MBooleanEval(MBECallback pCallback) {
		iCallback = pCallback ;
	}

	/**
	 * Parenthesised blocks are broken out first, so "&&" and "||" inside them do not split the
	 * outer statement.
	 */
	public boolean eval(String pBooleanStatement) throws MException {
		iMText = new MText(pBooleanStatement) ;
		iMText.breakoutBlocks_parentheses() ;
		String s = iMText.getText() ;
		return(ev1(s)) ;
	}

	// Break at && and loop accordingly
	// Check if this particular fragment is a unique value
	private boolean ev1(String pBlock) throws MException {
		// If we already broke it out, get back to work that was already done...
		while (iMText.isSub("&&BLK",pBlock)) {
			pBlock = iMText.getSub(pBlock) ;
			pBlock = pBlock.substring(1,pBlock.length()-1) ;
		}

		// "||" is split before "&&", so "&&" binds tighter: "a && b || c" splits into "a && b"
		// and "c", and each part is evaluated again.
		if (pBlock.contains(" || "))
			return(ev3(pBlock)) ;
		if (pBlock.contains(" && "))
			return(ev2(pBlock)) ;
		return(ev4(pBlock)) ;
		
	}

	private boolean ev2(String pBlock) throws MException {
		// Break out by all "&&" values in this block.  Break as soon as anyone of them is
		// false
		for (String s : pBlock.split(" && ")) {
			if (!ev1(s.trim()))
				return(false) ;
		}
		return(true) ;
	}

	private boolean ev3(String pBlock) throws MException {
		// Break out by all "||" values in this block.  Break as soon as anyone of them is
		// true
		for (String s : pBlock.split(" \\|\\| ")) {
			if (ev1(s.trim()))
				return(true) ;
		}
		return(false) ;
	}

	private boolean ev4(String pBlock) throws MException {
		// Restore any strings, but don't trim() in case one of the literals ends with a
		// quote symbol
		pBlock = iMText.reconstructStringLiterals(pBlock) ;

		// evaluate this fragment and return the value
		return( iCallback.eval(pBlock.trim()) ) ;
	}

	public static interface MBECallback {
		public boolean eval(String pBlock)
			throws MException ;
	}
}
