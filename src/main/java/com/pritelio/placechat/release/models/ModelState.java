/*
 * Base for states that run a query for a location and identify themselves by a tag; isEqual
 * compares two states by tag text only.
 */
package com.pritelio.placechat.release.models;

public abstract class ModelState {

	public abstract void query(ModelLocation location);
	public abstract String getTag();
	
	public boolean isEqual(ModelState state) {
		boolean isEqual = false;
		if(state.getTag().contentEquals(getTag()))
			isEqual = true;
		return isEqual;
	}
	
	
}
