package de.cyletix.wms;

/**
 * Build constants, as the Android Gradle plugin would generate them from the app's
 * buildConfigFields. BUILD_TIME is the build stamp of version 2.40.1-241015_1243.
 */
public final class BuildConfig
{
	public static final boolean IS_BETA = false;
	public static final long BUILD_TIME = 1728996180000L;
}
