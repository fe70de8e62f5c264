/*
 * Launcher-side helper (no such class in the real game): the stand-in game's part of a Forge game
 * under MCP names (Forge 1.16.5). It builds the server or a player's client, lets the player act, and
 * fires the render events of one frame with recording buffers, as the game's renderer would.
 */
package standin.forge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexRecorder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.entity.player.RemoteClientPlayerEntity;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.IGuiEventListener;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.screen.inventory.ChestScreen;
import net.minecraft.client.gui.screen.inventory.InventoryScreen;
import net.minecraft.client.gui.widget.TextFieldWidget;
import net.minecraft.client.gui.widget.Widget;
import net.minecraft.client.network.play.ClientPlayNetHandler;
import net.minecraft.client.network.play.NetworkPlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.command.CommandSource;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.container.ChestContainer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.SPlayerListItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraftforge.client.event.RenderNameplateEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

final class McpStage extends Stage {
    private MinecraftServer server;
    private World serverWorld;
    private final List<ServerPlayerEntity> serverPlayers = new ArrayList<>();
    private Minecraft mc;
    private ClientWorld world;
    private ClientPlayerEntity self;
    private ClientPlayNetHandler connection;

    private static void put(Entity entity, String name) {
        double[] p = OfficialStage.place(name);
        entity.setPosition(p[0], p[1], p[2]);
        entity.field_70177_z = (float) p[3];
        if (entity instanceof LivingEntity living) living.field_70761_aq = living.field_70760_ar = (float) p[3];
        entity.tick();
    }

    // ---- server ----

    @Override
    Object startServer(List<String> players) {
        server = new MinecraftServer();
        serverWorld = new World();
        for (String name : players) {
            ServerPlayerEntity player = new ServerPlayerEntity(server, serverWorld, new GameProfile(ForgeGame.uuid(name), name));
            put(player, name);
            serverWorld.addEntity(player);
            server.func_184103_al().add(player);
            serverPlayers.add(player);
        }
        return server;
    }

    @Override
    Object serverPlayer(String name) {
        for (ServerPlayerEntity p : serverPlayers) if (p.func_146103_bH().getName().equals(name)) return p;
        return null;
    }

    @Override
    String nameOf(Object player) {
        return ((PlayerEntity) player).func_146103_bH().getName();
    }

    @Override
    Object dispatcher() {
        return server.func_195571_aL().func_197054_a();
    }

    @Override
    List<String> command(String player, String line) {
        CommandSource source = player == null ? new CommandSource(server, null, 4)
                : new CommandSource(server, (ServerPlayerEntity) serverPlayer(player), 0);
        server.func_195571_aL().func_197059_a(source, line);
        List<String> out = new ArrayList<>();
        for (CommandSource.Message m : source.messages()) out.add((m.failure ? "(error) " : "") + m.text.getString());
        return out;
    }

    @Override
    void serverTick() {
        for (ServerPlayerEntity p : serverPlayers) p.tick();
        server.tick();
    }

    @Override
    List<String> vanillaSeenBy(String name, String about) {
        ServerPlayerEntity viewer = (ServerPlayerEntity) serverPlayer(name);
        ServerPlayerEntity target = (ServerPlayerEntity) serverPlayer(about);
        String tab = null;
        for (Object packet : viewer.field_71135_a.sent()) {
            if (packet instanceof SPlayerListItemPacket info) {
                for (SPlayerListItemPacket.AddPlayerData entry : info.getEntries()) {
                    if (entry.func_179962_a().getId().equals(target.func_110124_au()) && entry.func_179961_d() != null) {
                        tab = entry.func_179961_d().getString();
                    }
                }
            }
        }
        List<String> out = new ArrayList<>();
        out.add("tab name of " + about + " \"" + (tab == null ? "" : tab) + "\"");
        return out;
    }

    // ---- client ----

    @Override
    void startClient(String me, List<String> others, Consumer<Object> sink) {
        mc = new Minecraft();
        world = new ClientWorld();
        self = new ClientPlayerEntity(world, new GameProfile(ForgeGame.uuid(me), me));
        put(self, me);
        world.addEntity(self);
        connection = new ClientPlayNetHandler();
        connection.addPlayer(self.func_146103_bH());
        for (String name : others) {
            RemoteClientPlayerEntity other = new RemoteClientPlayerEntity(world, new GameProfile(ForgeGame.uuid(name), name));
            put(other, name);
            world.addEntity(other);
            connection.addPlayer(other.func_146103_bH());
        }
        connection.setSink(sink::accept);
        mc.setMcpWorld(world);
        mc.setMcpPlayer(self);
        mc.setMcpConnection(connection);
        placeCamera();
    }

    private void placeCamera() {
        mc.field_71460_t.func_215316_n().setPosition(new Vector3d(self.func_226277_ct_(), self.func_226280_cw_(), self.func_226281_cx_()));
    }

    @Override
    void clientWorldTick() {
        for (PlayerEntity p : new ArrayList<>(world.func_217369_A())) p.tick();
    }

    @Override
    void levelPresent(boolean present) {
        mc.setMcpWorld(present ? world : null);
    }

    @Override
    void runClientTasks() {
        mc.runTasks();
    }

    @Override
    void openInventory() {
        mc.func_147108_a(new InventoryScreen(self.field_71069_bz, new StringTextComponent("Inventory")));
    }

