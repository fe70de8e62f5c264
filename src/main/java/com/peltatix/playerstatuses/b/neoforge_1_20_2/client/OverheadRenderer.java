/*
 * Draws a player's status card above the head and, when one is projected, a hologram pane in front
 * of the body. The render entry builds a camera-facing card through StatusIcon.drawCard, writing
 * each rectangle as a quad into the textBackground buffer, then adds the label text. After popping
 * that pose it asks ClientSide for the hologram projection. If there is one, renderHologram sets
 * up a body-relative pose and streams HoloGeometry rectangles the same way. Both parts take scale
 * and opacity from the client settings and report back to ClientSide what they drew.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.client;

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

public final class OverheadRenderer {
    private OverheadRenderer() {
    }

    /**
     * Overload without a partial tick. It passes 1.0, so the hologram uses the player's current
     * position and body rotation instead of interpolating.
     */
    public static void render(Entity entity, boolean hasNameTag, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1.0F);
    }

    /**
     * Draws the status card above a player's name tag, facing the camera, then the hologram if
     * one is projected.
     */
    public static void render(Entity entity, boolean hasNameTag, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float partialTick) {
        // Only players carry statuses; a none status draws nothing at all, hologram included.
        if (!(entity instanceof Player player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // Settings are percentages: an ICON_SCALE of 100 gives 0.025 units per pixel, and 200
        // gives 0.05.
        float scale = 0.025F * (scalePct / 100.0F);
        Font font = mc.font;
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.width(label);
        poseStack.pushPose();
        // Moves to name-tag height and turns to face the camera. The negative X and Y scale then
        // flips the axes, so card pixels grow right and down as in GUI drawing.
        poseStack.translate(0.0D, player.getNameTagOffsetY(), 0.0D);
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        poseStack.scale(-scale, -scale, scale);

        // The below-name score is counted only within squared distance 100, that is 10 blocks, and
        // only when a below-name objective is set; the card is then lifted further to clear it.
        boolean hasScore = hasNameTag && player.distanceToSqr(mc.player) < 100.0D
                && player.getScoreboard().getDisplayObjective(DisplaySlot.BELOW_NAME) != null;
        // One exact player name gets an extra 10-pixel lift, and only when a name tag is shown.
        boolean hasEars = hasNameTag && "deadmau5".equals(player.getName().getString());
        // Negative moves up because Y was flipped. With a name tag, a score and the extra lift the
        // shift is -22 + -10 = -32 pixels; without a name tag it is always 0.
        float yShift = (hasNameTag ? (hasScore ? -22.0F : -12.0F) : 0.0F)
                + (hasEars ? -10.0F : 0.0F);
        poseStack.translate(0.0F, yShift, 0.0F);

        long now = System.currentTimeMillis();
        Matrix4f mat = poseStack.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());
        // Counts quads so each later rectangle sits 0.00015 lower in z, starting from 0.05; the
        // third quad gets 0.0497. This keeps overlapping layers at distinct depths.
        java.util.concurrent.atomic.AtomicInteger idx = new java.util.concurrent.atomic.AtomicInteger();
        StatusIcon.CardLayout layout = StatusIcon.drawCard(
                (x0, y0, x1, y1, argb) -> {
                    float z = 0.05F - idx.getAndIncrement() * 0.00015F;
                    // Unpacks ARGB into separate channels for the vertex consumer; for example,
                    // 0x80FF0000 gives a=128, r=255, g=0, b=0.
                    int a = (argb >>> 24) & 0xFF;
                    int r = (argb >>> 16) & 0xFF;
                    int g = (argb >>> 8) & 0xFF;
                    int b = argb & 0xFF;
                    // Emits the four corners in a fixed order for each rectangle; the hologram
                    // callback uses the same order.
                    vc.vertex(mat, x0, y1, z).color(r, g, b, a).uv2(packedLight).endVertex();
                    vc.vertex(mat, x1, y1, z).color(r, g, b, a).uv2(packedLight).endVertex();
                    vc.vertex(mat, x1, y0, z).color(r, g, b, a).uv2(packedLight).endVertex();
                    vc.vertex(mat, x0, y0, z).color(r, g, b, a).uv2(packedLight).endVertex();
                },
                status,
                textWidth,
                opacityPct,
                now);
        // An empty label skips the text, but the card is still drawn.
        if (textWidth > 0) {
            font.drawInBatch(label, layout.textX(), layout.textY(), layout.textArgb(), false, mat, bufferSource, Font.DisplayMode.NORMAL, 0, packedLight);
        }
        // Popped before the hologram, so the hologram pose starts from the entity origin rather
        // than the name-tag transform.
        poseStack.popPose();

        // Reported after the card and before the hologram check, so it happens even when no
        // hologram follows.
        ClientSide.markOverheadDrawn();
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct, now,
                    poseStack, bufferSource, font);
        }
    }

    /**
     * Draws the hologram pane in front of the player's body, turned to the side the camera is on.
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
        UUID playerId = player.getUUID();
        boolean sneaking = player.isDiscrete();
        // Unfold progress comes from how long the projection has been shown. At 0.01 or less
        // nothing is drawn, labels included, and markHoloDrawn is not called.
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) {
            return;
        }
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 marks no active event; otherwise the age is clamped at zero.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());
        // Body yaw and position are interpolated by partialTick, so the pane moves smoothly
        // between ticks.
        float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        double px = Mth.lerp(partialTick, player.xo, player.getX());
        double py = Mth.lerp(partialTick, player.yo, player.getY());
        double pz = Mth.lerp(partialTick, player.zo, player.getZ());
        Vec3 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // Dot product of the camera offset with the pane normal; a non-negative result means the
        // camera is on the front side. From behind, opacity drops to 68% (80 percent becomes
        // 0.544) and no slot is shown as hovered.
        boolean front = (cam.x - basis.cx) * basis.nx
                + (cam.y - basis.cy) * basis.ny
                + (cam.z - basis.cz) * basis.nz >= 0.0D;
        float baseOpacity = opacityPct / 100.0F;
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;
        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward direction from body yaw; yaw 0 gives x 0 and z 1, so the pane sits 0.56 blocks
        // along +z.
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        // A sneaking player gets a lower pane, at 0.92 instead of 1.14 blocks above the feet.
        float height = sneaking ? 0.92F : 1.14F;
        float tiltRad = (float) Math.toRadians(12.0D);
        // Block size of one pane pixel, 0.0046 at 100 percent. The unfold scale below starts at
        // 25% width and 5% height, and is full at an unfold of 1.
        float s = 0.0046F * (scalePct / 100.0F);

        poseStack.pushPose();
        poseStack.translate(fx * 0.56F, height, fz * 0.56F);
        // Turns with the body, tilts 12 degrees, then applies the wobble. Each rotation acts in
        // the frame already rotated, so their order matters.
        poseStack.mulPose(new Quaternionf()
                .rotationY(-yawRad)
                .rotateX(-tiltRad)
                .rotateZ(wobbleRad));
        // From behind, a half turn makes the pane face the camera. The callback then negates and
        // swaps X edges: rx0 -10 and rx1 20 draw from -20 to 10.
        if (!front) {
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
        }
        // Unfold animation: scale in from thin.
        poseStack.scale(s * (0.25F + 0.75F * unfold), -s * Math.max(0.05F, unfold), s);
        // One fixed light value is used for every quad and label, so the pane ignores the player's
        // packedLight.
        int holoLight = 0x00F000F0;
        Matrix4f mat = poseStack.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());
        java.util.concurrent.atomic.AtomicInteger idx = new java.util.concurrent.atomic.AtomicInteger();
        HoloGeometry.drawHologram(
                (rx0, ry0, rx1, ry1, argb) -> {
                    float x0 = front ? rx0 : -rx1;
                    float x1 = front ? rx1 : -rx0;
                    // Z rises by 0.00012 per quad from -0.08, so layered rectangles keep distinct
                    // depths in draw order.
                    float z = -0.08F + idx.getAndIncrement() * 0.00012F;
                    int a = (argb >>> 24) & 0xFF;
                    int r = (argb >>> 16) & 0xFF;
                    int g = (argb >>> 8) & 0xFF;
                    int b = argb & 0xFF;
                    vc.vertex(mat, x0, ry1, z).color(r, g, b, a).uv2(holoLight).endVertex();
                    vc.vertex(mat, x1, ry1, z).color(r, g, b, a).uv2(holoLight).endVertex();
                    vc.vertex(mat, x1, ry0, z).color(r, g, b, a).uv2(holoLight).endVertex();
                    vc.vertex(mat, x0, ry0, z).color(r, g, b, a).uv2(holoLight).endVertex();
                },
                status,
                proj,
                effOpacity,
                hoveredSlot,
                activeEvent,
                now,
                client.projectionPulseAtMs(playerId),
                eventAge);

        // Labels appear only on the front side and once the pane is more than 60% unfolded.
        if (front && unfold > 0.6F) {
            Component holoLabel = null;
            float labelX = 0.0F;
            float labelY = 0.0F;
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                // Centered on pane x 0 by shifting left half the text width; a 40-pixel label
                // starts at -20.
                labelX = 0.0F - font.width(holoLabel) / 2.0F;
                labelY = 17.0F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0.0F - font.width(holoLabel) / 2.0F;
                labelY = 30.0F;
            }
            if (holoLabel != null) {
                // Text alpha follows the effective opacity, clamped to 8..255: 0.544 gives 139,
                // and 0 still gives 8.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                font.drawInBatch(holoLabel, labelX, labelY, textArgb, false, mat, bufferSource,
                        Font.DisplayMode.NORMAL, 0, holoLight);
            }
        }
        poseStack.popPose();
        // Reported only when the pane got far enough to draw; the early unfold return skips it.
        ClientSide.markHoloDrawn();
    }
}
