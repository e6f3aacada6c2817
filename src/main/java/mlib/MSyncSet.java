package mlib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// normally used when we have a list of local values which need to be synchronized with a set
// of persistent values (i.e. in the database)
//
// should provide a map of values (hMap or lMap)
// all values accessed by key (currently string)
// supports approved list (item in set and map)
// supports new list (items in set but not map)
// supports deletes list (items in map but not set)
public class MSyncSet implements Serializable {
	private static final long serialVersionUID = 1L;
	// ---
	private MSyncSetMap iMap;
	private ArrayList<String> iApproved;
	private ArrayList<String> iNew;

	// --- constructors & clear

	public MSyncSet() {
		this('H');
	}

	/**
	 * 'H' keeps values in a HashMap and 'L' in an MListMap. With any other mode, puts are ignored
	 * and lookups find nothing.
	 */
	public MSyncSet(char mode) {
		iMap = new MSyncSetMap(mode);
	}

	public void clear() {
		iMap.clear();
		iApproved = null;
		iNew = null;
	}

	// ---

	public void reset() {
		iApproved = null;
		iNew = null;
	}

	// --- map methods

	public boolean containsKey(String sk) {
		return iMap.containsKey(sk);
	}

	public void add(String sk, Object obj) throws MException {
		// put unique
		iMap.put(sk, obj, true);
	}

	public Object get(String sk) {
		return iMap.get(sk);
	}

	public Object remove(String sk) {
		return iMap.remove(sk);
	}

	public void replace(String sk, Object obj) throws MException {
		// put non-unique (i.e. can replace)
		iMap.put(sk, obj, false);
	}

	public int size() {
		return iMap == null ? 0 : iMap.size();
	}

	// --- approved methods

	// we either need to set approved items so we can remove deletes and add new
	// or we need to get deletes & new so we can remove/add from our table

	public void approve(String sk) {
		if ((iMap != null) && (iMap.containsKey(sk))) {
			if (iApproved == null) {
				iApproved = new ArrayList<String>();
			}
			iApproved.add(sk);
		} else {
			if (iNew == null) {
				iNew = new ArrayList<String>();
			}
			iNew.add(sk);
		}
	}

	public boolean hasApproved() {
		if ((iApproved != null) && (iApproved.size() > 0)) {
			return true;
		}
		return false;
	}

	public ArrayList<String> getApproved() {
		return iApproved;
	}

	// --- new methods

	public boolean hasNew() {
		if ((iNew != null) && (iNew.size() > 0)) {
			return true;
		}
		return false;
	}

	public ArrayList<String> getNew() {
		return iNew;
	}

	// --- deletes

	public HashMap<String, Object> getDeletes() {
		// Always a fresh map, never null. Values can be null because add(long) stores null.
		HashMap<String, Object> deletes = new HashMap<String, Object>();
		if (iMap.size() == 0) {
			return deletes;
		}
		if (iMap.getMode() == 'H') {
			// loop through hmap entries and add entries not in new or approved
			for (Map.Entry<String, Object> e : iMap.getHMap().entrySet()) {
				String sk = e.getKey();
				// The isNew test also covers keys put into the map after they were approved as
				// new.
				if ((!isApproved(sk)) && (!isNew(sk))) {
					deletes.put(sk, e.getValue());
				}
			}
			return deletes;
		}
		if (iMap.getMode() == 'L') {
			MListMap.ListMapIterator itr = iMap.getLMap().iterator();
			while (itr.hasNext()) {
				String sk = itr.nextKey();
				if ((!isApproved(sk)) && (!isNew(sk))) {
					deletes.put(sk, itr.next());
				}
			}
			return deletes;
		}
		// A mode other than 'H' or 'L' holds nothing, so the result is empty.
		return deletes;
	}

	// --- approved & new

	public boolean isApproved(String sk) {
		if ((iApproved != null) && (iApproved.contains(sk))) {
			return true;
		}
		return false;
	}

	public boolean isNew(String sk) {
		if ((iNew != null) && (iNew.contains(sk))) {
			return true;
		}
		return false;
	}

	// --- longs ---

	public boolean containsKey(long sk) {
		return containsKey("" + sk);
	}

	public void add(long sk) throws MException {
		add("" + sk, null);
	}

	public void add(long sk, Object obj) throws MException {
		add("" + sk, obj);
	}

	/**
	 * Stops at the first key already held by throwing MDuplicateKeyException; keys added before it
	 * stay in the map.
	 */
	public void add(Set<Long> set) throws MException {
		for (long sk : set) {
			add(sk);
		}
	}

	public Object get(long sk) {
		return get("" + sk);
	}

	public Object remove(long sk) {
		return remove("" + sk);
	}

	public void approve(long sk) {
		approve("" + sk);
	}

	public boolean isApproved(long sk) {
		return isApproved("" + sk);
	}

	public boolean isNew(long sk) {
		return isNew("" + sk);
	}

	// --- inner class

	private class MSyncSetMap implements Serializable {
		private char iMode;
		private HashMap<String, Object> iHMap;
		private MListMap iLMap;

		public MSyncSetMap(char mode) {
			iMode = mode;
		}

		public char getMode() {
			return iMode;
		}

		public void clear() {
			// Drops the backing map; the next put creates a fresh one.
			if (iMode == 'H') {
				iHMap = null;
			} else if (iMode == 'L') {
				iLMap = null;
			}
		}

		public void put(String sk, Object obj, boolean mustBeUnique) throws MException {
			// Only add() asks for uniqueness; replace() overwrites an existing key.
			if (mustBeUnique) {
				if (containsKey(sk)) {
					throw new MDuplicateKeyException("[MSyncSet][Put] Error: duplicate key '" + sk + "'");
				}
			}
			if (iMode == 'H') {
				if (iHMap == null) {
					iHMap = new HashMap<String, Object>();
				}
				iHMap.put(sk, obj);
			} else if (iMode == 'L') {
				if (iLMap == null) {
					iLMap = new MListMap();
				}
				iLMap.put(sk, obj);
			}
		}

		public Object get(String sk) {
			if ((iMode == 'H') && (iHMap != null)) {
				return iHMap.get(sk);
			} else if ((iMode == 'L') && (iLMap != null)) {
				// In 'L' mode any exception from the lookup is reported as null, the same as a
				// missing key.
				try {
					return iLMap.getObject(sk);
				} catch (Exception e) {
					return null;
				}
			}
			return null;
		}

		public Object remove(String sk) {
			if ((iMode == 'H') && (iHMap != null)) {
				return iHMap.remove(sk);
			} else if ((iMode == 'L') && (iLMap != null)) {
				try {
					return iLMap.remove(sk);
				} catch (Exception e) {
					return null;
				}
			}
			return null;
		}

		public int size() {
			if ((iMode == 'H') && (iHMap != null)) {
				return iHMap.size();
			} else if ((iMode == 'L') && (iLMap != null)) {
				return iLMap.size();
			}
			return 0;
		}

		public boolean containsKey(String sk) {
			if ((iMode == 'H') && (iHMap != null)) {
				return iHMap.containsKey(sk);
			} else if ((iMode == 'L') && (iLMap != null)) {
				return iLMap.containsKey(sk);
			}
			return false;
		}

		// --- accessors

		public HashMap<String, Object> getHMap() {
			return iHMap;
		}

		public MListMap getLMap() {
			return iLMap;
		}
	}
}
