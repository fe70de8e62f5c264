/*
 * Renders a status card above each player's head and, when a projection is active, a hologram
 * floating in front of the body. render builds a pose above the head and lets StatusIcon.drawCard
 * describe the card as rectangles. A lambda turns those rectangles into quads on a white-texture
 * text layer, and the label is then drawn where the layout reserved room. After leaving that pose,
 * render asks ClientSide for a projection and hands off to renderHologram, which builds its own
 * body-relative transform and sends HoloGeometry's rectangles through the same quad path. Each
 * half reports back to ClientSide once it has drawn.
 */
package com.peltatix.playerstatuses.b.forge_1_19.client;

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
 * Draws the overhead status card plus, when a projection is active, a holographic projection in
 * front of the player. The card label comes from {@link StatusText#overheadLabel}; the hologram
 * geometry comes from {@link com.peltatix.playerstatuses.HoloGeometry} and is emitted through
 * {@link RenderType#text} with a white texture.
 */
public final class OverheadRenderer {
    /**
     * The vertex colour carries all of the colour, so this image needs to be plain white, or it
     * would tint every quad.
     */
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("playerstatuses", "textures/gui/white.png");

    private OverheadRenderer() {
    }

    /**
     * Overload for callers without a frame partial tick; it passes 1.0 on to the full overload.
     */
    public static void render(Entity entity, boolean hasNameTag, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight) {
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1.0F);
    }

    public static void render(Entity entity, boolean hasNameTag, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, float partialTick) {
        // Non-players, and players whose status isNone, get neither a card nor a hologram, since
        // the hologram is reached only after these checks.
        if (!(entity instanceof Player player)) return;
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) return;

        Minecraft mc = Minecraft.m_91087_();
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // Settings are percentages; for example, ICON_SCALE 100 gives a scale of 0.025 and 150
        // gives 0.0375.
        float scale = 0.025F * (scalePct / 100.0F);
        Font font = mc.f_91062_;

        // Full status label on one line.
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.m_92852_(label);

        poseStack.m_85836_();
        poseStack.m_85837_(0.0, player.m_20206_() + 0.5F, 0.0);
        poseStack.m_85845_(mc.m_91290_().m_114470_());
        poseStack.m_85841_(-scale, -scale, scale);
        // Lift the card above vanilla's name tag, its score line and the deadmau5 ears.
        boolean hasScore = hasNameTag && player.m_20280_(mc.f_91074_) < 100.0 && player.m_36329_().m_83416_(2) != null;
        boolean hasEars = hasNameTag && "deadmau5".equals(player.m_7755_().getString());
        // With a name tag the card moves 12 units, or 22 when a score line is also shown, and the
        // ears case adds another 10. For example, a name tag with score and ears gives -32, while
        // no name tag gives 0.
        float yShift = (hasNameTag ? (hasScore ? -22.0F : -12.0F) : 0.0F) + (hasEars ? -10.0F : 0.0F);
        poseStack.m_85837_(0.0, yShift, 0.0);

        long now = System.currentTimeMillis();
        Matrix4f mat = poseStack.m_85850_().m_85861_();
        // Card quads go through the white-texture text layer, each a little closer than the last.
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110497_(WHITE_TEXTURE));
        // The counter lives outside the lambda because the lambda can only capture effectively
        // final values. The rectangles get z values of 0.05, 0.04985, 0.0497 and so on, so each
        // later layer sits in front of the earlier ones.
        AtomicInteger idx = new AtomicInteger();
        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            float z = 0.05F - idx.getAndIncrement() * 0.00015F;
            // Unpacks the ARGB value; for example, 0x80FF0000 gives a=128, r=255, g=0, b=0.
            int a = (argb >>> 24) & 0xFF, r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, b = argb & 0xFF;
            // The corners are emitted in the order (x0,y1), (x1,y1), (x1,y0), (x0,y0), with UVs at
            // the matching corners of the white texture.
            vc.m_85982_(mat, x0, y1, z).m_6122_(r, g, b, a).m_7421_(0.0F, 1.0F).m_85969_(packedLight).m_5752_();
            vc.m_85982_(mat, x1, y1, z).m_6122_(r, g, b, a).m_7421_(1.0F, 1.0F).m_85969_(packedLight).m_5752_();
            vc.m_85982_(mat, x1, y0, z).m_6122_(r, g, b, a).m_7421_(1.0F, 0.0F).m_85969_(packedLight).m_5752_();
            vc.m_85982_(mat, x0, y0, z).m_6122_(r, g, b, a).m_7421_(0.0F, 0.0F).m_85969_(packedLight).m_5752_();
        }, status, textWidth, opacityPct, now);

        // Draw the label at the position the card layout reserved for it.
        if (textWidth > 0) {
            font.m_92841_(
                    label, layout.textX(), layout.textY(), layout.textArgb(),
                    false, mat, bufferSource, false, 0, packedLight);
        }
        poseStack.m_85849_();
        ClientSide.markOverheadDrawn();

        // --- Holographic projection ---
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct, now, poseStack, bufferSource, font);
        }
    }

    /**
     * Returns early while the projection is less than 1% unfolded, measured from the time
     * ClientSide reports it was first shown.
     */
    private static void renderHologram(Minecraft mc, StatusClient client, Player player, float partialTick,
                                       PlayerStatus status, HoloState.Projection proj, int scalePct, int opacityPct, long now,
                                       PoseStack poseStack, MultiBufferSource bufferSource, Font font) {
        UUID playerId = player.m_20148_();
        boolean sneaking = player.m_20163_();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) return;

        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 marks that there is no event; real ages are clamped to zero or more, so the two never
        // collide.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
        double px = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
        double py = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
        double pz = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());

        Vec3 cam = ClientAccess.cameraPosition(mc);

        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // The camera sees the front when it lies on the normal's side of the projection plane.
        boolean front = (cam.f_82479_ - basis.cx) * basis.nx + (cam.f_82480_ - basis.cy) * basis.ny
                + (cam.f_82481_ - basis.cz) * basis.nz >= 0.0;
        float baseOpacity = opacityPct / 100.0F;
        // Seen from behind, opacity drops to 68%: OPACITY 100 gives 1.0 in front and 0.68 behind.
        // Hover highlighting is passed only for the front view.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        // Place the projection in front of the body, turned with its yaw and tilted back.
        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward direction from the body yaw in x and z: yaw 0 gives (0, 1), and yaw 90 gives
        // (-1, 0).
        float fx = -(float) Math.sin(yawRad), fz = (float) Math.cos(yawRad);
        // Sneaking lowers the anchor height from 1.14 to 0.92.
        float height = sneaking ? 0.92F : 1.14F;
        float tiltRad = (float) Math.toRadians(12.0);
        // Uses the same ICON_SCALE as the card; 100% gives 0.0046 and 150% gives 0.0069.
        float s = 0.0046F * (scalePct / 100.0F);

        poseStack.m_85836_();
        poseStack.m_85837_(fx * 0.56F, height, fz * 0.56F);
        poseStack.m_85845_(Vector3f.f_122225_.m_122270_(-yawRad));
        poseStack.m_85845_(Vector3f.f_122223_.m_122270_(-tiltRad));
        if (wobbleRad != 0.0F) {
            poseStack.m_85845_(Vector3f.f_122227_.m_122270_(wobbleRad));
        }
        // Seen from behind, an extra rotation by π is added, and the quad lambda mirrors x (x0 =
        // -rx1, x1 = -rx0) so that each rectangle keeps its left edge smaller than its right.
        if (!front) poseStack.m_85845_(Vector3f.f_122225_.m_122270_((float) Math.PI));
        // Unfolding grows the width from 25% to full size and the height from a 5% floor. For
        // example, unfold 0.5 scales x by 0.625·s and y by -0.5·s.
        poseStack.m_85841_(s * (0.25F + 0.75F * unfold), -s * Math.max(0.05F, unfold), s);

        int holoLight = 0x00F000F0; // full bright
        Matrix4f mat = poseStack.m_85850_().m_85861_();

        VertexConsumer vc = bufferSource.m_6299_(
                net.minecraft.client.renderer.RenderType.m_110497_(WHITE_TEXTURE));
        AtomicInteger idx = new AtomicInteger();
        HoloGeometry.drawHologram(
                (rx0, ry0, rx1, ry1, argb) -> {
                    float x0 = front ? rx0 : -rx1, x1 = front ? rx1 : -rx0;
                    // Unlike the card, z starts at -0.08 and rises by 0.00012 for each rectangle.
                    float z = -0.08F + idx.getAndIncrement() * 0.00012F;
                    int a = (argb >>> 24) & 0xFF, r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, b = argb & 0xFF;
                    vc.m_85982_(mat, x0, ry1, z).m_6122_(r, g, b, a).m_7421_(0.0F, 1.0F).m_85969_(holoLight).m_5752_();
                    vc.m_85982_(mat, x1, ry1, z).m_6122_(r, g, b, a).m_7421_(1.0F, 1.0F).m_85969_(holoLight).m_5752_();
                    vc.m_85982_(mat, x1, ry0, z).m_6122_(r, g, b, a).m_7421_(1.0F, 0.0F).m_85969_(holoLight).m_5752_();
                    vc.m_85982_(mat, x0, ry0, z).m_6122_(r, g, b, a).m_7421_(0.0F, 0.0F).m_85969_(holoLight).m_5752_();
                },
                status, proj, effOpacity, hoveredSlot, activeEvent, now, client.projectionPulseAtMs(playerId), eventAge);

        // Label drawn inside the projection's transform, only from the front once mostly unfolded.
        if (front && unfold > 0.6F) {
            Component holoLabel = null;
            float labelX = 0f, labelY = 0f;
            // IDLE_CARD gets the call label 17 units down, and BOOK gets the page label 30 units
            // down only when aux is positive; other layouts draw no text. Each label is centred on
            // x = 0 by shifting it left by half its width.
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                labelX = 0 - font.m_92852_(holoLabel) / 2f;
                labelY = 17;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0 - font.m_92852_(holoLabel) / 2f;
                labelY = 30;
            }
            if (holoLabel != null) {
                // Alpha follows the effective opacity, clamped to 8..255; for example, effOpacity
                // 0.68 gives 173.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                font.m_92841_(holoLabel, labelX, labelY, textArgb, false, mat, bufferSource, false, 0, holoLight);
            }
        }

        poseStack.m_85849_();
        ClientSide.markHoloDrawn();
    }
}
