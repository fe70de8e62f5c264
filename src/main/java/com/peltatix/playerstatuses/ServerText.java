/*
 * Translations for text the server sends, read from the same lang files that the client uses.
 * A language missing from the jar falls back to en_us, and a key missing there falls back to the
 * key itself, so a lookup never returns null. Each language's file is read once.
 */
package com.peltatix.playerstatuses;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * Server-side lookup of the mod's translations.
 */
public final class ServerText {

	static final String FALLBACK = "en_us";

	private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();

	private ServerText() {
	}

	/** A command text, such as "reloaded", formatted with the arguments when there are any. */
	public static String get(String lang, String key, Object... args) {
		String pattern = raw(lang, "commands." + BuildInfo.MOD_ID + "." + key);
		return args.length == 0 ? pattern : String.format(Locale.ROOT, pattern, args);
	}

	/** The translation of a full key, such as "gui.playerstatuses.flag.afk". */
	public static String raw(String lang, String fullKey) {
		String code = lang == null ? FALLBACK : lang.toLowerCase(Locale.ROOT);
		String text = texts(code).get(fullKey);
		if (text == null) text = texts(FALLBACK).get(fullKey);
		return text == null ? fullKey : text;
	}

	private static Map<String, String> texts(String code) {
		return LANGUAGES.computeIfAbsent(code, ServerText::read);
	}

	private static Map<String, String> read(String code) {
		try (InputStream in = ServerText.class.getResourceAsStream(
				"/assets/" + BuildInfo.MOD_ID + "/lang/" + code + ".json")) {
			if (in == null) return Collections.emptyMap();
			try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				Map<String, String> texts = new Gson().fromJson(reader, new TypeToken<HashMap<String, String>>() { }.getType());
				return texts == null ? Collections.emptyMap() : texts;
			}
		} catch (IOException | JsonParseException e) {
			ModLog.warn("Cannot read the " + code + " translations: " + e);
			return Collections.emptyMap();
		}
	}
}
