// Stand-in for Minecraft's net.minecraft.client.Minecraft, not the real class: holds only what this mod calls
// (official, SRG and MCP names side by side) plus the setters a launcher needs to drive it.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.IngameGui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.network.play.ClientPlayNetHandler;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.world.ClientWorld;

public class Minecraft {
    private static Minecraft instance;

    // official names
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final MouseHandler mouseHandler;
    public net.minecraft.world.phys.HitResult hitResult;
    // SRG names (same objects as the official fields)
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public final Options f_91066_;
    public final Font f_91062_;
    public final Gui f_91065_;
    public final GameRenderer f_91063_;
    public final MouseHandler f_91067_;
    public net.minecraft.world.phys.HitResult f_91077_;
    // MCP names
    public ClientPlayerEntity field_71439_g;
    public ClientWorld field_71441_e;
    public net.minecraft.client.gui.screen.Screen field_71462_r;
    public final GameSettings field_71474_y;
    public final FontRenderer field_71466_p;
    public final IngameGui field_71456_v;
    public final GameRenderer field_71460_t;
    public final MouseHelper field_71417_B;
    public net.minecraft.util.math.RayTraceResult field_71476_x;

    private final Window window = new Window(854, 480);
    private final MainWindow mainWindow = new MainWindow(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final SoundHandler soundHandler = new SoundHandler();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final EntityRendererManager entityRendererManager = new EntityRendererManager();
    private ClientPacketListener connection;
    private ClientPlayNetHandler netHandler;
    private net.minecraft.world.entity.Entity cameraEntity;
    private net.minecraft.entity.Entity renderViewEntity;
    private boolean windowActive = true;
    private static boolean guiEnabled = true;
    private Thread gameThread = Thread.currentThread();
    /** Tasks handed to execute() from other threads; a launcher runs them with runTasks(). */
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        options = f_91066_ = new Options();
        field_71474_y = new GameSettings();
        font = f_91062_ = new Font();
        field_71466_p = new FontRenderer();
        gui = f_91065_ = new Gui(this);
        field_71456_v = new IngameGui();
        gameRenderer = f_91063_ = field_71460_t = new GameRenderer();
        mouseHandler = f_91067_ = new MouseHandler();
        field_71417_B = new MouseHelper();
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }
    public static Minecraft m_91087_() { return instance; }
    public static Minecraft func_71410_x() { return instance; }

    /** Whether names are drawn (false while the HUD is hidden). */
    public static boolean renderNames() { return instance == null || !instance.options.hideGui; }
    public static boolean m_91404_() { return instance == null || !instance.f_91066_.f_92062_; }
    public static boolean func_71382_s() { return guiEnabled && (instance == null || !instance.field_71474_y.field_74319_N); }

    // ---- launcher-side state setters ----
    public void setPlayer(LocalPlayer p) { player = f_91074_ = p; if (cameraEntity == null) cameraEntity = p; }
    public void setLevel(ClientLevel l) { level = f_91073_ = l; }
    public void setHitResult(net.minecraft.world.phys.HitResult h) { hitResult = f_91077_ = h; }
    public void setConnection(ClientPacketListener c) { connection = c; }
    public void setMcpPlayer(ClientPlayerEntity p) { field_71439_g = p; if (renderViewEntity == null) renderViewEntity = p; }
    public void setMcpWorld(ClientWorld w) { field_71441_e = w; }
    public void setMcpConnection(ClientPlayNetHandler c) { netHandler = c; }

    /** Runs the tasks queued by execute(). */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    // ---- screens ----
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        // A null screen stays null here, unlike Minecraft, which opens the title screen when there
        // is no level or the death screen when the player is dead.
        screen = f_91080_ = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
    public void m_91152_(Screen next) { setScreen(next); }

    public void func_147108_a(net.minecraft.client.gui.screen.Screen next) {
        net.minecraft.client.gui.screen.Screen old = field_71462_r;
        if (old != null && old != next) old.func_231164_f_();
        // The same null rule as setScreen holds for this MCP screen.
        field_71462_r = next;
        if (next != null) next.func_231158_b_(this, mainWindow.func_198107_o(), mainWindow.func_198087_p());
    }

    // ---- accessors ----
    public ClientPacketListener getConnection() { return connection; }
    public ClientPacketListener m_91403_() { return connection; }
    public ClientPlayNetHandler func_147114_u() { return netHandler; }

    public Window getWindow() { return window; }
    public Window m_91268_() { return window; }
    public MainWindow func_228018_at_() { return mainWindow; }

    public SoundManager getSoundManager() { return soundManager; }
    public SoundManager m_91106_() { return soundManager; }
    public SoundHandler func_147118_V() { return soundHandler; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public EntityRendererManager func_175598_ae() { return entityRendererManager; }

    public net.minecraft.world.entity.Entity getCameraEntity() { return cameraEntity; }
    public net.minecraft.world.entity.Entity m_91288_() { return cameraEntity; }
    public net.minecraft.entity.Entity func_175606_aa() { return renderViewEntity; }

    /**
     * This is always true in this stub, unlike Minecraft, which follows window focus.
     */
    public boolean isWindowActive() { return windowActive; }
    public boolean m_91302_() { return windowActive; }
    public boolean func_195544_aj() { return windowActive; }

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }
    public boolean m_18695_() { return isSameThread(); }
    public boolean func_213162_bc() { return isSameThread(); }

    /** Runs the task now on the game thread, else queues it for runTasks(). */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }
}
