/*
 * Names the keys under which application settings such as title, version and icon are read, and D
 * looks a key up in BaseProductInitializtion.applicationMap.
 */
package jt.classic.system;

import jt.classic.system.initializtion.BaseProductInitializtion;

public final class IApplication {

	public static final String NAME = "systemName";

	public static final String WELCOME = "systemWelcome";

	public static final String LOGIN = "systemLogin";

	public static final String INDEX = "systemIndex";

	public static final String TITLE = "systemTitle";

	public static final String COPYRIGHT = "systemCopyright";

	public static final String VERSION = "systemVersion";

	public static final String PRODUCER = "systemProducer";

	public static final String THUMB = "systemThumb";

	public static final String ICON = "systemIcon";

	public static final String DESKTOP = "systemDesktop";

	public static final String STARTUPTIME = "serviceStartUpTime";

	/**
	 * Returns the entry stored for the given key; for example, D(TITLE) reads the value under
	 * "systemTitle".
	 */
	public static final String D(String type) {
		return BaseProductInitializtion.applicationMap.get(type);
	}
}
