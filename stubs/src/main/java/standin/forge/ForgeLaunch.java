/*
 * The Forge loader's part, done here on the stand-in game, not by the real loader: for a given
 * Minecraft version it reads the mod's real metadata (META-INF/mods.toml), checks its dependencies,
 * constructs its @Mod class ForgeDispatcher as FML does (with the loading context from Forge
 * 1.20.5 on, without arguments before), fires the setup events (key mappings, client setup, command
 * registration), asks the config screen factory for its screen and prints one line per result: the
 * band chosen and what it registered.
 *
 * ForgeSession then plays a short session of that band on the stand-in game.
 *
 *   java -cp <classes>:<libraries> standin.forge.ForgeLaunch 1.20.1 [game dir]
 */
package standin.forge;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ExtensionPoint;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ForgeLaunch {
    /** The class FML finds by its @Mod annotation in the mod's jar. */
    private static final String MOD_CLASS = "com.peltatix.playerstatuses.ForgeDispatcher";

    private final String minecraft;
    private final Path gameDir;
    private final Dist dist;
    private final FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
    private final List<String> lines = new ArrayList<>();
    /** The key mappings the mod registered (KeyBinding or KeyMapping), as the game keeps them. */
    private final List<Object> keys = new ArrayList<>();
    private Object mod;

    public ForgeLaunch(String minecraft, Path gameDir, Dist dist) {
        this.minecraft = minecraft;
        this.gameDir = gameDir;
        this.dist = dist;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ForgeLaunch <minecraft version> [game dir]");
            System.exit(2);
        }
        Path gameDir = args.length > 1 ? Path.of(args[1]) : Files.createTempDirectory("forge-" + args[0] + "-");
        // The start lines (a player's game), then the session on the stand-in game.
        ForgeSession.run(args[0], gameDir).forEach(System.out::println);
    }

    /**
     * Starts a player's game (the client dist) for the version in a class loader of its own over the
     * same classes, so the mod's and the loader's static state is that game's alone, and returns what
     * it printed.
     */
    public static List<String> startInOwnLoader(String minecraft, Path gameDir) throws ReflectiveOperationException {
        ClassLoader own = new GameClassLoader(ForgeLaunch.class.getClassLoader());
        Class<?> type = Class.forName(ForgeLaunch.class.getName(), true, own);
        Class<?> distType = Class.forName(Dist.class.getName(), true, own);
        Object launch = type.getConstructor(String.class, Path.class, distType)
                .newInstance(minecraft, gameDir, distType.getField("CLIENT").get(null));
        try {
            type.getMethod("start").invoke(launch);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw e;
        }
        @SuppressWarnings("unchecked")
        List<String> printed = (List<String>) type.getMethod("lines").invoke(launch);
        return printed;
    }

    /** The lines printed so far, one per result. */
    public List<String> lines() {
        return lines;
    }

    public List<Object> keys() {
        return keys;
    }

    public FMLJavaModLoadingContext context() {
        return context;
    }

    /** Loads and constructs the mod, then fires the setup events. */
    public void start() {
        construct();
        fireSetupEvents();
    }

    private void construct() {
        Toml toml = Toml.read("META-INF/mods.toml");
        String modId = toml.mods.get(0).get("modId");

        ModList.get().add("minecraft", minecraft);
        ModList.get().add(modId, buildVersion());
        for (Map<String, String> dependency : toml.dependencies.getOrDefault(modId, List.of())) {
            boolean required = "true".equals(dependency.get("mandatory")) || "required".equals(dependency.get("type"));
            String id = dependency.get("modId");
            Optional<? extends ModContainer> present = ModList.get().getModContainerById(id);
            String have = present.map(c -> String.valueOf(c.getModInfo().getVersion())).orElse(null);
            if (required && (have == null || !inRange(dependency.get("versionRange"), have))) {
                throw new IllegalStateException("mods.toml: " + modId + " needs " + id + " "
                        + dependency.get("versionRange") + " (found " + (have == null ? "none" : have) + ")");
            }
        }

        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.dist = dist;
        FMLJavaModLoadingContext.set(context);
        try {
            Class<?> modClass = Class.forName(MOD_CLASS, true, ForgeLaunch.class.getClassLoader());
            Mod annotation = modClass.getAnnotation(Mod.class);
            if (annotation == null || !annotation.value().equals(modId)) {
                throw new IllegalStateException(MOD_CLASS + " is not @Mod(\"" + modId + "\")");
            }
            // Forge hands the loading context to the constructor from 1.20.5 on; before, it only
            // calls the constructor without arguments and the mod looks the context up itself.
            boolean injects = compare(minecraft, "1.20.5") >= 0;
            Constructor<?> constructor = injects
                    ? modClass.getConstructor(FMLJavaModLoadingContext.class)
                    : modClass.getConstructor();
            mod = injects ? constructor.newInstance(context) : constructor.newInstance();

            Field bandField = modClass.getDeclaredField("band");
            bandField.setAccessible(true);
            Object entry = bandField.get(mod);
            String entryClass = entry.getClass().getName();
            Matcher band = Pattern.compile("\\.b\\.([a-z0-9_]+)\\.").matcher(entryClass);
            lines.add("Forge on Minecraft " + minecraft + " (" + dist + "): band "
                    + (band.find() ? band.group(1) : "?") + ", entry " + entryClass);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(MOD_CLASS + " failed to start", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + MOD_CLASS, e);
        }
    }

    private void fireSetupEvents() {
        // Event channels are built when the entry class loads.
        for (var channel : net.minecraftforge.fml.network.NetworkRegistry.channels().values()) {
            lines.add("channel: " + channel.getName() + " version " + channel.getVersion() + ", listeners " + channel.listenerCount());
        }
        for (var channel : net.minecraftforge.fmllegacy.network.NetworkRegistry.channels().values()) {
            lines.add("channel: " + channel.getName() + " version " + channel.getVersion() + ", listeners " + channel.listenerCount());
        }
        for (var channel : net.minecraftforge.network.NetworkRegistry.channels().values()) {
            lines.add("channel: " + channel.getName() + " version " + channel.getVersion() + ", listeners " + channel.listenerCount());
        }
        for (var channel : net.minecraftforge.network.EventNetworkChannel.channels().values()) {
            lines.add("channel: " + channel.getName() + (channel.isOptional() ? ", optional" : "")
                    + ", listeners " + channel.listenerCount());
        }

        if (dist == Dist.CLIENT) {
            // Key mappings: 1.19 on through RegisterKeyMappingsEvent on the mod bus (its own bus from
            // 1.21.6), before that through ClientRegistry during client setup.
            RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
            context.getModEventBus().post(keys);
            RegisterKeyMappingsEvent.BUS.post(keys);
            RegisterKeyMappingsEvent.getBus(context.getModBusGroup()).post(keys);
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            context.getModEventBus().post(setup);
            setup.runWork();
            for (KeyBinding key : net.minecraftforge.fml.client.registry.ClientRegistry.registered()) {
                this.keys.add(key);
                lines.add("key mapping: " + key.getName() + " (" + key.getCategory() + ")");
            }
            List<KeyMapping> mappings = new ArrayList<>(keys.getKeyMappings());
            mappings.addAll(net.minecraftforge.fmlclient.registry.ClientRegistry.registered());
            mappings.addAll(net.minecraftforge.client.ClientRegistry.registered());
            for (KeyMapping key : mappings) {
                this.keys.add(key);
                lines.add("key mapping: " + key.getName() + " (" + key.getCategory() + ")");
            }

            Object screen = configScreen();
            if (screen != null) lines.add("config screen: " + name(screen));
        }

        // Commands are registered when a server (the integrated one, in a player's game) starts.
        CommandDispatcher<Object> commands = new CommandDispatcher<>();
        RegisterCommandsEvent register = new RegisterCommandsEvent(commands);
        MinecraftForge.EVENT_BUS.post(register);
        RegisterCommandsEvent.BUS.post(register);
        for (CommandNode<Object> command : commands.getRoot().getChildren()) {
            lines.add("command: /" + command.getName());
        }

        lines.add("mod bus listeners: " + ((EventBus) context.getModEventBus()).listenerCount());
        lines.add("game bus listeners: " + ((EventBus) MinecraftForge.EVENT_BUS).listenerCount());
        Map<String, Integer> buses = new LinkedHashMap<>();
        buses.put("ClientTickEvent.Post", TickEvent.ClientTickEvent.Post.BUS.listenerCount());
        buses.put("ServerTickEvent.Post", TickEvent.ServerTickEvent.Post.BUS.listenerCount());
        buses.put("RegisterCommandsEvent", RegisterCommandsEvent.BUS.listenerCount());
        buses.put("PlayerLoggedOutEvent", PlayerEvent.PlayerLoggedOutEvent.BUS.listenerCount());
        buses.put("ServerStoppingEvent", ServerStoppingEvent.BUS.listenerCount());
        buses.put("RenderLivingEvent.Pre", RenderLivingEvent.Pre.BUS.listenerCount());
        buses.put("RenderNameTagEvent", RenderNameTagEvent.BUS.listenerCount());
        buses.put("RegisterKeyMappingsEvent", RegisterKeyMappingsEvent.BUS.listenerCount()
                + RegisterKeyMappingsEvent.getBus(context.getModBusGroup()).listenerCount());
        List<String> used = new ArrayList<>();
        buses.forEach((name, count) -> {
            if (count > 0) used.add(name + " " + count);
        });
        if (!used.isEmpty()) lines.add("event bus listeners: " + String.join(", ", used));
    }

    /** The screen the mod's config-screen extension point makes (the mods list's "Config" button), or null. */
    public Object configScreen() {
        Supplier<BiFunction<Minecraft, net.minecraft.client.gui.screen.Screen, net.minecraft.client.gui.screen.Screen>> old =
                context.getExtensionPoint(ExtensionPoint.CONFIGGUIFACTORY);
        if (old != null) return old.get().apply(Minecraft.getInstance(), null);
        var v17 = context.getExtensionPoint(net.minecraftforge.fmlclient.ConfigGuiHandler.ConfigGuiFactory.class);
        if (v17 != null) return v17.get().screenFunction().apply(Minecraft.getInstance(), null);
        var v18 = context.getExtensionPoint(net.minecraftforge.client.ConfigGuiHandler.ConfigGuiFactory.class);
        if (v18 != null) return v18.get().screenFunction().apply(Minecraft.getInstance(), null);
        var v19 = context.getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class);
        if (v19 != null) return v19.get().screenFunction().apply(Minecraft.getInstance(), null);
        return null;
    }

    private static String name(Object screen) {
        return screen == null ? "none" : screen.getClass().getName();
    }

    /** The mod's version as its jar states it. */
    private static String buildVersion() {
        try {
            Class<?> info = Class.forName("com.peltatix.playerstatuses.BuildInfo", true, ForgeLaunch.class.getClassLoader());
            Method version = info.getMethod("version");
            return String.valueOf(version.invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read the mod's version", e);
        }
    }

    /** A Maven version range as mods.toml uses them: "[1.16.5,27)", "[1,)", "*". */
    static boolean inRange(String range, String version) {
        if (range == null || range.isBlank() || range.trim().equals("*")) return true;
        range = range.trim();
        char open = range.charAt(0);
        if (open != '[' && open != '(') return compare(version, range) >= 0;
        char close = range.charAt(range.length() - 1);
        String[] bounds = range.substring(1, range.length() - 1).split(",", -1);
        String lower = bounds[0].trim();
        String upper = bounds.length > 1 ? bounds[1].trim() : lower;
        boolean aboveLower = lower.isEmpty() || (open == '[' ? compare(version, lower) >= 0 : compare(version, lower) > 0);
        boolean belowUpper = upper.isEmpty() || (close == ']' ? compare(version, upper) <= 0 : compare(version, upper) < 0);
        return aboveLower && belowUpper;
    }

    /** Orders dotted numeric versions; a missing part counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("[.+-]");
        String[] y = b.split("[.+-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0;
            long q = i < y.length ? number(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long number(String part) {
        return part.matches("\\d{1,18}") ? Long.parseLong(part) : 0;
    }

    /** The parts of a mods.toml FML reads here: the [[mods]] entries and [[dependencies.<id>]] lists. */
    static final class Toml {
        final List<Map<String, String>> mods = new ArrayList<>();
        final Map<String, List<Map<String, String>>> dependencies = new LinkedHashMap<>();

        static Toml read(String name) {
            URL url = ForgeLaunch.class.getClassLoader().getResource(name);
            if (url == null) throw new IllegalStateException(name + " is missing from the mod's jar");
            String text;
            try (InputStream in = url.openStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + name, e);
            }
            Toml toml = new Toml();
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
                if (line.startsWith("[")) {
                    table = null;
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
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

    /**
     * A class loader of one game: it defines the mod's and the stand-ins' classes itself, from the
     * same class files, and leaves the JDK and the served libraries to its parent.
     */
    static final class GameClassLoader extends ClassLoader {
        private final List<String> roots = new ArrayList<>();

        GameClassLoader(ClassLoader parent) {
            super(parent);
            roots.add(root(ForgeLaunch.class));
            try {
                roots.add(root(Class.forName(MOD_CLASS, false, parent)));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(MOD_CLASS + " is not on the class path", e);
            }
        }

        private static String root(Class<?> type) {
            return type.getProtectionDomain().getCodeSource().getLocation().toString();
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    URL url = getParent().getResource(name.replace('.', '/') + ".class");
                    if (url != null && ours(url.toString())) {
                        try (InputStream in = url.openStream()) {
                            byte[] bytes = in.readAllBytes();
                            loaded = defineClass(name, bytes, 0, bytes.length);
                        } catch (IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    } else {
                        return getParent().loadClass(name);
                    }
                }
                if (resolve) resolveClass(loaded);
                return loaded;
            }
        }

        private boolean ours(String url) {
            for (String root : roots) {
                if (url.startsWith(root) || url.startsWith("jar:" + root + "!/")) return true;
            }
            return false;
        }
    }
}
