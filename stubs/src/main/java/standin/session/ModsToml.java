/*
 * Launcher-side helper of the stand-in loaders (no such class in the real game): the parts of a
 * mods.toml file that the Forge and NeoForge launchers read, as FML would.
 */
package standin.session;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The parts of a mods.toml FML reads here: the [[mods]] entries and [[dependencies.<id>]] lists. */
public final class ModsToml {

    public final List<Map<String, String>> mods = new ArrayList<>();
    public final Map<String, List<Map<String, String>>> dependencies = new LinkedHashMap<>();

    public static ModsToml read(String name) {
        URL url = ModsToml.class.getClassLoader().getResource(name);
        if (url == null) throw new IllegalStateException(name + " is missing from the mod's jar");
        String text;
        try (InputStream in = url.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
        ModsToml toml = new ModsToml();
        Map<String, String> table = null;
        boolean inMultiline = false;
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (inMultiline) {
                if (line.contains("'''")) inMultiline = false;
                continue;
            }
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[[")) {
                String header = line.substring(2, line.indexOf("]]")).trim();
                table = new LinkedHashMap<>();
                if (header.equals("mods")) {
                    toml.mods.add(table);
                } else if (header.startsWith("dependencies.")) {
                    toml.dependencies.computeIfAbsent(header.substring("dependencies.".length()), k -> new ArrayList<>()).add(table);
                }
                continue;
            }
            // Keys under a single-bracket table are dropped here, while FML's reader keeps them.
            if (line.startsWith("[")) {
                table = null;
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            // A ''' multi-line value is skipped through its closing line and never stored, unlike
            // the full TOML reader FML uses, which keeps it.
            if (value.startsWith("'''")) {
                inMultiline = !value.substring(3).contains("'''");
                continue;
            }
            if (value.startsWith("\"")) value = value.substring(1, value.indexOf('"', 1));
            else if (value.contains("#")) value = value.substring(0, value.indexOf('#')).trim();
            if (table != null) table.put(key, value);
        }
        if (toml.mods.isEmpty() || toml.mods.get(0).get("modId") == null) {
            throw new IllegalStateException(name + " names no mod");
        }
        return toml;
    }
}
