/*
 * Keeps keys and values in two lists that share indexes, giving an ordered map that allows
 * duplicate keys through add. put overwrites the value at the first matching key, or appends when
 * none matches. ListMapIterator walks by index: hasNext moves the cursor, nextKey and next read
 * the key and value at that same position, and remove steps the cursor back.
 */
package mlib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class MListMap {
	/**
	 * The entry at index i is iKeyList.get(i) with iObjectList.get(i); add and remove change both
	 * lists at the same index to keep them paired.
	 */
	protected ArrayList<String> iKeyList;
	protected ArrayList<Object> iObjectList;
	
	public MListMap() {
		super();
		
		iKeyList = new ArrayList<String>();
		iObjectList = new ArrayList<Object>();
	}
	
	public void add(String key, Object obj) {
		iKeyList.add(key);
		iObjectList.add(obj);
	}
	
	public void add(int index, String key, Object obj) {
		iKeyList.add(index, key);
		iObjectList.add(index, obj);
	}
	
	public void put(String key, Object obj) {
		int index = iKeyList.indexOf(key);
		
		if(index == -1) add(key, obj);
		else replace(index, obj);
	}
	
	/**
	 * Inserting the new value pushes the old one to index + 1, which is then removed and returned;
	 * the key list is not touched.
	 */
	public Object replace(int index, Object obj) {
		iObjectList.add(index, obj);
		
		return iObjectList.remove(index + 1);
	}
	
	public String getKey(int index) throws MException {
		if(index > (iKeyList.size() - 1))
			throw new MException("ListMap: index " + index + " out of bounds, max index is " + (size() - 1));
		
		return iKeyList.get(index);
	}
	
	public ArrayList<String> getKeyList() {
		return iKeyList;
	}
	
	public Object getObject(int index) throws MException {
		if(index > (iKeyList.size() - 1))
			throw new MException("ListMap: index " + index + " out of bounds, max index is " + (size() - 1));

		return iObjectList.get(index);
	}
	
	/**
	 * With duplicate keys this returns the value of the first match.
	 */
	public Object getObject(String key) throws MException {
		if(!containsKey(key))
			throw new MException("ListMap: key '" + key + "' not found");
		
		return iObjectList.get(indexOfKey(key));
	}
	
	public int indexOfKey(String key) {
		return iKeyList.indexOf(key);
	}
	
	public int lastIndexOfKey(String key) {
		return iKeyList.lastIndexOf(key);
	}
	
	public boolean containsKey(String key) {
		return iKeyList.contains(key);
	}
	
	public Object remove(int index) throws MException {
		if(index < 0)
			throw new MException("ListMap: index " + index + " out of bounds");

		if(index > (iKeyList.size() - 1))
			throw new MException("ListMap: index " + index + " out of bounds, max index is " + (size() - 1));
		
		iKeyList.remove(index);
		return iObjectList.remove(index);
	}
	
	public Object remove(String key) throws MException {
		int index = iKeyList.indexOf(key);
		
		if(index < 0)
			throw new MException("ListMap: key '" + key + "' not found");
		else return remove(index);
	}
	
	public int size() {
		return iKeyList.size();
	}
	
	/**
	 * The new map has its own lists but holds the same value objects.
	 */
	public MListMap duplicate() {
		MListMap copy = new MListMap();
				
		ListMapIterator itr = iterator();
		
		while(itr.hasNext()) {
			String key = itr.nextKey();
			Object obj = itr.next();
			
			copy.add(key, obj);
		}
		
		return copy;
	}
	
	public class ListMapIterator implements Iterator<Object> {
		private MListMap iMap;
		private int iIndex;
		
		public ListMapIterator(MListMap m) {
			// Starting at -1 lets the first hasNext move the cursor onto index 0.
			iIndex = -1;
			iMap = m;
		}
		
		@Override
		public boolean hasNext() {
			// Each call advances the cursor, so call it exactly once before each nextKey and next
			// pair; a second call skips an entry.
			if(++iIndex < iMap.size()) return true;
			else return false;
		}
		
		public String nextKey() {
			try {
				return iMap.getKey(iIndex);
			} catch(Exception e) {
				// Index errors from the map surface as NoSuchElementException.
				throw new NoSuchElementException();
			}
		}

		@Override
		public Object next() {
			try {
				return iMap.getObject(iIndex);
			} catch(Exception e) {
				throw new NoSuchElementException();
			}
		}
		
		/**
		 * The following hasNext adds one more, so step(1) skips one entry.
		 */
		public void step(int i) {
			iIndex += i;
		}
		
		public int getIndex() {
			return iIndex;
		}
		
		@Override
		public void remove() {
			try {
				// The post-decrement removes the current entry and moves back one, so the next
				// hasNext lands on the entry that shifted into this index.
				iMap.remove(iIndex--);
			} catch(Exception e) {
				throw new IllegalStateException();
			}
		}
	}
	
	public ListMapIterator iterator() {
		return new ListMapIterator(this);
	}
	
	public void print() {
		ListMapIterator itr = iterator();
		
		while(itr.hasNext()) {
			System.out.println(itr.nextKey() + " -> " + itr.next());
		}
	}
}
