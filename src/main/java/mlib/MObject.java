/*
 * Mutable holder for one object reference, null until one is set.
 */
package mlib;

public class MObject {
	private Object iObj;
	
	public MObject() {
		iObj = null;
	}
	
	public MObject(Object obj) {
		iObj = obj;
	}
	
	public void setObject(Object obj) {
		iObj = obj;
	}
	
	public Object getObject() {
		return iObj;
	}
}
