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
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

import standin.session.GameLoader;
import standin.session.ModsToml;
import standin.session.Versions;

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
        ClassLoader own = new GameLoader("game", ForgeLaunch.class.getClassLoader(), ForgeLaunch.class);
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

    /** Loads and constructs the mod, then fires the setup events. */
    public void start() {
        construct();
        fireSetupEvents();
    }

    private void construct() {
        ModsToml toml = ModsToml.read("META-INF/mods.toml");
        String modId = toml.mods.get(0).get("modId");

        ModList.get().add("minecraft", minecraft);
        ModList.get().add(modId, buildVersion());
        for (Map<String, String> dependency : toml.dependencies.getOrDefault(modId, List.of())) {
            boolean required = "true".equals(dependency.get("mandatory")) || "required".equals(dependency.get("type"));
            String id = dependency.get("modId");
            Optional<? extends ModContainer> present = ModList.get().getModContainerById(id);
            String have = present.map(c -> String.valueOf(c.getModInfo().getVersion())).orElse(null);
            if (required && (have == null || !Versions.inRange(dependency.get("versionRange"), have))) {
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
            boolean injects = Versions.compare(minecraft, "1.20.5") >= 0;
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
}
