/*
 * Launcher-side helper (no such class in the real game): the stand-in game's part of a Forge game
 * under official class names (Forge 1.17 on: SRG members up to 1.20.4, official after; the stand-in
 * classes hold both). It builds the server or a player's client, lets the player act, and fires the
 * render events of one frame with recording buffers, as the game's renderer would.
 */
package standin.forge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexRecorder;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.PlayerRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.RenderNameplateEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

final class OfficialStage extends Stage {
    /** Where each player stands: B in front of A, facing A; C beside A. x, y, z, yaw. */
    static double[] place(String name) {
        switch (name) {
            case "A": return new double[] {0, 64, 0, 0};
            case "B": return new double[] {0, 64, 2.5, 180};
            default: return new double[] {3, 64, 0, 90};
        }
    }

    private final String minecraft;
    private MinecraftServer server;
    private Level serverLevel;
    private final List<ServerPlayer> serverPlayers = new ArrayList<>();
    private Minecraft mc;
    private ClientLevel level;

    OfficialStage(String minecraft) {
        this.minecraft = minecraft;
    }

    private boolean from(String version) {
        return standin.session.Versions.compare(minecraft, version) >= 0;
    }

    private static void put(Entity entity, String name) {
        double[] p = place(name);
        entity.setPos(p[0], p[1], p[2]);
        entity.setYRot((float) p[3]);
        if (entity instanceof net.minecraft.world.entity.LivingEntity living) living.setYBodyRot((float) p[3]);
        entity.setOldPosAndRot();
    }

    // ---- server ----

    @Override
    Object startServer(List<String> players) {
        server = new MinecraftServer();
        serverLevel = new Level();
        for (String name : players) {
            ServerPlayer player = new ServerPlayer(server, serverLevel, new GameProfile(ForgeGame.uuid(name), name));
            put(player, name);
            serverLevel.addFreshEntity(player);
            server.getPlayerList().add(player);
            serverPlayers.add(player);
        }
        return server;
    }

    @Override
    Object serverPlayer(String name) {
        for (ServerPlayer p : serverPlayers) if (p.getGameProfile().getName().equals(name)) return p;
        return null;
    }

    @Override
    String nameOf(Object player) {
        return ((Player) player).getGameProfile().getName();
    }

    @Override
    Object dispatcher() {
        return server.getCommands().getDispatcher();
    }

    @Override
    List<String> command(String player, String line) {
        CommandSourceStack source = player == null ? new CommandSourceStack(server, null, 4)
                : new CommandSourceStack(server, (ServerPlayer) serverPlayer(player), 0);
        server.getCommands().performPrefixedCommand(source, line);
        List<String> out = new ArrayList<>();
        for (CommandSourceStack.Message m : source.messages()) out.add((m.failure() ? "(error) " : "") + m.text().getString());
        return out;
    }

    @Override
    void serverTick() {
        for (ServerPlayer p : serverPlayers) p.tick();
        server.tick();
    }

