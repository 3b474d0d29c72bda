package com.draveno;

/**
 * Holds the package name string shared across the application.
 */
public class ApplicationConstants {
	// Application package name.
    public static final String APPLICATION_PACKAGE_NAME = "com.foobar";
}
