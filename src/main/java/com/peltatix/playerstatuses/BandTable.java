/*
 * Chooses the entry class to start by reading a properties table from the jar and testing the
 * running Minecraft version against each band's range, in the order the bands are listed. It then
 * checks that band's dependency ranges. Versions come from the loader's mod list through
 * reflection. matches and compare implement Maven-style ranges with lenient handling of qualifiers
 * and build metadata. The chosen class is built with the first public constructor whose parameters
 * can all be filled, by type, from the supplied objects. Every failure surfaces as an
 * IllegalStateException naming the mod.
 */
package com.peltatix.playerstatuses;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

/**
 * Picks the band of this jar that fits the running Minecraft version from the table shipped in
 * the jar, and creates its entry class.
 *
 * <p>The loader API is reached only through reflection.</p>
 */
final class BandTable {

	private BandTable() {
	}

	/**
	 * Creates the entry class of the band that runs on this machine.
	 *
	 * @param loader      the band section of the table
	 * @param loaderId    the package of the loader's ModList and ModContainer classes
	 * @param constructorArgs what the loader provides, tried against each constructor
	 */
	static Object create(String loader, String loaderId, Object... constructorArgs) {
		final Properties table = load();
		final String minecraft = version(loaderId, "minecraft");

		if (minecraft == null) throw new IllegalStateException(BuildInfo.NAME + ": Minecraft's version is unknown");

		// The first band whose minecraft range matches wins, so overlapping ranges resolve to the
		// earlier entry. Empty ids from a trailing or doubled comma are skipped.
		for (String id : table.getProperty(loader + ".bands", "").split(",")) {
			if (id.isEmpty()) continue;

			if (matches(table.getProperty(id + ".minecraft"), minecraft)) {
				List<String> missing = new ArrayList<>();

				// Every dependency is checked before failing, so one message lists all mismatches,
				// for example "x [1.2,) (found 1.0)".
				for (String dep : table.getProperty(id + ".depends", "").split(",")) {
					if (dep.isEmpty()) continue;

					String wanted = table.getProperty(id + ".depends." + dep);
					String have = version(loaderId, dep);

					if (have == null || !matches(wanted, have)) {
						// A dependency listed without its own ".depends.<dep>" range gives wanted
						// == null, which matches never accepts.
						missing.add(dep + " " + wanted + " (found " + (have == null ? "none" : have) + ")");
					}
				}

				if (!missing.isEmpty()) {
					throw new IllegalStateException(BuildInfo.NAME + " on Minecraft " + minecraft + " needs "
							+ String.join(", ", missing));
				}

				// Once a band's Minecraft range matches, later bands are never tried, even if this
				// one fails its dependencies or names no entry class.
				return construct(table.getProperty(id + ".mod"), constructorArgs);
			}
		}

		// Also reached when the loader section lists no bands at all.
		throw new IllegalStateException(BuildInfo.NAME + " does not support Minecraft " + minecraft + " on " + loader);
	}