    /** Opens a chest of three rows; a few slots hold items. */
    @Override
    void openChest() {
        ChestContainer chest = new ChestContainer(3);
        chest.field_75151_b.get(0).func_75215_d(new ItemStack(new Item("item.minecraft.diamond", 64, 0), 64));
        chest.field_75151_b.get(1).func_75215_d(new ItemStack(new Item("item.minecraft.bread", 64, 0), 5));
        ItemStack sword = new ItemStack(new Item("item.minecraft.iron_sword", 1, 250), 1);
        sword.setEnchanted(true);
        chest.field_75151_b.get(4).func_75215_d(sword);
        self.openContainer(chest);
        mc.func_147108_a(new ChestScreen(chest, self.field_71071_by, new StringTextComponent("Chest")));
    }

    @Override
    void typeChat(String text) {
        ChatScreen chat = new ChatScreen(new StringTextComponent("Chat"), "");
        mc.func_147108_a(chat);
        for (IGuiEventListener child : chat.func_231039_at__()) {
            if (child instanceof TextFieldWidget box) box.func_146180_a(text);
        }
    }

    @Override
    void closeScreen() {
        self.openContainer(null);
        mc.func_147108_a(null);
    }

    @Override
    String screenName() {
        return mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getSimpleName();
    }

    @Override
    Object screen() {
        return mc.field_71462_r;
    }

    @Override
    boolean pressKey(String name) {
        for (Object key : ForgeGame.keys()) {
            if (key instanceof KeyBinding binding && binding.getName().equals(name)) {
                binding.setDown(true);
                binding.setDown(false);
                return true;
            }
        }
        return false;
    }

    @Override
    Object clientPlayer(String name) {
        return world.func_217371_b(ForgeGame.uuid(name));
    }

    @Override
    void lookAt(double x, double y, double z) {
        double dx = x - self.func_226277_ct_(), dy = y - self.func_226280_cw_(), dz = z - self.func_226281_cx_();
        self.field_70177_z = (float) Math.toDegrees(Math.atan2(-dx, dz));
        self.field_70125_A = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        placeCamera();
    }

    @Override
    double[] placeOf(String name) {
        PlayerEntity p = (PlayerEntity) clientPlayer(name);
        return new double[] {p.func_226277_ct_(), p.func_226278_cu_(), p.func_226281_cx_(), p.field_70761_aq};
    }

    @Override
    String tabName(String name) {
        NetworkPlayerInfo info = connection.func_175102_a(ForgeGame.uuid(name));
        return info == null || info.func_178854_k() == null ? "" : info.func_178854_k().getString();
    }

    @Override
    String overlayMessage() {
        return mc.field_71456_v.overlayMessage == null ? "" : mc.field_71456_v.overlayMessage.getString();
    }

    @Override
    List<String> renderScreen() {
        AbstractGui.DRAWN.clear();
        mc.field_71466_p.drawn.clear();
        mc.field_71462_r.func_230430_a_(new MatrixStack(), 0, 0, 1.0F);
        List<String> out = new ArrayList<>(AbstractGui.DRAWN);
        out.addAll(mc.field_71466_p.drawn);
        return out;
    }

    @Override
    List<String> renderNameTag(String name) {
        // Forge 1.16.5 fires RenderNameplateEvent with the entity; the stand-in MCP player is an
        // official-name Entity too (the event serves 1.16 to 1.18).
        PlayerEntity target = (PlayerEntity) clientPlayer(name);
        mc.field_71466_p.drawn.clear();
        MultiBufferSource.Recording buffers = new MultiBufferSource.Recording();
        // The packed light passed with the event is always 0x00F000F0 here, whereas the game's
        // entity renderer passes the light it looked up at the entity's position, so listeners
        // never see a lighting value that varies with where the player stands.
        MinecraftForge.EVENT_BUS.post(new RenderNameplateEvent((net.minecraft.world.entity.Entity) target,
                new PoseStack(), buffers, 0x00F000F0));
        List<String> out = new ArrayList<>(mc.field_71466_p.drawn);
        for (VertexRecorder r : buffers.buffers) out.add(OfficialStage.geometry(r));
        return out;
    }

    @Override
    String renderArmPose(String name) {
        PlayerEntity target = (PlayerEntity) clientPlayer(name);
        PlayerRenderer renderer = new PlayerRenderer(false);
        // Pre and Post are posted back to back, with nothing drawn in between, and Post follows
        // even if a listener cancels Pre; Forge's player renderer instead draws the model between
        // the two events and skips both the drawing and Post when Pre is cancelled.
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(target, renderer, 1.0F));
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(target, renderer, 1.0F));
        var model = renderer.func_217764_d();
        return "right " + model.field_187076_m + ", left " + model.field_187075_l;
    }

    @Override
    String clickButton(String label) {
        Screen screen = mc.field_71462_r;
        for (IGuiEventListener child : new ArrayList<>(screen.func_231039_at__())) {
            if (child instanceof Widget widget
                    && widget.func_230458_i_().getString().toLowerCase().contains(label.toLowerCase())) {
                widget.func_231044_a_(widget.field_230690_l_ + 1, widget.field_230691_m_ + 1, 0);
                return widget.func_230458_i_().getString();
            }
        }
        return "no button \"" + label + "\"";
    }

    @Override
    void escape() {
        mc.field_71462_r.func_231175_as__();
    }
}
