/*
 * Draws a player's status card above the head and then, when the client core reports a projection
 * for that player, a second card floating in front of the chest. Both cards are built from solid
 * rectangles emitted by shared layout code, StatusIcon.drawCard and HoloGeometry.drawHologram.
 * Lambdas turn each rectangle into a four-vertex quad in one buffer, and the labels are drawn by
 * the font afterwards. Non-players and players whose status is none are skipped, and each part
 * that is drawn is reported through markOverheadDrawn or markHoloDrawn.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Draws the status card and, when present, the world-space hologram above a player. */
public final class OverheadRenderer {
    private OverheadRenderer() {
    }

    public static void render(Entity entity,
            boolean hasNameTag,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight) {
        // Passes 1.0F as the partial tick for callers that have none.
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1.0F);
    }

    /** Overload accepting the frame partial tick so the hologram follows the player's lerped position. */
    public static void render(Entity entity,
            boolean hasNameTag,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            float partialTick) {
        if (!(entity instanceof Player player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // Base size per card unit times the icon scale setting; ICON_SCALE 150 gives 0.025 × 1.5 =
        // 0.0375.
        float scale = 0.025F * (scalePct / 100.0F);
        Font font = mc.f_91062_;
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.m_92852_(label);

        // This pose scope is closed by m_85849_ before the hologram is drawn, so renderHologram
        // starts from the incoming pose and not from the card's transforms.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, player.m_278726_(), 0.0);
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        poseStack.m_85841_(-scale, -scale, scale);
        boolean hasScore = hasNameTag
                && player.m_20280_(mc.f_91074_) < 100.0
                && player.m_36329_().m_83416_(DisplaySlot.BELOW_NAME) != null;
        boolean hasEars = hasNameTag && "deadmau5".equals(player.m_7755_().getString());
        // Y was scaled by −scale, so negative shifts move the card up. A name tag alone gives −12
        // and a name tag with a below-name score gives −22. The literal name match adds −10, so
        // all three together give −32.
        float yShift = (hasNameTag ? (hasScore ? -22.0F : -12.0F) : 0.0F) + (hasEars ? -10.0F : 0.0F);
        poseStack.m_252880_(0.0F, yShift, 0.0F);
        long now = System.currentTimeMillis();
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_269058_());
        java.util.concurrent.atomic.AtomicInteger idx = new java.util.concurrent.atomic.AtomicInteger();
        StatusIcon.CardLayout layout = StatusIcon.drawCard(
                (x0, y0, x1, y1, argb) -> {
                    // Each later rectangle moves 0.00015 further from the starting depth of 0.05,
                    // so the third one (i = 2) sits at 0.0497 and overlapping layers never share a
                    // depth.
                    float z = 0.05F - idx.getAndIncrement() * 0.00015F;
                    // Unpacks the packed colour; 0x80FF8000 gives a 128, r 255, g 128, b 0.
                    int a = (argb >>> 24) & 0xFF, r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, b = argb & 0xFF;
                    vc.m_252986_(mat, x0, y1, z).m_6122_(r, g, b, a).m_85969_(packedLight).m_5752_();
                    vc.m_252986_(mat, x1, y1, z).m_6122_(r, g, b, a).m_85969_(packedLight).m_5752_();
                    vc.m_252986_(mat, x1, y0, z).m_6122_(r, g, b, a).m_85969_(packedLight).m_5752_();
                    vc.m_252986_(mat, x0, y0, z).m_6122_(r, g, b, a).m_85969_(packedLight).m_5752_();
                },
                status,
                textWidth,
                opacityPct,
                now);

        if (textWidth > 0) {
            font.m_272077_(label, layout.textX(), layout.textY(), layout.textArgb(), false, mat, bufferSource,
                    Font.DisplayMode.NORMAL, 0, packedLight);
        }
        poseStack.m_85849_();
        ClientSide.markOverheadDrawn();

        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct, now, poseStack,
                    bufferSource, font);
        }
    }

    // ---- hologram projector (world space, fill-rect pipeline) -------------------------------------

    /**
     * Projects the hologram in front of the player's chest, following the body yaw with a small
     * tilt and roll wobble. Seen from behind, the card is mirrored and dimmed.
     */
    private static void renderHologram(Minecraft mc,
            StatusClient client,
            Player player,
            float partialTick,
            PlayerStatus status,
            HoloState.Projection proj,
            int scalePct,
            int opacityPct,
            long now,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            Font font) {
        UUID playerId = player.m_20148_();
        boolean sneaking = player.m_20163_();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        // The unfold factor comes from how long this projection has been shown; below 0.01 nothing
        // is drawn, and markHoloDrawn is not called.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince)); // 0 -> 1
        if (unfold <= 0.01F) {
            return;
        }
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // −1 tells drawHologram that there is no active world event; otherwise the age is clamped
        // at zero.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
        double px = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
        double py = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
        double pz = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());
        Vec3 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // Dot product of the centre-to-camera vector with the card normal; zero or positive means
        // front. With normal (0, 0, 1) and the camera 2 blocks along +z, the result is 2.
        boolean front = (cam.f_82479_ - basis.cx) * basis.nx
                + (cam.f_82480_ - basis.cy) * basis.ny
                + (cam.f_82481_ - basis.cz) * basis.nz >= 0.0;
        float baseOpacity = opacityPct / 100.0F;
        // Behind the card, 68% of the opacity is kept and no slot is highlighted; OPACITY 80 gives
        // 0.8 in front and 0.544 behind.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;
        float yawRad = (float) Math.toRadians(bodyYaw);
        // Ground-plane forward vector from body yaw: yaw 0 gives (0, 1) and yaw 90 gives (−1, 0),
        // and the card is pushed 0.56 blocks along it.
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92F : 1.14F;
        float tiltRad = (float) Math.toRadians(12.0);
        float s = 0.0046F * (scalePct / 100.0F); // hologram pixel size in blocks

        poseStack.m_85836_();
        poseStack.m_252880_(fx * 0.56F, height, fz * 0.56F);
        poseStack.m_252781_(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
        if (!front) {
            // The half turn together with the negated x in the lambda keeps each rectangle on the
            // same world side as from the front, so a viewer behind sees the layout mirrored.
            poseStack.m_252781_(new Quaternionf().rotationY((float) Math.PI));
        }
        // The card unfolds from a thin strip into its full size.
        poseStack.m_85841_(s * (0.25F + (0.75F * unfold)), -s * Math.max(0.05F, unfold), s);
        int holoLight = 0x00F000F0;
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_269058_());
        var idx = new java.util.concurrent.atomic.AtomicInteger();
        HoloGeometry.drawHologram(
                (rx0, ry0, rx1, ry1, argb) -> {
                    // Swapping as well as negating keeps x0 ≤ x1 so the quad keeps its corner
                    // order; rx0 2 and rx1 5 become −5 and −2.
                    float x0 = front ? rx0 : -rx1;
                    float x1 = front ? rx1 : -rx0;
                    float z = -0.08F + idx.getAndIncrement() * 0.00012F;
                    int a = (argb >>> 24) & 0xFF, r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, b = argb & 0xFF;
                    vc.m_252986_(mat, x0, ry1, z).m_6122_(r, g, b, a).m_85969_(holoLight).m_5752_();
                    vc.m_252986_(mat, x1, ry1, z).m_6122_(r, g, b, a).m_85969_(holoLight).m_5752_();
                    vc.m_252986_(mat, x1, ry0, z).m_6122_(r, g, b, a).m_85969_(holoLight).m_5752_();
                    vc.m_252986_(mat, x0, ry0, z).m_6122_(r, g, b, a).m_85969_(holoLight).m_5752_();
                },
                status,
                proj,
                effOpacity,
                hoveredSlot,
                activeEvent,
                now,
                client.projectionPulseAtMs(playerId),
                eventAge);

        // The label is drawn only from the front, once the card has mostly unfolded.
        if (front && unfold > 0.6F) {
            Component holoLabel = null;
            float labelX = 0.0F;
            float labelY = 0.0F;
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                labelX = 0.0F - (font.m_92852_(holoLabel) / 2.0F);
                labelY = 17.0F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0.0F - (font.m_92852_(holoLabel) / 2.0F);
                labelY = 30.0F;
            }
            if (holoLabel != null) {
                // Alpha follows the opacity setting, clamped to 0x08..0xFF: 0.8 gives 204, while
                // 0.02 rounds to 5 and is raised to 8.
                int textAlpha = Math.max(0x08, Math.min(0xFF, Math.round(effOpacity * 255.0F)));
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                font.m_272077_(holoLabel, labelX, labelY, textArgb, false, mat, bufferSource, Font.DisplayMode.NORMAL, 0,
                        holoLight);
            }
        }
        poseStack.m_85849_();
        ClientSide.markHoloDrawn();
    }

}
