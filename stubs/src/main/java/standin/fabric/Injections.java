/*
 * Launcher-side helper of the stand-in Fabric game (no such class in the real loader): applies the
 * mod's mixin configs to the stand-in game the small way. Each @Mixin class of a config whose plugin
 * lets it apply is re-defined (ASM) as a subclass of its target, and each @Inject handler is kept
 * under its injection point (HEAD, TAIL, or after an INVOKE); the stand-in target methods fire their
 * points through fire(), which runs the handlers with the target method's arguments and a fresh
 * CallbackInfo. A renderer the game creates through create() is an instance of its mixed class, so
 * handlers that use "this" as the target see the renderer itself.
 */
package standin.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Injections {
    /** Handlers by "target.method@point", e.g. "net/minecraft/class_1007.method_4215@TAIL". */
    private static final Map<String, List<Object[]>> HOOKS = new HashMap<>();
    /** Mixed class by target class name (dotted). */
    private static final Map<String, Class<?>> MIXED = new LinkedHashMap<>();
    /** One instance per mixed class, for points fired by an object that is not of the mixed class. */
    private static final Map<Class<?>, Object> SHARED = new HashMap<>();

    private Injections() {
    }

    /** Applies every mixin config named in fabric.mod.json whose plugin lets it; returns "mixin: ..." lines. */
    public static List<String> apply(JsonObject metadata) throws Exception {
        List<String> lines = new ArrayList<>();
        if (!metadata.has("mixins")) return lines;
        ClassLoader game = Injections.class.getClassLoader();
        for (JsonElement element : metadata.getAsJsonArray("mixins")) {
            String file = element.isJsonObject() ? element.getAsJsonObject().get("config").getAsString() : element.getAsString();
            JsonObject config;
            try (InputStream in = game.getResourceAsStream(file)) {
                if (in == null) continue;
                config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String pkg = config.get("package").getAsString();
            IMixinConfigPlugin plugin = null;
            if (config.has("plugin")) {
                plugin = (IMixinConfigPlugin) Class.forName(config.get("plugin").getAsString(), true, game)
                        .getDeclaredConstructor().newInstance();
                plugin.onLoad(pkg);
            }
            List<String> names = new ArrayList<>();
            for (String key : new String[] {"mixins", "client"}) {
                if (config.has(key)) for (JsonElement n : config.getAsJsonArray(key)) names.add(n.getAsString());
            }
            for (String name : names) {
                String mixin = pkg + "." + name;
                ClassNode node = read(game, mixin);
                String target = node == null ? null : target(node);
                if (target == null) continue;
                if (plugin != null && !plugin.shouldApplyMixin(target.replace('/', '.'), mixin)) continue;
                Class<?> mixed = define(game, node, target);
                MIXED.put(target.replace('/', '.'), mixed);
                int handlers = 0;
                for (MethodNode m : node.methods) {
                    AnnotationNode inject = annotation(m.visibleAnnotations, m.invisibleAnnotations,
                            "Lorg/spongepowered/asm/mixin/injection/Inject;");
                    if (inject == null) continue;
                    Method handler = null;
                    for (Method candidate : mixed.getDeclaredMethods()) {
                        if (candidate.getName().equals(m.name) && Type.getMethodDescriptor(candidate).equals(m.desc)) handler = candidate;
                    }
                    handler.setAccessible(true);
                    for (String selector : strings(value(inject, "method"))) {
                        String method = selector.contains("(") ? selector.substring(0, selector.indexOf('(')) : selector;
                        for (Object at : list(value(inject, "at"))) {
                            String point = point((AnnotationNode) at);
                            HOOKS.computeIfAbsent(target + "." + method + "@" + point, k -> new ArrayList<>())
                                    .add(new Object[] {mixed, handler});
                            handlers++;
                        }
                    }
                }
                lines.add("mixin: " + mixin + " -> " + target.replace('/', '.') + " (" + handlers + " handlers)");
            }
        }
        return lines;
    }

    /** An instance of the target class with its mixins, as the game creates it. */
    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> target) throws ReflectiveOperationException {
        Class<?> mixed = MIXED.get(target.getName());
        return (T) (mixed != null ? mixed : target).getDeclaredConstructor().newInstance();
    }

    /** The stand-in game reaches an injection point of a target method: run its handlers. */
    public static void fire(Object self, String target, String method, String point, Object... args) {
        List<Object[]> handlers = HOOKS.get(target + "." + method + "@" + point);
        if (handlers == null) return;
        for (Object[] h : handlers) {
            Class<?> mixed = (Class<?>) h[0];
            Method handler = (Method) h[1];
            try {
                Object receiver = mixed.isInstance(self) ? self : SHARED.computeIfAbsent(mixed, Injections::instance);
                Object[] full = new Object[handler.getParameterCount()];
                System.arraycopy(args, 0, full, 0, Math.min(args.length, full.length - 1));
                full[full.length - 1] = new CallbackInfo(method, false);
                handler.invoke(receiver, full);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("mixin handler " + handler + " failed", e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    private static Object instance(Class<?> mixed) {
        try {
            return mixed.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ClassNode read(ClassLoader game, String className) throws Exception {
        try (InputStream in = game.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, 0);
            return node;
        }
    }

    private static String target(ClassNode node) {
        AnnotationNode mixin = annotation(node.visibleAnnotations, node.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
        if (mixin == null) return null;
        for (Object v : list(value(mixin, "value"))) return ((Type) v).getInternalName();
        for (String t : strings(value(mixin, "targets"))) return t.replace('.', '/');
        return null;
    }

    /** The mixin class turned into a concrete subclass of its target, defined beside the game's classes. */
    private static Class<?> define(ClassLoader game, ClassNode node, String target) {
        node.superName = target;
        node.access &= ~Opcodes.ACC_ABSTRACT;
        for (MethodNode m : node.methods) {
            if (!m.name.equals("<init>")) continue;
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode && insn.getOpcode() == Opcodes.INVOKESPECIAL
                        && ((MethodInsnNode) insn).owner.equals("java/lang/Object")) {
                    ((MethodInsnNode) insn).owner = target;
                    break;
                }
            }
        }
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        byte[] bytes = writer.toByteArray();
        return new ClassLoader(game) {
            Class<?> define() {
                return defineClass(node.name.replace('/', '.'), bytes, 0, bytes.length);
            }
        }.define();
    }

    private static String point(AnnotationNode at) {
        String value = (String) value(at, "value");
        if (!"INVOKE".equals(value)) return value;
        String target = (String) value(at, "target");
        String method = target.substring(target.indexOf(';') + 1, target.indexOf('('));
        Object shift = value(at, "shift");
        boolean after = shift instanceof String[] && "AFTER".equals(((String[]) shift)[1]);
        return (after ? "AFTER " : "BEFORE ") + method;
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> list : List.of(visible == null ? List.<AnnotationNode>of() : visible,
                invisible == null ? List.<AnnotationNode>of() : invisible)) {
            for (AnnotationNode a : list) if (a.desc.equals(desc)) return a;
        }
        return null;
    }

    private static Object value(AnnotationNode a, String name) {
        if (a.values == null) return null;
        for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals(name)) return a.values.get(i + 1);
        return null;
    }

    private static List<?> list(Object v) {
        return v instanceof List ? (List<?>) v : v == null ? List.of() : List.of(v);
    }

    private static List<String> strings(Object v) {
        List<String> out = new ArrayList<>();
        for (Object o : list(v)) out.add((String) o);
        return out;
    }
}
