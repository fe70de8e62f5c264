/*
 * Renders a player's status card as a billboard above the head and then, when a projection is
 * live, a holo panel hung in front of the shoulders. render returns early for non-players and for
 * players with no status. It places the pose at the name-tag attachment plus half a block and
 * turns it toward the camera. StatusIcon.drawCard then emits quads through a callback that writes
 * to the text-background buffer, and the label is drawn from the layout it returns. renderHologram
 * repeats this pattern with HoloGeometry on a pose built from the interpolated body yaw. Each pass
 * pops what it pushed and reports to ClientSide through markOverheadDrawn and markHoloDrawn.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.client;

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
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws the status card above a player's head (same billboard the name tag
 * uses) and, when a hologram is live for them, the status panel projected in
 * front of their shoulders.
 */
public final class OverheadRenderer {

    private OverheadRenderer() {
    }

    /**
     * Called with the entity's pose already on the stack. hasNameTag lifts the card so it clears
     * the name tag.
     */
    public static void render(Entity entity, boolean hasNameTag, PoseStack poseStack,
                              MultiBufferSource bufferSource, int packedLight, float partialTick) {
        if (!(entity instanceof Player player)) return;
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) return;

        Minecraft mc = Minecraft.getInstance();
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // ICON_SCALE is a percentage of 0.025 world units per text unit, so 100 gives 0.025 and
        // 200 gives 0.05.
        float scale = 0.025F * (scalePct / 100.0F);
        Font font = mc.font;
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.width(label);

        poseStack.pushPose();
        Vec3 att =
                player.getAttachments()
                        .getNullable(EntityAttachment.NAME_TAG, 0, player.getViewYRot(partialTick));
        // Uses the attachment point taken at the interpolated view yaw. Without one, the card sits
        // over the bounding-box top, and both cases add 0.5 above.
        double ax = att != null ? att.x : 0.0;
        double ay = (att != null ? att.y : player.getBbHeight()) + 0.5;
        double az = att != null ? att.z : 0.0;
        poseStack.translate(ax, ay, az);
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative Y scale flips downward-growing text coordinates into world space after the
        // camera rotation makes the card face the viewer.
        poseStack.scale(scale, -scale, scale);

        // A below-name score line counts only when there is a name tag, the player is within 10
        // blocks (100 is the squared distance) and a BELOW_NAME objective is set.
        boolean hasScore =
                hasNameTag
                        && player.distanceToSqr(mc.player) < 100.0
                        && player
                                .getScoreboard()
                                .getDisplayObjective(DisplaySlot.BELOW_NAME)
                                != null;
        // A name-based check that adds ten more units of clearance when true.
        boolean hasEars = hasNameTag && "deadmau5".equals(player.getName().getString());
        // The shift is in text units before scaling: a tag alone lifts 12 and a tag with a score
        // lifts 22, plus 10 more for hasEars. For example, a tag with a score at scale 100 gives
        // -22 * -0.025 = 0.55 blocks upward.
        float yShift = (hasNameTag ? hasScore ? -22.0F : -12.0F : 0.0F)
                + (hasEars ? -10.0F : 0.0F);
        poseStack.translate(0.0F, yShift, 0.0F);

