package com.calbetor.dodo;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