	/** Instantiates the first constructor whose parameters can all be filled from what is available. */
	private static Object construct(String name, Object[] available) {
		if (name == null) throw new IllegalStateException(BuildInfo.NAME + ": the band has no entry class");

		try {
			final Class<?> type = Class.forName(name, true, BandTable.class.getClassLoader());

			// Only public constructors are returned, and Java does not fix their order. When two
			// constructors both fit, which one runs is not determined here.
			for (Constructor<?> constructor : type.getConstructors()) {
				final Class<?>[] parameters = constructor.getParameterTypes();
				final Object[] values = new Object[parameters.length];
				boolean fits = true;

				// The loop stops at the first parameter with no match. find returns the first
				// available object that is an instance of the type, so one object may fill several
				// parameters, and a null entry never matches. A constructor with no parameters
				// always fits.
				for (int i = 0; i < parameters.length && fits; i++) {
					values[i] = find(parameters[i], available);
					fits = values[i] != null;
				}

				if (fits) return constructor.newInstance(values);
			}

			throw new IllegalStateException(BuildInfo.NAME + ": no constructor of " + name
					+ " fits what the loader provides");
		} catch (InvocationTargetException e) {
			// Rethrow what the constructor threw, unwrapped where possible.
			final Throwable cause = e.getCause();

			// Unchecked exceptions from the constructor pass through unchanged. Only checked ones
			// are wrapped.
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;

			throw new IllegalStateException(BuildInfo.NAME + ": " + name + " failed to start", cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(BuildInfo.NAME + ": cannot create " + name, e);
		}
	}

	private static Object find(Class<?> wanted, Object[] available) {
		for (Object value : available) {
			if (wanted.isInstance(value)) return value;
		}

		return null;
	}

	private static Properties load() {
		final Properties table = new Properties();

		try (InputStream in = BandTable.class.getResourceAsStream("/" + BuildInfo.MOD_ID + "-bands.properties")) {
			if (in == null) {
				throw new IllegalStateException(BuildInfo.NAME + ": " + BuildInfo.MOD_ID
						+ "-bands.properties is missing from the jar");
			}

			table.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(BuildInfo.NAME + ": cannot read " + BuildInfo.MOD_ID + "-bands.properties", e);
		}

		return table;
	}

	/**
	 * The version of {@code modId} as the loaded container reports it, or null when the mod is
	 * not loaded. Goes through reflection so the loader API is never linked, and throws with the
	 * id in the message when the container API cannot be read.
	 */
	static String version(String loaderId, String modId) {
		try {
			Class<?> modList = Class.forName(loaderId + ".ModList");
			Method byId = modList.getMethod("getModContainerById", String.class);
			// Handles both shapes of ModList. With a static getModContainerById the receiver is
			// null; otherwise the instance comes from ModList.get().
			Object list = Modifier.isStatic(byId.getModifiers()) ? null : modList.getMethod("get").invoke(null);
			Optional<?> container = (Optional<?>) byId.invoke(list, modId);

			if (!container.isPresent()) return null;

			Method getModInfo = Class.forName(loaderId + ".ModContainer").getMethod("getModInfo");
			Object info = getModInfo.invoke(container.get());

			// getVersion is looked up on getModInfo's declared return type, so the info type never
			// needs naming. String.valueOf turns the version object into text.
			return String.valueOf(getModInfo.getReturnType().getMethod("getVersion").invoke(info));
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalStateException(BuildInfo.NAME + ": cannot read the version of " + modId, e);
		}
	}

	/** Matches a Maven version range against a version. A bare version means >= it. */
	static boolean matches(String range, String version) {
		if (range == null || version == null) return false;

		range = range.trim();
		// An empty range or "*" accepts any version. A null range or version has already been
		// rejected.
		if (range.isEmpty() || range.equals("*")) return true;

		// Several ranges may be listed, separated by commas; any one that matches is enough.
		int cursor = 0;

		while (cursor < range.length()) {
			char open = range.charAt(cursor);

			// A bare version acts as a lower bound: "1.20" accepts "1.21" because compareForBound
			// gives a value >= 0. Scanning then moves past the next comma to the following range.
			if (open != '[' && open != '(') {
				int comma = range.indexOf(',', cursor);
				String exact = (comma < 0 ? range.substring(cursor) : range.substring(cursor, comma)).trim();
				if (!exact.isEmpty() && compareForBound(version, exact, true) >= 0) return true;
				if (comma < 0) return false;
				cursor = comma + 1;
				while (cursor < range.length() && (range.charAt(cursor) == ',' || range.charAt(cursor) == ' ')) cursor++;
				continue;
			}

			// The closing bracket is the first ']' or ')' after the opening one, so "[1.20,1.21)"
			// ends at the ')'.
			int end = indexOfAny(range, cursor + 1);

			if (end < 0) return compareForBound(version, range.substring(cursor), true) >= 0;

			String inside = range.substring(cursor + 1, end);
			String[] bounds = inside.split(",", -1);
			boolean matches;

			if (bounds.length == 1) {
				matches = compare(version, bounds[0].trim()) == 0;
			} else {
				String lower = bounds[0].trim();
				String upper = bounds[1].trim();
				// Take "[1.20,1.21)" with "1.20.4". The lower bound gives 1 (>= 0) and the
				// exclusive upper bound gives -1 (< 0), so it matches. With "1.21-beta",
				// compareForBound strips "-beta" and gives 0 against "1.21", so a prerelease of an
				// excluded upper bound stays excluded. An exclusive lower bound "(1.21," uses
				// strict compare and rejects "1.21-beta" too.
				boolean upperInclusive = range.charAt(end) == ']';

				matches = (lower.isEmpty() || (open == '[' ? compareForBound(version, lower, true) >= 0
						: compare(version, lower) > 0))
						&& (upper.isEmpty() || (upperInclusive ? compare(version, upper) <= 0
						: compareForBound(version, upper, false) < 0));
			}

			if (matches) return true;
			// Skips the separating commas and spaces, so "[1.18,1.19), [1.20,)" is read as two
			// ranges tried in turn.
			cursor = end + 1;
			while (cursor < range.length() && (range.charAt(cursor) == ',' || range.charAt(cursor) == ' ')) cursor++;
		}

		return false;
	}

	/**
	 * A bound without a qualifier ignores a non-numeric qualifier of the version, so
	 * "1.21-beta" meets a bound of "1.21".
	 */
	private static int compareForBound(String version, String bound, boolean ignoreVersionRevision) {
		// Only a bound without its own "-" suffix drops the version's suffix. A numeric suffix
		// such as "1.21-1" is kept, and compare ranks it above "1.21".
		if (bound.indexOf('-') < 0) {
			String cleanVersion = stripBuild(version);
			int prerelease = cleanVersion.indexOf('-');

			if (prerelease >= 0 && !startsWithDigit(cleanVersion.substring(prerelease + 1))) {
				// Example: "1.21-beta+7" becomes "1.21-beta", then "1.21" is compared with the
				// bound by parts.
				return compareParts(cleanVersion.substring(0, prerelease), stripBuild(bound));
			}
		}

		return compare(version, bound);
	}

	private static String stripBuild(String version) {
		version = version.trim();
		int plus = version.indexOf('+');
		return plus < 0 ? version : version.substring(0, plus);
	}

	private static int indexOfAny(String range, int start) {
		for (int i = start; i < range.length(); i++) {
			if (range.charAt(i) == ']' || range.charAt(i) == ')') return i;
		}
		return -1;
	}

	/**
	 * Orders two versions. Equal numeric parts are kept equal, so "1.21.11" meets "[1.21.11]".
	 * A suffix after "-" that starts with a digit sorts above the plain version; any other
	 * suffix sorts below it, like "1.21-beta" below "1.21".
	 */
	static int compare(String left, String right) {
		left = left.trim();
		right = right.trim();

		// Build metadata after "+" does not take part in ordering.
		int leftPlus = left.indexOf('+');
		int rightPlus = right.indexOf('+');
		if (leftPlus >= 0) left = left.substring(0, leftPlus);
		if (rightPlus >= 0) right = right.substring(0, rightPlus);

		int leftDash = left.indexOf('-');
		int rightDash = right.indexOf('-');
		String leftBase = leftDash < 0 ? left : left.substring(0, leftDash);
		String rightBase = rightDash < 0 ? right : right.substring(0, rightDash);
		int base = compareParts(leftBase, rightBase);

		if (base != 0) return base;

		// Example: "1.21-beta" against "1.21" gives equal bases, leftPre "beta" and rightPre null.
		String leftPre = leftDash < 0 ? null : left.substring(leftDash + 1);
		String rightPre = rightDash < 0 ? null : right.substring(rightDash + 1);

		if (leftPre != null && rightPre != null) return compareParts(leftPre, rightPre);
		// At this point at least one suffix is null, so the references are equal only when both
		// are null.
		if (leftPre == rightPre) return 0;

		String pre = leftPre == null ? rightPre : leftPre;
		boolean numericPre = startsWithDigit(pre);
		// Continuing the example, "beta" does not start with a digit and belongs to the left side,
		// so the result is -1. "1.21-1" against "1.21" gives 1.
		return leftPre == null ? (numericPre ? -1 : 1) : (numericPre ? 1 : -1);
	}

	private static int compareParts(String left, String right) {
		List<String> a = tokens(left);
		List<String> b = tokens(right);

		// The shorter list is padded with "0", so "1.21" equals "1.21.0". Against "1.21.beta", the
		// pad "0" is a number and sorts above "beta".
		for (int i = 0, max = Math.max(a.size(), b.size()); i < max; i++) {
			String x = i < a.size() ? a.get(i) : "0";
			String y = i < b.size() ? b.get(i) : "0";
			int compared;

			if (isNumber(x) && isNumber(y)) {
				// isNumber caps tokens at 18 digits, which always fit in a long, so parseLong
				// cannot overflow. Longer digit runs fall through and are compared as text.
				compared = Long.compare(Long.parseLong(x), Long.parseLong(y));
			} else if (isNumber(x) != isNumber(y)) {
				// A number sorts above a qualifier such as "beta".
				compared = isNumber(x) ? 1 : -1;
			} else {
				int xr = qualifierRank(x);
				int yr = qualifierRank(y);
				// Known qualifiers sort snapshot < alpha < beta < milestone < pre < rc. Example:
				// "pre2" against "rc1" gives tokens pre,2 and rc,1, and rank 4 < 5 gives -1.
				// Unknown words rank 6, above all of these, and tie-break case-insensitively.
				compared = xr != yr ? Integer.compare(xr, yr) : x.compareToIgnoreCase(y);
			}

			if (compared != 0) return compared;
		}

		return 0;
	}

	/**
	 * Splits on '.', '-' and '_' and wherever digits meet non-digits. "1.21-pre2" gives [1, 21,
	 * pre, 2]. Repeated separators yield no empty tokens.
	 */
	private static List<String> tokens(String version) {
		List<String> tokens = new ArrayList<>();
		int start = -1;
		boolean number = false;

		for (int i = 0; i < version.length(); i++) {
			char c = version.charAt(i);

			if (c == '.' || c == '-' || c == '_') {
				if (start >= 0) {
					tokens.add(version.substring(start, i));
					start = -1;
				}

				continue;
			}

			boolean digit = Character.isDigit(c);

			if (start < 0) {
				start = i;
				number = digit;
			} else if (digit != number) {
				tokens.add(version.substring(start, i));
				start = i;
				number = digit;
			}
		}

		if (start >= 0) tokens.add(version.substring(start));

		return tokens;
	}

	private static int qualifierRank(String qualifier) {
		qualifier = qualifier.toLowerCase(Locale.ROOT);

		if (qualifier.equals("snapshot")) return 0;
		if (qualifier.equals("alpha") || qualifier.equals("a")) return 1;
		if (qualifier.equals("beta") || qualifier.equals("b")) return 2;
		if (qualifier.equals("milestone") || qualifier.equals("m")) return 3;
		if (qualifier.equals("pre")) return 4;
		if (qualifier.equals("rc") || qualifier.equals("cr")) return 5;

		return 6;
	}

	private static boolean startsWithDigit(String value) {
		return !value.isEmpty() && Character.isDigit(value.charAt(0));
	}

	private static boolean isNumber(String value) {
		if (value.isEmpty() || value.length() > 18) return false;

		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) return false;
		}

		return true;
	}
}