        long now = System.currentTimeMillis();
        Matrix4f mat = poseStack.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());
        // Shared by the callback so each quad gets its own depth.
        AtomicInteger idx = new AtomicInteger();

        StatusIcon.CardLayout layout =
                StatusIcon.drawCard(
                        (x0, y0, x1, y1, argb) -> {
                            // Distinct inter-element depths so stacked quads don't z-fight.
                            float z = -0.05F + idx.getAndIncrement() * 0.00015F;
                            // Vertices go bottom-left, bottom-right, top-right, top-left. For
                            // example, the fourth quad sits at z = -0.05 + 3 * 0.00015 = -0.04955.
                            vc.addVertex(mat, x0, y1, z).setColor(argb).setLight(packedLight);
                            vc.addVertex(mat, x1, y1, z).setColor(argb).setLight(packedLight);
                            vc.addVertex(mat, x1, y0, z).setColor(argb).setLight(packedLight);
                            vc.addVertex(mat, x0, y0, z).setColor(argb).setLight(packedLight);
                        },
                        status,
                        textWidth,
                        opacityPct,
                        now);

        // A zero width means an empty label, so only the card quads are drawn.
        if (textWidth > 0) {
            // Uses the same matrix as the quads so the text lands on the card; the layout supplies
            // its position and colour.
            font.drawInBatch(
                    label,
                    layout.textX(),
                    layout.textY(),
                    layout.textArgb(),
                    false,
                    mat,
                    bufferSource,
                    Font.DisplayMode.NORMAL,
                    0,
                    packedLight);
        }
        // Popped before the hologram so its pose starts from the entity origin, not from the
        // billboard.
        poseStack.popPose();
        ClientSide.markOverheadDrawn();

        // ── Hologram panel ────────────────────────────────────────────────────────
        // Drawn only while a projection is live for this player.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (proj.isNone()) return;

        renderHologram(
                mc, client, player, partialTick, status, proj,
                scalePct, opacityPct, now, poseStack, bufferSource, font);
    }

    /** Project the holo panel in front of the player's shoulders. */
    private static void renderHologram(
            Minecraft mc, StatusClient client, Player player, float partialTick,
            PlayerStatus status, HoloState.Projection proj,
            int scalePct, int opacityPct, long now,
            PoseStack poseStack, MultiBufferSource bufferSource, Font font) {
        UUID playerId = player.getUUID();
        boolean sneaking = player.isDiscrete();

        // unfold grows with the time since the projection was first shown. Below 0.01 nothing is
        // drawn, which also stops the vertical scale from collapsing.
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) return;

        // Per-player wobble angle around the panel normal.
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event evForMark = ClientSide.latestWorldEvent(playerId, now);
        // -1 means there is no recent world event; otherwise this is the event's age, clamped at
        // zero.
        long mark = evForMark == null ? -1L : Math.max(0L, now - evForMark.createdAtMs());

        // Body yaw and position are interpolated by partialTick so the panel follows smoothly
        // between ticks.
        float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        double px = Mth.lerp(partialTick, player.xo, player.getX());
        double py = Mth.lerp(partialTick, player.yo, player.getY());
        double pz = Mth.lerp(partialTick, player.zo, player.getZ());
        Vec3 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // Signed distance of the camera along the panel normal: a value of zero or more means the
        // panel is seen from the front.
        double rel = (cam.x - basis.cx) * basis.nx + (cam.y - basis.cy) * basis.ny
                + (cam.z - basis.cz) * basis.nz;
        boolean front = rel >= 0;
        // The panel is dimmed when seen from behind.
        float effOpacity = opacityPct / 100.0F * (front ? 1.0F : 0.68F);
        // Hover highlighting applies only when the panel is seen from the front.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        // Panel hangs in the player's forward direction from the shoulders.
        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward vector for the yaw: yaw 0 gives (0, 1), facing +Z, and yaw 90 gives (-1, 0),
        // facing -X.
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        // The panel anchor is lower while sneaking.
        float shoulderY = sneaking ? 0.92F : 1.14F;
        float forward = 0.56F;
        float tilt = (float) Math.toRadians(12.0);
        // The panel's scale per unit, e.g. ICON_SCALE 100 gives 0.0046.
        float s = 0.0046F * (scalePct / 100.0F);

        poseStack.pushPose();
        // The offset is relative to the entity origin: 0.56 forward, at shoulder height.
        poseStack.translate(fx * forward, shoulderY, fz * forward);
        // Turns to match the body, tilts back 12 degrees, then rolls by the wobble angle.
        poseStack.mulPose(
                new Quaternionf().rotationY(-yawRad).rotateX(-tilt).rotateZ(wobbleRad));
        // Seen from behind, the panel turns 180 degrees to face the camera, and the callback
        // mirrors x so left and right stay in place.
        if (!front) poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
        // Unfold animates both axes: width grows from 25% to full and height from a floor of 5%.
        // For example, unfold 0.5 gives 62.5% width and 50% height.
        poseStack.scale(
                s * (0.25F + 0.75F * unfold),
                -s * Math.max(0.05F, unfold),
                s);

        int holoLight = 15728880; // fullbright: the hologram glows
        Matrix4f mat = poseStack.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());
        AtomicInteger idx = new AtomicInteger();

        HoloGeometry.drawHologram(
                (x0, y0, x1, y1, argb) -> {
                    // Back-facing copies are mirrored so they read correctly from behind.
                    float xA = front ? x0 : -x1;
                    float xB = front ? x1 : -x0;
                    // Distinct z per element: coplanar quads z-fight and flicker.
                    float z = -0.08F + idx.getAndIncrement() * 0.00012F;
                    vc.addVertex(mat, xA, y1, z).setColor(argb).setLight(holoLight);
                    vc.addVertex(mat, xB, y1, z).setColor(argb).setLight(holoLight);
                    vc.addVertex(mat, xB, y0, z).setColor(argb).setLight(holoLight);
                    vc.addVertex(mat, xA, y0, z).setColor(argb).setLight(holoLight);
                },
                status, proj, effOpacity, hoveredSlot, evForMark, now,
                client.projectionPulseAtMs(playerId), mark);

        // Holo text (front only — back copies would read mirrored). IDLE_CARD
        // shows the call label; the book layout numbers its pages. Centered by
        // font width.
        if (front && unfold > 0.6F) {
            // Reached only past 60% unfold, when the panel is mostly open.
            Component holoLabel = null;
            float labelX = 0, labelY = 0;
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                // Centred on x 0, the panel origin, so a label 40 wide starts at -20.
                labelX = 0 - font.width(holoLabel) / 2.0F;
                labelY = 17;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                // Drawn only when aux is positive; progress and aux go to the page label
                // unchanged.
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0 - font.width(holoLabel) / 2.0F;
                labelY = 30;
            }
            if (holoLabel != null) {
                // Alpha follows effOpacity but never drops below 8, e.g. 0.544 gives 139; the
                // colour is white.
                int alpha = Math.max(8, Math.min(
                        255, Math.round(effOpacity * 255.0F)));
                int argb = (alpha << 24) | 0xFFFFFF;
                font.drawInBatch(holoLabel,
                        labelX, labelY, argb, false,
                        mat, bufferSource, Font.DisplayMode.NORMAL, 0, holoLight);
            }
        }

        // Balances the push above. markHoloDrawn runs only when the panel drew, not on the early
        // returns.
        poseStack.popPose();
        ClientSide.markHoloDrawn();
    }
}
