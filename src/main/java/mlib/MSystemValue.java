package mlib;

import java.lang.reflect.Constructor;

public class MSystemValue {
	// --- replace placeholders

	public static String reps(MO mo, XO xo, String s) throws MException {
		int x = -1;
		int y = -1;

		// Each pass takes the next "[" after the previous replacement and the "]" that follows it. For
		// "a[Date]b" this gives x=1 and y=6, and "[Date]" is replaced. Unknown tokens come back
		// unchanged from get, so they stay in the text.
		while (true) {
			x = s.indexOf("[", y + 1);
			y = s.indexOf("]", x + 1);
			if ((x == -1) || (y == -1)) {
				break;
			}
			int n = s.length();
			s = s.substring(0, x) + get(mo, xo, s.substring(x, y + 1)) + s.substring(y + 1);
			y += s.length() - n; // the end of the replacement
		}
		return s;
	}

	// --- get system value (no xo)

	public static String get(MO mo, String v) throws MException {
		return get(mo, null, v);
	}

	// --- get system value

	public static String get(MO mo, XO xo, String v) throws MException {
		// Null or empty input yields null, not empty text.
		if ((v == null) || v.equals("")) {
			return null;
		}

		// Token checks ignore case, but each replaces only its first occurrence.
		if (repchk(v, "[TimeStamp]")) {
			v = replace(v, "[TimeStamp]", MDate.userDateTime(MDate.dateNow(mo)));
		}
		if (repchk(v, "[TimeIndex]")) {
			v = replace(v, "[TimeIndex]", "" + MDate.dateNow(mo).getTime());
		}
		if (repchk(v, "[Date]")) {
			v = replace(v, "[Date]", MDate.userDate(MDate.dateNow(mo)));
		}
		// User tokens stay in place when no user is set; [TabIndex] likewise stays when xo is
		// null.
		if ((mo.getUser() != null) && (repchk(v, "[UserId]"))) {
			v = replace(v, "[UserId]", "" + mo.getUserId());
		}
		if ((mo.getUser() != null) && (repchk(v, "[UserName]"))) {
			v = replace(v, "[UserName]", mo.getUser().getString("LogonName"));
		}
		if ((mo.getUser() != null) && (repchk(v, "[UserInitials]"))) {
			v = replace(v, "[UserInitials]", mo.getUser().getString("Initials"));
		}
		if (repchk(v, "[StartOfThisMonth]")) {
			v = replace(v, "[StartOfThisMonth]", MDate.userDate(MDate.startOfThisMonth()));
		}
		if (repchk(v, "[EndOfThisMonth]")) {
			v = replace(v, "[EndOfThisMonth]", MDate.userDate(MDate.endOfThisMonth()));
		}
		if (repchk(v, "[StartOfLastMonth]")) {
			v = replace(v, "[StartOfLastMonth]", MDate.userDate(MDate.startOfLastMonth()));
		}
		if (repchk(v, "[EndOfLastMonth]")) {
			v = replace(v, "[EndOfLastMonth]", MDate.userDate(MDate.endOfLastMonth()));
		}
		if ((xo != null) && (repchk(v, "[TabIndex]"))) {
			v = replace(v, "[TabIndex]", "" + xo.getParent("Tab").index());
		}

		// date offset in days: [Date n]
		if ((v.toLowerCase().startsWith("[date")) && (v.endsWith("]"))) {
			int days = MInteger.value(v.substring(5, v.length() - 1).trim().replaceAll(" ", ""));
			return MDate.userDate(MDate.add(MDate.dateNow(mo), 'D', days));
		}

		// voucher: [Voucher:xyz] (e.g. Voucher:PRO)
		if ((v.toLowerCase().startsWith("[voucher:")) && (v.endsWith("]"))) {
			// 9 is the length of "[voucher:". The name is upper-cased, so [voucher:pro] asks for
			// PRO.
			return MVoucher.get(mo, v.substring(9, v.length() - 1).toUpperCase());
		}

		// arg: [Arg:xxx]
		if ((v.toLowerCase().startsWith("[arg:")) && (v.endsWith("]"))) {
			// 5 is the length of "[arg:".
			return mo.getArg(v.substring(5, v.length() - 1).trim());
		}

		return v;
	}

	// --- repchk, replace

	public static boolean repchk(String s, String f) {
		return s.toLowerCase().contains(f.toLowerCase());
	}

	public static String replace(String s, String f, String r) {
		// Precondition: f occurs in s, which callers check with repchk first; otherwise i is -1.
		int i = s.toLowerCase().indexOf(f.toLowerCase());
		return s.substring(0, i) + r + s.substring(i + f.length());
	}

	// --- get default value (system value marked with a "[[defaultvalue]]" prefix)
	public static String getDefaultValue(MO mo, String v) throws MException {
		v = get(mo, v);
		if (v != null) {
			return "[[defaultvalue]]" + v;
		}
		return null;
	}

	// --- vouchers

	// a voucher column is named xxxVoucher; the upper-cased xxx is the voucher prefix

	public static boolean isVoucher(String columnName) {
		return columnName.toLowerCase().endsWith("voucher");
	}

	public static String voucherPrefix(String columnName) {
		// Strips the 7 letters of "voucher", so "proVoucher" gives "PRO". Call only when isVoucher
		// is true.
		return columnName.substring(0, columnName.length() - 7).toUpperCase();
	}

	public static String newVoucherForColumn(MO mo, String columnName) throws MException {
		String prefix = voucherPrefix(columnName);
		return MVoucher.get(mo, prefix);
	}

	// --- get string (from a custom MGetString class)

	// format: "prefix:className:param"
	public static String getString(MO mo, String call) throws MException {
		// Needs at least three colon-separated parts. The first is ignored and anything after the
		// third is dropped. Too few parts fail with an index exception outside the try.
		String[] ss = call.split("\\:");
		String className = ss[1];
		String p1 = ss[2];
		try {
			// The class needs a public constructor taking MO and must implement MGetString.
			// Reflection, cast and getString failures all surface as MException.
			Constructor<?> c = Class.forName(className).getConstructor(MO.class);
			MGetString gs = (MGetString) c.newInstance(mo);
			return gs.getString(p1);
		} catch (Exception e) {
			throw new MException(e.toString());
		}
	}
}
