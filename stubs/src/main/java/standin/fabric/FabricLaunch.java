/*
 * Starts the mod as the stand-in Fabric Loader would on a player's game of the given Minecraft
 * version: it reads the mod's real fabric.mod.json, makes the loader report that Minecraft (with
 * Fabric Loader, Fabric API and Mod Menu beside it), creates the mod's language adapter and every
 * entrypoint through it, initialises main then client as Fabric does, lets Mod Menu ask for the
 * config screen, fires the setup callbacks (command registration, as a world's server starts) and
 * prints one line per result: the band chosen and what it registered.
 *
 *   java -cp <classes>:<libraries> standin.fabric.FabricLaunch 1.20.1
 *
 * Each start keeps the mod's and the stand-ins' static state, as one game process does; start a
 * fresh class loader (isolated) to start another version in the same JVM.
 */
package standin.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import de.maxhenkel.voicechat.api.VoicechatPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_304;
import net.minecraft.class_8710;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class FabricLaunch {
    /** Versions of the other mods a player's game has beside this one. */
    static final String FABRIC_LOADER = "0.16.10";
    static final String FABRIC_API = "0.100.0";
    static final String MOD_MENU = "11.0.0";

    /** Entrypoint keys in the order Fabric runs them on a client, with the type each is created as. */
    private static final Map<String, Class<?>> ENTRYPOINTS = new LinkedHashMap<>();

    static {
        ENTRYPOINTS.put("main", ModInitializer.class);
        ENTRYPOINTS.put("client", ClientModInitializer.class);
        ENTRYPOINTS.put("modmenu", ModMenuApi.class);
        ENTRYPOINTS.put("voicechat", VoicechatPlugin.class);
    }

    private FabricLaunch() {
    }

    /** The band the language adapter chose for this game, once started. */
    static String band;
    /** The command dispatcher of this game's server, once started. */
    static CommandDispatcher<Object> dispatcher;
    /** The entrypoints created for this game. */
    static final List<Object> CREATED = new ArrayList<>();
    /** The mod's fabric.mod.json, as read at start. */
    static JsonObject metadata;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: standin.fabric.FabricLaunch <minecraft version>, e.g. 1.20.1");
            System.exit(2);
        }
        for (String line : start(args[0])) {
            System.out.println(line);
        }
        for (String line : FabricSession.run(args[0])) {
            System.out.println(line);
        }
    }

    /** Starts the given version in a class loader of its own over this class path; returns the lines. */
    @SuppressWarnings("unchecked")
    public static List<String> isolated(String minecraft) throws Exception {
        // The class path this class was loaded from: a test runner's loaders first, then the JVM's.
        List<URL> urls = new ArrayList<>();
        for (ClassLoader l = FabricLaunch.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader) urls.addAll(List.of(((URLClassLoader) l).getURLs()));
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]),
                ClassLoader.getPlatformClassLoader())) {
            Method start = loader.loadClass(FabricLaunch.class.getName()).getMethod("start", String.class);
            try {
                return (List<String>) start.invoke(null, minecraft);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
    }

    /** The loader's part for one game of the given Minecraft version, then what the mod registered. */
    public static List<String> start(String minecraft) throws Exception {
        return start(minecraft, Files.createTempDirectory("standin-fabric-config"), true);
    }

    /**
     * The loader's part for one game: a player's client (main, client, Mod Menu and voice chat
     * entrypoints) or a dedicated server (main only), with its config files in the given directory.
     */
    public static List<String> start(String minecraft, java.nio.file.Path configDir, boolean client) throws Exception {
        List<String> lines = new ArrayList<>();
        try (InputStream in = FabricLaunch.class.getResourceAsStream("/fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the class path");
            metadata = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String modId = metadata.get("id").getAsString();

        FabricLoader loader = FabricLoader.getInstance();
        loader.addMod("minecraft", minecraft);
        loader.addMod("fabricloader", FABRIC_LOADER);
        loader.addMod("fabric-api", FABRIC_API);
        loader.addMod("modmenu", MOD_MENU);
        loader.addMod(modId, metadata.get("version").getAsString());
        loader.setConfigDir(configDir);
        ModContainer mod = loader.getModContainer(modId).orElseThrow();
        lines.add("game: Minecraft " + minecraft + ", Fabric Loader " + FABRIC_LOADER + ", Fabric API "
                + FABRIC_API + ", Mod Menu " + MOD_MENU + ", " + modId + " "
                + mod.getMetadata().getVersion().getFriendlyString());

        Map<String, LanguageAdapter> adapters = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : metadata.getAsJsonObject("languageAdapters").entrySet()) {
            adapters.put(e.getKey(), (LanguageAdapter) Class.forName(e.getValue().getAsString())
                    .getDeclaredConstructor().newInstance());
        }

        JsonObject entrypoints = metadata.getAsJsonObject("entrypoints");
        String band = null;
        List<Object> created = new ArrayList<>();
        for (Map.Entry<String, Class<?>> key : ENTRYPOINTS.entrySet()) {
            if (!entrypoints.has(key.getKey()) || !client && !key.getKey().equals("main")) continue;
            for (JsonElement element : entrypoints.getAsJsonArray(key.getKey())) {
                String adapter = element.isJsonObject() && element.getAsJsonObject().has("adapter")
                        ? element.getAsJsonObject().get("adapter").getAsString() : "default";
                String value = element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString()
                        : element.getAsString();
                Object entrypoint = adapters.get(adapter).create(mod, value, key.getValue());
                created.add(entrypoint);
                CREATED.add(entrypoint);
                String name = entrypoint.getClass().getName();
                if (band == null && name.contains(".b.")) {
                    band = name.substring(name.indexOf(".b.") + 3, name.lastIndexOf('.'));
                    lines.add("band: " + band);
                }
                lines.add("entrypoint " + key.getKey() + ": " + name);
            }
        }

        // Fabric initialises every main entrypoint, then every client one; Mod Menu then asks for
        // config screens, and the voice chat mod takes its plugins on its own (standin.voicechat).
        for (Object entrypoint : created) {
            if (entrypoint instanceof ModInitializer) ((ModInitializer) entrypoint).onInitialize();
        }
        for (Object entrypoint : created) {
            if (entrypoint instanceof ClientModInitializer) ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        for (Object entrypoint : created) {
            if (entrypoint instanceof ModMenuApi) {
                ConfigScreenFactory<?> factory = ((ModMenuApi) entrypoint).getModConfigScreenFactory();
                lines.add("config screen (Mod Menu): " + (factory == null ? "none" : "factory given"));
            }
            if (entrypoint instanceof VoicechatPlugin) {
                lines.add("voice chat plugin: " + ((VoicechatPlugin) entrypoint).getPluginId());
            }
        }

        FabricLaunch.band = band;
        // A world's server registers its commands as it starts.
        dispatcher = new CommandDispatcher<>();
        net.fabricmc.fabric.api.command.v1.CommandRegistrationCallback.EVENT.invoker().register(
                (CommandDispatcher) dispatcher, false);
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.invoker().register(
                dispatcher, null, null);
        List<String> commands = new ArrayList<>();
        for (CommandNode<Object> node : dispatcher.getRoot().getChildren()) {
            commands.add("/" + node.getName());
        }
        lines.add("commands: " + join(commands));

        List<String> serverbound = names(PayloadTypeRegistry.playC2S().codecs().keySet());
        List<String> clientbound = names(PayloadTypeRegistry.playS2C().codecs().keySet());
        if (!serverbound.isEmpty() || !clientbound.isEmpty()) {
            lines.add("payload types: serverbound " + join(serverbound) + ", clientbound " + join(clientbound));
        }
        lines.add("server receivers: " + join(names(ServerPlayNetworking.receivers().keySet())));
        lines.add("client receivers: " + join(names(ClientPlayNetworking.receivers().keySet())));

        List<String> keys = new ArrayList<>();
        for (class_304 key : KeyBindingHelper.registered()) keys.add(key.translationKey);
        for (KeyMapping key : KeyMappingHelper.registered()) keys.add(key.getName());
        lines.add("key bindings: " + join(keys));

        lines.add("tick listeners: client " + ClientTickEvents.END_CLIENT_TICK.listeners().size()
                + ", server " + ServerTickEvents.END_SERVER_TICK.listeners().size());
        lines.add("other listeners: disconnect " + ServerPlayConnectionEvents.DISCONNECT.listeners().size()
                + ", server stopping " + ServerLifecycleEvents.SERVER_STOPPING.listeners().size());
        return lines;
    }

    /** Channel ids as the game writes them; payload types by their channel id. */
    private static List<String> names(Iterable<?> ids) {
        List<String> names = new ArrayList<>();
        for (Object id : ids) {
            if (id instanceof class_8710.class_9154) id = ((class_8710.class_9154<?>) id).comp_2242();
            if (id instanceof CustomPacketPayload.Type) id = ((CustomPacketPayload.Type<?>) id).id();
            names.add(String.valueOf(id));
        }
        return names;
    }

    private static String join(List<String> items) {
        return items.isEmpty() ? "none" : String.join(" ", items);
    }
}
