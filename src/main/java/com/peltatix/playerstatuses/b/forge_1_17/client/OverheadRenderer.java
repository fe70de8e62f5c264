/*
 * Draws a status card above each player and, when a projection is active, a hologram panel in
 * front of the player. Both parts follow one pattern: StatusIcon.drawCard or
 * HoloGeometry.drawHologram decides the rectangles and colours and calls back once per rectangle,
 * and the callback emits a four-vertex quad on a single white texture, with a per-rectangle depth
 * step from a counter. ICON_SCALE and OPACITY settings scale size and alpha for both parts.
 * ClientSide is told after each part is drawn, and the hologram part is skipped entirely when
 * there is no projection or it has barely started unfolding.
 */
package com.peltatix.playerstatuses.b.forge_1_17.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector3f;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the overhead status card above players. Uses the shared HoloState projection and
 * delegates hologram geometry to shared HoloGeometry helpers.
 */
public final class OverheadRenderer {

    /**
     * Every quad samples this one texture, so the visible colour comes from the vertex colour.
     */
    private static final ResourceLocation WHITE_TEXTURE =
            new ResourceLocation("playerstatuses", "textures/gui/white.png");

    private OverheadRenderer() {}

    public static void render(Entity entity, boolean hasNameTag, PoseStack poseStack,
                              MultiBufferSource bufferSource, int packedLight) {
        // Uses a fixed partialTick of 1.0f for callers that do not pass one.
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1.0f);
    }

    public static void render(Entity entity, boolean hasNameTag, PoseStack poseStack,
                              MultiBufferSource bufferSource, int packedLight, float partialTick) {
        // Non-players and players whose status isNone draw nothing, and no drawn marker is set for
        // them.
        if (!(entity instanceof Player player)) return;
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) return;

        Minecraft mc = Minecraft.m_91087_();
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // Card units to world units: 100% gives 0.025, 150% gives 0.0375; the scale call below
        // negates x and y.
        float scale = 0.025f * (scalePct / 100f);

        Font font = mc.f_91062_;
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.m_92852_(label);

        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, player.m_20206_() + 0.5F, 0.0D);
        poseStack.m_85845_(mc.m_91290_().m_114470_());
        poseStack.m_85841_(-scale, -scale, scale);

        // With a name tag the card moves 12 units (22 when a score line is also present) plus 10
        // more for one fixed player name; for example tag, score and that name give -32. Because y
        // was scaled by -scale, a negative shift moves the card upward.
        boolean hasScore = hasNameTag && player.m_20280_(mc.f_91074_) < 100.0D
                && player.m_36329_().m_83416_(2) != null;
        boolean hasEars = hasNameTag && "deadmau5".equals(player.m_7755_().getString());
        float yShift = (hasNameTag ? (hasScore ? -22.0f : -12.0f) : 0.0f)
                + (hasEars ? -10.0f : 0.0f);
        poseStack.m_85837_(0.0D, yShift, 0.0D);

        long now = System.currentTimeMillis();
        Matrix4f mat = poseStack.m_85850_().m_85861_();
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110497_(WHITE_TEXTURE));
        // Counter shared by the callback so each rectangle gets its own depth.
        AtomicInteger idx = new AtomicInteger();

        StatusIcon.CardLayout layout = StatusIcon.drawCard((rx0, ry0, rx1, ry1, argb) -> {
            // Depth steps down per rectangle: first 0.05, second 0.04985, third 0.0497, and so on,
            // keeping overlapping rectangles at distinct depths in draw order.
            float z = 0.05f - idx.getAndIncrement() * 0.00015f;
            // Unpacks the ARGB int into 0-255 channels, for example 0x80FF0000 gives a 128, r 255,
            // g 0, b 0.
            int a = (argb >>> 24) & 0xFF;
            int r = (argb >>> 16) & 0xFF;
            int g = (argb >>> 8) & 0xFF;
            int b = argb & 0xFF;
            // Corners are emitted in the order (x0,y1), (x1,y1), (x1,y0), (x0,y0), with UVs
            // spanning the whole texture, so every rectangle has the same winding.
            vc.m_85982_(mat, rx0, ry1, z).m_6122_(r, g, b, a).m_7421_(0f, 1f)
                    .m_85969_(packedLight).m_5752_();
            vc.m_85982_(mat, rx1, ry1, z).m_6122_(r, g, b, a).m_7421_(1f, 1f)
                    .m_85969_(packedLight).m_5752_();
            vc.m_85982_(mat, rx1, ry0, z).m_6122_(r, g, b, a).m_7421_(1f, 0f)
                    .m_85969_(packedLight).m_5752_();
            vc.m_85982_(mat, rx0, ry0, z).m_6122_(r, g, b, a).m_7421_(0f, 0f)
                    .m_85969_(packedLight).m_5752_();
        }, status, textWidth, opacityPct, now);

        // An empty label (width 0) skips the text draw; the card itself was still drawn at that
        // width.
        if (textWidth > 0) {
            // Position and colour come from the layout returned by drawCard, so the text lines up
            // with the card it sized.
            font.m_92841_(
                    label, layout.textX(), layout.textY(), layout.textArgb(),
                    false, mat, bufferSource, false, 0, packedLight);
        }

        poseStack.m_85849_();

        // Records that the overhead card was drawn.
        ClientSide.markOverheadDrawn();

        // --- Holographic projection, only when active. -----------------------------------------
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        // With no projection the method ends after the card, and the hologram drawn marker is not
        // set.
        if (proj.isNone()) return;
        renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct, now,
                poseStack, bufferSource, font);
    }

    /**
     * World-space rendering of the hologram panel in front of the player.
     */
    @SuppressWarnings("java:S107")
    private static void renderHologram(Minecraft mc, StatusClient client, Player player,
                                       float partialTick, PlayerStatus status,
                                       HoloState.Projection proj, int scalePct, int opacityPct,
                                       long now, PoseStack poseStack,
                                       MultiBufferSource bufferSource, Font font) {
        UUID playerId = player.m_142081_();
        boolean sneaking = player.m_20163_();
        // Unfold progress since the projection was first shown.
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        // An unfold factor at or below 0.01 draws nothing and skips markHoloDrawn.
        if (unfold <= 0.01f) return;

        // Activation wobble angle.
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);

        // Latest world event, used for the ping highlight.
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 marks "no event"; otherwise the age is clamped to be non-negative.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
        double px = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
        double py = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
        double pz = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());

        // The camera position decides which face of the panel the viewer sees.
        Vec3 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis =
                HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // Dot product of camera-minus-centre with the panel normal: normal (0,0,1), centre z 5,
        // camera z 7 gives 2, so the front is shown; exactly edge-on (0) also counts as front.
        boolean front = (cam.f_82479_ - basis.cx) * basis.nx
                + (cam.f_82480_ - basis.cy) * basis.ny
                + (cam.f_82481_ - basis.cz) * basis.nz >= 0.0D;
        // Viewed from behind, the panel is drawn fainter.
        float baseOpacity = opacityPct / 100f;
        // At 80% opacity the front face uses 0.8 and the back 0.544.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68f;

        // Hovered slot only counts from the front. Drives the hover highlight.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        float yawRad = (float) Math.toRadians(bodyYaw);
        // Unit forward vector from body yaw: yaw 0 gives (0, 1), yaw 90 gives (-1, 0); the panel
        // sits 0.56 along it, 1.14 up (0.92 when sneaking).
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92f : 1.14f;
        float tiltRad = (float) Math.toRadians(12.0);
        // Panel units to world units: 100% gives 0.0046.
        float s = 0.0046f * (scalePct / 100f);

        poseStack.m_85836_();
        poseStack.m_85837_(fx * 0.56f, height, fz * 0.56f);
        // Face the body yaw, tilt back, apply the wobble and turn the panel around for the back face.
        poseStack.m_85845_(Vector3f.f_122225_.m_122270_(-yawRad));
        poseStack.m_85845_(Vector3f.f_122223_.m_122270_(-tiltRad));
        if (wobbleRad != 0.0f) {
            poseStack.m_85845_(Vector3f.f_122227_.m_122270_(wobbleRad));
        }
        // The back face is rotated half a turn, and the callback mirrors x to match.
        if (!front) poseStack.m_85845_(Vector3f.f_122225_.m_122270_((float) Math.PI));
        // Width grows from 0.25 to 1 of s and height from at least 0.05 to 1 of s as unfold goes 0
        // to 1; unfold 0.5 gives 0.625s wide and 0.5s tall, with y negated.
        poseStack.m_85841_(s * (0.25f + 0.75f * unfold),
                -s * Math.max(0.05f, unfold), s);

        // Full brightness: the projection emits light rather than being lit by the world.
        int holoLight = 0x00F000F0;
        Matrix4f mat = poseStack.m_85850_().m_85861_();
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110497_(WHITE_TEXTURE));
        AtomicInteger idx = new AtomicInteger();

        HoloGeometry.drawHologram((rx0, ry0, rx1, ry1, argb) -> {
            // Mirror horizontally when the back face is shown.
            float x0 = front ? rx0 : -rx1;
            float x1 = front ? rx1 : -rx0;
            // Depth starts at -0.08 and rises 0.00012 per rectangle, the opposite direction from
            // the card's step.
            float z = -0.08f + idx.getAndIncrement() * 0.00012f;
            int a = (argb >>> 24) & 0xFF;
            int r = (argb >>> 16) & 0xFF;
            int g = (argb >>> 8) & 0xFF;
            int b = argb & 0xFF;
            vc.m_85982_(mat, x0, ry1, z).m_6122_(r, g, b, a).m_7421_(0f, 1f)
                    .m_85969_(holoLight).m_5752_();
            vc.m_85982_(mat, x1, ry1, z).m_6122_(r, g, b, a).m_7421_(1f, 1f)
                    .m_85969_(holoLight).m_5752_();
            vc.m_85982_(mat, x1, ry0, z).m_6122_(r, g, b, a).m_7421_(1f, 0f)
                    .m_85969_(holoLight).m_5752_();
            vc.m_85982_(mat, x0, ry0, z).m_6122_(r, g, b, a).m_7421_(0f, 0f)
                    .m_85969_(holoLight).m_5752_();
        }, status, proj, effOpacity, hoveredSlot, activeEvent, now,
                client.projectionPulseAtMs(playerId), eventAge);

        // Labels only on the front face once the panel is mostly unfolded.
        if (front && unfold > 0.6f) {
            Component holoLabel = null;
            float labelX = 0f, labelY = 0f;
            // Only IDLE_CARD (call label at y 17) and BOOK with aux above 0 (page label at y 30)
            // get a label; other layouts draw none.
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                // Centres the text on x 0: a width of 40 gives x -20.
                labelX = -font.m_92852_(holoLabel) / 2f;
                labelY = 17f;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = -font.m_92852_(holoLabel) / 2f;
                labelY = 30f;
            }
            if (holoLabel != null) {
                // Alpha is clamped to 8..255, so a faint panel still shows its label: 0.544 gives
                // round(138.72) = 139, and 0 gives 8.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255)));
                int textArgb = (textAlpha << 24) | 0xFFFFFF;
                font.m_92841_(holoLabel, labelX, labelY, textArgb,
                        false, mat, bufferSource, false, 0, holoLight);
            }
        }

        poseStack.m_85849_();
        // Set only after the whole panel has been drawn.
        ClientSide.markHoloDrawn();
    }
}