    @Override
    List<String> vanillaSeenBy(String name, String about) {
        List<String> out = new ArrayList<>();
        ServerPlayer viewer = (ServerPlayer) serverPlayer(name);
        ServerPlayer target = (ServerPlayer) serverPlayer(about);
        for (Entity e : serverLevel.getAllEntities()) {
            if (e instanceof Display.TextDisplay text && text.getText() != null
                    && Math.abs(e.getX() - target.getX()) < 0.01 && Math.abs(e.getZ() - target.getZ()) < 0.01) {
                out.add("text display over " + about + " \"" + text.getText().getString() + "\"");
            }
        }
        String tab = null;
        for (Object packet : viewer.connection.sent()) {
            if (packet instanceof ClientboundPlayerInfoUpdatePacket info) {
                for (ClientboundPlayerInfoUpdatePacket.Entry entry : info.entries()) {
                    if (entry.profileId().equals(target.getUUID()) && entry.displayName() != null) {
                        tab = entry.displayName().getString();
                    }
                }
            } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundPlayerInfoPacket info) {
                for (var entry : info.getEntries()) {
                    if (entry.getProfile().getId().equals(target.getUUID()) && entry.getDisplayName() != null) {
                        tab = entry.getDisplayName().getString();
                    }
                }
            }
        }
        out.add("tab name of " + about + " \"" + (tab == null ? "" : tab) + "\"");
        return out;
    }

    // ---- client ----

    @Override
    void startClient(String me, List<String> others, Consumer<Object> sink) {
        mc = new Minecraft();
        level = new ClientLevel();
        LocalPlayer self = new LocalPlayer(level, new GameProfile(ForgeGame.uuid(me), me));
        put(self, me);
        level.addFreshEntity(self);
        ClientPacketListener connection = new ClientPacketListener();
        connection.addPlayer(self.getGameProfile());
        for (String name : others) {
            RemotePlayer other = new RemotePlayer(level, new GameProfile(ForgeGame.uuid(name), name));
            put(other, name);
            level.addFreshEntity(other);
            connection.addPlayer(other.getGameProfile());
        }
        connection.setSink(sink);
        mc.setLevel(level);
        mc.setPlayer(self);
        mc.setConnection(connection);
        placeCamera();
    }

    private void placeCamera() {
        LocalPlayer self = mc.player;
        mc.gameRenderer.getMainCamera().setPosition(new Vec3(self.getX(), self.getEyeY(), self.getZ()));
        mc.gameRenderer.getMainCamera().setRotation(self.getYRot(), self.getXRot());
    }

    @Override
    void clientWorldTick() {
        for (Entity e : new ArrayList<>(level.getAllEntities())) e.tick();
    }

    @Override
    void levelPresent(boolean present) {
        mc.setLevel(present ? level : null);
    }

    @Override
    void runClientTasks() {
        mc.runTasks();
    }

    @Override
    void openInventory() {
        mc.setScreen(new InventoryScreen(mc.player.inventoryMenu));
    }

    /** Opens a chest of three rows; a few slots hold items. */
    @Override
    void openChest() {
        ChestMenu menu = new ChestMenu(3);
        menu.slots.get(0).set(new ItemStack(new Item("item.minecraft.diamond", 64, 0), 64));
        menu.slots.get(1).set(new ItemStack(new Item("item.minecraft.bread", 64, 0), 5));
        ItemStack sword = new ItemStack(new Item("item.minecraft.iron_sword", 1, 250), 1);
        sword.setEnchanted(true);
        menu.slots.get(4).set(sword);
        mc.player.setContainerMenu(menu);
        mc.setScreen(new ContainerScreen(menu, mc.player.getInventory(), Component.literal("Chest")));
    }

    @Override
    void typeChat(String text) {
        ChatScreen chat = new ChatScreen("");
        mc.setScreen(chat);
        for (GuiEventListener child : chat.children()) {
            if (child instanceof net.minecraft.client.gui.components.EditBox box) box.setValue(text);
        }
    }

    @Override
    void closeScreen() {
        mc.player.setContainerMenu(null);
        mc.setScreen(null);
    }

    @Override
    String screenName() {
        return mc.screen == null ? "none" : mc.screen.getClass().getSimpleName();
    }

    @Override
    Object screen() {
        return mc.screen;
    }

    @Override
    boolean pressKey(String name) {
        for (Object key : ForgeGame.keys()) {
            if (key instanceof KeyMapping mapping && mapping.getName().equals(name)) {
                mapping.setDown(true);
                mapping.setDown(false);
                return true;
            }
        }
        return false;
    }

    @Override
    Object clientPlayer(String name) {
        return level.getPlayerByUUID(ForgeGame.uuid(name));
    }

    @Override
    void lookAt(double x, double y, double z) {
        LocalPlayer self = mc.player;
        double dx = x - self.getX(), dy = y - self.getEyeY(), dz = z - self.getZ();
        self.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        self.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        placeCamera();
    }

    @Override
    double[] placeOf(String name) {
        Player p = (Player) clientPlayer(name);
        float yaw = p.yBodyRot;
        return new double[] {p.getX(), p.getY(), p.getZ(), yaw};
    }

    @Override
    String tabName(String name) {
        PlayerInfo info = mc.getConnection().getPlayerInfo(ForgeGame.uuid(name));
        return info == null || info.getTabListDisplayName() == null ? "" : info.getTabListDisplayName().getString();
    }

    @Override
    String overlayMessage() {
        return mc.gui.overlayMessage == null ? "" : mc.gui.overlayMessage.getString();
    }

    @Override
    List<String> renderScreen() {
        if (!from("1.20")) {
            // Before 1.20 screens draw with a PoseStack through GuiComponent's helpers and the font.
            net.minecraft.client.gui.GuiComponent.DRAWN.clear();
            mc.font.drawn.clear();
            mc.screen.m_6305_(new PoseStack(), 0, 0, 1.0F);
            List<String> out = new ArrayList<>(net.minecraft.client.gui.GuiComponent.DRAWN);
            out.addAll(mc.font.drawn);
            return out;
        }
        if (from("26")) {
            // 26 on: a screen extracts its render state into the frame's graphics.
            net.minecraft.client.gui.GuiGraphicsExtractor graphics = new net.minecraft.client.gui.GuiGraphicsExtractor();
            mc.screen.extractRenderState(graphics, 0, 0, 1.0F);
            return new ArrayList<>(graphics.drawn);
        }
        GuiGraphics graphics = new GuiGraphics();
        mc.screen.render(graphics, 0, 0, 1.0F);
        return new ArrayList<>(graphics.drawn);
    }

    @Override
    List<String> renderNameTag(String name) {
        Player target = (Player) clientPlayer(name);
        mc.font.drawn.clear();
        PoseStack pose = new PoseStack();
        MultiBufferSource.Recording buffers = new MultiBufferSource.Recording();
        List<String> out = new ArrayList<>();
        if (from("1.21.9")) {
            SubmitNodeCollector.Recording nodes = new SubmitNodeCollector.Recording();
            CameraRenderState camera = new CameraRenderState();
            camera.pos = mc.gameRenderer.getMainCamera().getPosition();
            camera.orientation.set(mc.gameRenderer.getMainCamera().rotation());
            RenderNameTagEvent event = new RenderNameTagEvent(avatarState(target), pose, nodes, camera);
            RenderNameTagEvent.BUS.post(event);
            out.addAll(nodes.texts);
            for (VertexRecorder r : nodes.geometry) out.add(geometry(r));
        } else if (from("1.21.2")) {
            // In this branch and the two after it, the packed light is always 0x00F000F0, whereas
            // the game's renderer passes the light found at the entity's position.
            RenderNameTagEvent event = new RenderNameTagEvent(playerState(target), pose, buffers, 0x00F000F0);
            MinecraftForge.EVENT_BUS.post(event);
            RenderNameTagEvent.BUS.post(event);
        } else if (from("1.19")) {
            MinecraftForge.EVENT_BUS.post(new RenderNameTagEvent(target, pose, buffers, 0x00F000F0, 1.0F));
        } else {
            MinecraftForge.EVENT_BUS.post(new RenderNameplateEvent(target, pose, buffers, 0x00F000F0));
        }
        out.addAll(0, mc.font.drawn);
        for (VertexRecorder r : buffers.buffers) out.add(geometry(r));
        return out;
    }

    /** One buffer as a line: its render type, quads and the colours used. */
    static String geometry(VertexRecorder r) {
        java.util.Set<String> colours = new java.util.LinkedHashSet<>();
        for (VertexRecorder.Vertex v : r.vertices) colours.add(String.format("#%08X", v.argb));
        return "quads " + r.vertices.size() / 4 + " (" + r.renderType + ") colours " + colours.size();
    }

    /** What the game's player renderer extracts from a player for one frame (1.21.2 to 1.21.8). */
    private static PlayerRenderState playerState(Player target) {
        PlayerRenderer renderer = new PlayerRenderer(false);
        PlayerRenderState state = renderer.createRenderState();
        renderer.extractRenderState((AbstractClientPlayer) target, state, 1.0F);
        return state;
    }

    /** The same from the avatar renderer (1.21.9 on). */
    private static AvatarRenderState avatarState(Player target) {
        AvatarRenderState state = new AvatarRenderState();
        new AvatarRenderer().extractRenderState(target, state, 1.0F);
        return state;
    }

    @Override
    String renderArmPose(String name) {
        Player target = (Player) clientPlayer(name);
        if (from("1.21.2")) {
            HumanoidRenderState state = from("1.21.9") ? avatarState(target) : playerState(target);
            RenderLivingEvent.Pre<?, ?, ?> event = new RenderLivingEvent.Pre<>(state);
            MinecraftForge.EVENT_BUS.post(event);
            RenderLivingEvent.Pre.BUS.post(event);
            return "right " + state.rightArmPose + ", left " + state.leftArmPose;
        }
        PlayerRenderer renderer = new PlayerRenderer(false);
        // As in the MCP stage, Pre and Post follow each other directly, and Post is posted even
        // when Pre is cancelled; Forge's player renderer draws the model between them and stops
        // after a cancelled Pre.
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(target, renderer, 1.0F));
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(target, renderer, 1.0F));
        var model = renderer.getModel();
        boolean srg = !from("1.20.5");
        return "right " + (srg ? model.f_102816_ : model.rightArmPose) + ", left " + (srg ? model.f_102815_ : model.leftArmPose);
    }

    @Override
    String clickButton(String label) {
        Screen screen = mc.screen;
        for (GuiEventListener child : new ArrayList<>(screen.children())) {
            if (child instanceof AbstractWidget widget
                    && widget.getMessage().getString().toLowerCase().contains(label.toLowerCase())) {
                widget.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
                return widget.getMessage().getString();
            }
        }
        return "no button \"" + label + "\"";
    }

    @Override
    void escape() {
        mc.screen.onClose();
    }
}
