// Stand-in for Minecraft's Language, not the real one: the current translation table (loaded from
// the English lang files on the class path), used to render translatable text.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Language {
    private static Language instance;

    private final Map<String, String> table;

    public Language(Map<String, String> table) { this.table = table; }

    public static Language getInstance() {
        if (instance == null) instance = load("en_us");
        return instance;
    }

    /** Reads assets/{minecraft,playerstatuses}/lang/CODE.json from the class path. */
    public static Language load(String code) {
        Map<String, String> table = new HashMap<>();
        for (String ns : new String[]{"minecraft", "playerstatuses"}) {
            try (InputStream in = Language.class.getClassLoader()
                    .getResourceAsStream("assets/" + ns + "/lang/" + code + ".json")) {
                if (in == null) continue;
                Map<String, String> read = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() {}.getType());
                if (read != null) table.putAll(read);
            } catch (Exception e) {
                // an unreadable file leaves its keys untranslated
            }
        }
        return new Language(table);
    }

    public String getOrDefault(String key) { return table.getOrDefault(key, key); }

    public boolean has(String key) { return table.containsKey(key); }
}
