/*
 * Holds the fixed mod name and id, and reads the build version once during class initialization
 * from a properties resource. The version falls back to "dev" when the resource or key is missing,
 * still holds a "$" placeholder, or cannot be read.
 */
package com.peltatix.playerstatuses;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The name, id and version of the mod.
 */
public final class BuildInfo {

	public static final String NAME = "Player Statuses";

	/** The id of the mod. */
	public static final String MOD_ID = "playerstatuses";

	/** The version stamped into the jar when it was built, or "dev" when it is missing. */
	private static final String VERSION = read();

	private BuildInfo() {
	}

	public static String version() {
		return VERSION;
	}

	private static String read() {
		try (InputStream in = BuildInfo.class.getResourceAsStream("/" + MOD_ID + "-build.properties")) {
			if (in == null) return "dev";

			Properties properties = new Properties();
			properties.load(in);

			String version = properties.getProperty("version", "dev");

			// An unexpanded build placeholder means no version was stamped.
			return version.startsWith("$") ? "dev" : version;
		} catch (IOException e) {
			return "dev";
		}
	}
}
