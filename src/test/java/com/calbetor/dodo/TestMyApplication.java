/*
 * Resets ACRA's static application field and the default uncaught-exception handler, then runs
 * MyApplication's onCreate; the reset must come before that call, for the reason the class comment
 * gives.
 */
package com.calbetor.dodo;

import java.lang.reflect.Field;

import org.acra.ACRA;

/**
 * Robolectric creates this in place of MyApplication. ACRA keeps its application in a static
 * field, and refuses a second init in the same class loader, so it is cleared first. ACRA hands a
 * crash on to the handler it found, as a device's would; each test starts from one that prints,
 * so reporters of earlier tests don't chain up.
 */
public class TestMyApplication extends MyApplication {
	@Override
	public void onCreate() {
		try {
			Field field = ACRA.class.getDeclaredField("mApplication");
			field.setAccessible(true);
			field.set(null, null);
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
		} catch (Exception e) {
			// A reflection failure, such as the field being absent, aborts application creation
			// and so the test.
			throw new RuntimeException(e);
		}
		super.onCreate();
	}
}
