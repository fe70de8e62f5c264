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
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.session.GameLoader;
import standin.session.ModsToml;
import standin.session.Versions;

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
        ClassLoader own = new GameLoader("game", NeoForgeLaunch.class.getClassLoader(), NeoForgeLaunch.class);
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
        boolean oldToml = Versions.compare(minecraft, "1.20.5") < 0;
        String tomlName = oldToml ? "META-INF/mods.toml" : "META-INF/neoforge.mods.toml";
        ModsToml toml = ModsToml.read(tomlName);
        String modId = toml.mods.get(0).get("modId");

        ModList.get().add("minecraft", minecraft);
        ModList.get().add("neoforge", neoForgeVersion(minecraft));
        ModList.get().add(modId, buildVersion());
        for (Map<String, String> dependency : toml.dependencies.getOrDefault(modId, List.of())) {
            boolean required = "required".equals(dependency.get("type")) || "true".equals(dependency.get("mandatory"));
            String id = dependency.get("modId");
            Optional<? extends ModContainer> present = ModList.get().getModContainerById(id);
            String have = present.map(c -> String.valueOf(c.getModInfo().getVersion())).orElse(null);
            if (required && (have == null || !Versions.inRange(dependency.get("versionRange"), have))) {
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
        if (Versions.compare(minecraft, "1.20.4") < 0) {
            for (EventNetworkChannel channel : NetworkRegistry.channels()) {
                lines.add("payload channel: " + channel.getName() + " version " + channel.getNetworkProtocolVersion()
                        + ", listeners " + names(channel.listenerTypes()));
            }
        } else if (Versions.compare(minecraft, "1.20.5") < 0) {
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
}
