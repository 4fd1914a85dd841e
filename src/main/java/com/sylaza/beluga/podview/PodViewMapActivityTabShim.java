/*
 * Uses reflection to test whether the maps library class can be loaded and to look up the map tab
 * class by name, giving false or null when a class is not found.
 */
package com.sylaza.beluga.podview;

public class PodViewMapActivityTabShim {

	public static boolean isMapLibraryPresent() {
		boolean mapsLibraryPresent = false;
		try {
			mapsLibraryPresent = Class.forName("com.google.android.maps.MapActivity") != null;
		} catch (ClassNotFoundException e) {}
		return mapsLibraryPresent;
	}

	public static Class getPodViewMapActivityTabClass() {
		Class cl = null;
		try {
			cl = Class.forName("com.sylaza.beluga.podview.PodViewMapActivityTabImpl");
		} catch (ClassNotFoundException e) {}
		return cl;
	}
	
}
