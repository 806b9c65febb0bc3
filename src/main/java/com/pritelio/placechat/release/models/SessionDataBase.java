/*
 * Base for caches that hold mappable objects with database read and write.
 */
package com.pritelio.placechat.release.models;

public abstract class SessionDataBase<T extends Mappable> {
	protected AdapterList<T> objects = new AdapterList<T>();

	public abstract AdapterList<T> getFromDB();

	public abstract void writeToDb();
}
