package com.wellerex.android;

/**
 * Holds the custom permission name as a constant for use in code.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.wellerex.android.permission.C2D_MESSAGE";
	}

}
