package mlib;

import java.util.ArrayList;

/**
 * A pool of reusable objects: checkOut hands out an idle object that still validates, else a new
 * one; checkIn puts it back among the idle ones.
 */
public abstract class ObjectPool<T> {

	private ArrayList<T> idle = new ArrayList<T>();

	public ObjectPool() {
	}

	protected abstract T create();

	public abstract boolean validate(T o);

	public abstract void expire(T o);

	public synchronized T checkOut() {
		while (!idle.isEmpty()) {
			T o = idle.remove(idle.size() - 1);
			if (validate(o))
				return o;
			expire(o);
		}
		return create();
	}

	public synchronized void checkIn(T o) {
		idle.add(o);
	}
}
