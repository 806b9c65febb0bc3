/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.pritelio.placechat.release;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.pritelio.placechat.release.permission.C2D_MESSAGE";
	}
}
