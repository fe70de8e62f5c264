/*
 * The NeoForge loader's part, done here on the stand-in game, not by the real loader: for a given
 * Minecraft version it reads the mod's real metadata (META-INF/neoforge.mods.toml, or mods.toml up
 * to 1.20.4), checks its dependencies, constructs its @Mod class NeoForgeDispatcher(modBus,
 * container, dist) as NeoForge does, fires that version's setup events (payload registration, key
 * mappings, commands) and prints one line per result: the band chosen and what it registered.
 * Then it plays a short session on the stand-in game (NeoForgeSession: a server, players A and B
 * with the mod, C without) and prints one line per result, each led by its job id.
 *
 *   java -cp <classes>:<libraries> standin.neoforge.NeoForgeLaunch 1.21.1 [game dir [--start-only]]
 */
package standin.neoforge;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import java.io.IOException;
import java.io.InputStream;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.ConfigScreenHandler;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.NetworkRegistry;
import net.neoforged.neoforge.network.event.EventNetworkChannel;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NeoForgeLaunch {
    /** The class NeoForge finds by its @Mod annotation in the mod's jar. */
    private static final String MOD_CLASS = "com.peltatix.playerstatuses.NeoForgeDispatcher";

    private final String minecraft;
    private final Path gameDir;
    private final Dist dist;
    private final EventBus modBus = new EventBus();
    private final List<String> lines = new ArrayList<>();
    private ModContainer container;
    private Object mod;
    private CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private List<PayloadRegistrar.Registration> registrations = new ArrayList<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    public NeoForgeLaunch(String minecraft, Path gameDir, Dist dist) {
        this.minecraft = minecraft;
        this.gameDir = gameDir;
        this.dist = dist;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: NeoForgeLaunch <minecraft version> [game dir]");
            System.exit(2);
        }
        Path gameDir = args.length > 1 ? Path.of(args[1]) : Files.createTempDirectory("neoforge-" + args[0] + "-");
        NeoForgeLaunch launch = new NeoForgeLaunch(args[0], gameDir, Dist.CLIENT);
        launch.start();
        launch.lines().forEach(System.out::println);
        if (args.length > 2 && args[2].equals("--start-only")) return;
        NeoForgeSession.run(args[0], gameDir).forEach(System.out::println);
    }

    /**
     * Starts a player's game (the client dist) for the version in a class loader of its own over the
     * same classes, so the mod's static state is that game's alone, and returns what it printed.
     */
    public static List<String> startInOwnLoader(String minecraft, Path gameDir) throws ReflectiveOperationException {
        ClassLoader own = new GameClassLoader(NeoForgeLaunch.class.getClassLoader());
        Class<?> type = Class.forName(NeoForgeLaunch.class.getName(), true, own);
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

    public IEventBus modBus() {
        return modBus;
    }

    public ModContainer container() {
        return container;
    }

    /** The payloads the mod registered (1.20.4+), for the game to carry them. */
    public List<PayloadRegistrar.Registration> registrations() {
        return registrations;
    }

    /** The key mappings the mod registered (client only). */
    public List<KeyMapping> keyMappings() {
        return keyMappings;
    }

    /** The dispatcher RegisterCommandsEvent hands out: the server's own, when set before start. */
    public CommandDispatcher<CommandSourceStack> commands() {
        return commands;
    }

    public void useCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.commands = dispatcher;
    }

    /** Loads and constructs the mod, then fires the setup events. */
    public void start() {
        construct();
        fireSetupEvents();
    }

    private void construct() {
        boolean oldToml = compare(minecraft, "1.20.5") < 0;
        String tomlName = oldToml ? "META-INF/mods.toml" : "META-INF/neoforge.mods.toml";
        Toml toml = Toml.read(tomlName);
        String modId = toml.mods.get(0).get("modId");

        ModList.get().add("minecraft", minecraft);
        ModList.get().add("neoforge", neoForgeVersion(minecraft));
        ModList.get().add(modId, buildVersion());
        for (Map<String, String> dependency : toml.dependencies.getOrDefault(modId, List.of())) {
            boolean required = "required".equals(dependency.get("type")) || "true".equals(dependency.get("mandatory"));
            String id = dependency.get("modId");
            Optional<? extends ModContainer> present = ModList.get().getModContainerById(id);
            String have = present.map(c -> String.valueOf(c.getModInfo().getVersion())).orElse(null);
            if (required && (have == null || !inRange(dependency.get("versionRange"), have))) {
                throw new IllegalStateException(tomlName + ": " + modId + " needs " + id + " "
                        + dependency.get("versionRange") + " (found " + (have == null ? "none" : have) + ")");
            }
        }

        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.dist = dist;
        container = ModList.get().getModContainerById(modId).orElseThrow();
        try {
            Class<?> modClass = Class.forName(MOD_CLASS, true, NeoForgeLaunch.class.getClassLoader());
            Mod annotation = modClass.getAnnotation(Mod.class);
            if (annotation == null || !annotation.value().equals(modId)) {
                throw new IllegalStateException(MOD_CLASS + " is not @Mod(\"" + modId + "\")");
            }
            ModLoadingContext.get().setActiveContainer(container);
            mod = modClass.getConstructor(IEventBus.class, ModContainer.class, Dist.class)
                    .newInstance(modBus, container, dist);
            ModLoadingContext.get().setActiveContainer(null);

            Field bandField = modClass.getDeclaredField("band");
            bandField.setAccessible(true);
            Object entry = bandField.get(mod);
            String entryClass = entry.getClass().getName();
            Matcher band = Pattern.compile("\\.b\\.([a-z0-9_]+)\\.").matcher(entryClass);
            lines.add("NeoForge " + neoForgeVersion(minecraft) + " on Minecraft " + minecraft + " (" + dist
                    + "): band " + (band.find() ? band.group(1) : "?") + ", entry " + entryClass);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(MOD_CLASS + " failed to start", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + MOD_CLASS, e);
        }
    }

    private void fireSetupEvents() {
        // Payload channels: 1.20.2 builds event channels when the entry class loads, 1.20.4 fires
        // RegisterPayloadHandlerEvent and 1.20.5+ RegisterPayloadHandlersEvent on the mod bus.
        if (compare(minecraft, "1.20.4") < 0) {
            for (EventNetworkChannel channel : NetworkRegistry.channels()) {
                lines.add("payload channel: " + channel.getName() + " version " + channel.getNetworkProtocolVersion()
                        + ", listeners " + names(channel.listenerTypes()));
            }
        } else if (compare(minecraft, "1.20.5") < 0) {
            registrations = modBus.post(new RegisterPayloadHandlerEvent()).getRegistrations();
        } else {
            registrations = modBus.post(new RegisterPayloadHandlersEvent()).getRegistrations();
        }
        for (PayloadRegistrar.Registration r : registrations) {
            String directions = r.handler() != null ? "both directions"
                    : (r.serverHandler() != null ? "to server" : "") + (r.serverHandler() != null && r.clientHandler() != null ? " and " : "")
                    + (r.clientHandler() != null ? "to client" : "");
            lines.add("payload channel: " + r.id() + " version " + r.version() + (r.optional() ? ", optional" : "")
                    + ", " + directions);
        }

        if (dist == Dist.CLIENT) {
            for (KeyMapping key : modBus.post(new RegisterKeyMappingsEvent()).getMappings()) {
                keyMappings.add(key);
                lines.add("key mapping: " + key.getName() + " (" + key.getCategory() + ")");
            }
        }

        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        for (CommandNode<CommandSourceStack> command : commands.getRoot().getChildren()) {
            lines.add("command: /" + command.getName());
        }

        container.getCustomExtension(IConfigScreenFactory.class).ifPresent(factory ->
                lines.add("config screen: " + screenName(factory.createScreen(container, null))));
        container.getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class).ifPresent(factory ->
                lines.add("config screen: " + screenName(factory.screenFunction().apply(Minecraft.getInstance(), null))));

        lines.add("mod bus listeners: " + names(modBus.listenerTypes()));
        lines.add("game bus listeners: " + names(((EventBus) NeoForge.EVENT_BUS).listenerTypes()));
    }

    private static String screenName(Screen screen) {
        return screen == null ? "none" : screen.getClass().getName();
    }

    private static String names(List<Class<?>> types) {
        List<String> names = new ArrayList<>();
        for (Class<?> type : types) {
            names.add(type.getName().substring(type.getName().lastIndexOf('.') + 1).replace('$', '.'));
        }
        return String.join(", ", names);
    }

    /** NeoForge's own version for a Minecraft version: 1.21.1 has NeoForge 21.1, 26.1 has 26.1. */
    static String neoForgeVersion(String minecraft) {
        String[] parts = minecraft.split("\\.");
        if (parts[0].equals("1")) {
            return parts[1] + "." + (parts.length > 2 ? parts[2] : "0") + ".0";
        }
        return parts[0] + "." + (parts.length > 1 ? parts[1] : "0") + ".0";
    }

    /** The mod's version as its jar states it. */
    private static String buildVersion() {
        try {
            Class<?> info = Class.forName("com.peltatix.playerstatuses.BuildInfo", true, NeoForgeLaunch.class.getClassLoader());
            Method version = info.getMethod("version");
            return String.valueOf(version.invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read the mod's version", e);
        }
    }

    /** A Maven version range as the mods.toml files use them: "[1.20.5,27)", "[20.5,)", "*". */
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
            URL url = NeoForgeLaunch.class.getClassLoader().getResource(name);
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
            roots.add(root(NeoForgeLaunch.class));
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
