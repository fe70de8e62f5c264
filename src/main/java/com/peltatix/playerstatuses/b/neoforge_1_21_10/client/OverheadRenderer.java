/*
 * Builds the world-space status card above a player's nameplate and, when one is active, a
 * hologram panel in front of the player. Both are drawn by first recording coloured rectangles
 * from StatusIcon or HoloGeometry into parallel lists. Those lists are then replayed as quads
 * inside a custom-geometry callback on the SubmitNodeCollector, with text submitted at a higher
 * order so it sits above the fills. submit pushes and pops its own pose for the card before
 * calling submitHologram, so the hologram starts from the render state's untouched pose. It
 * reports each drawn piece back to ClientSide.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class OverheadRenderer {
    private OverheadRenderer() {
    }

    /**
     * Draws the status card for one player above their nameplate, and the
     * hologram next to the player when one is shown.
     */
    public static void submit(
        final AvatarRenderState state,
        final PoseStack poseStack,
        final SubmitNodeCollector collector,
        final Quaternionf cameraOrientation) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level the render state's entity id cannot be resolved, so nothing is drawn.
        if (mc.level == null || state == null || cameraOrientation == null) {
            return;
        }
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusToRender(player);
        // A NONE status ends here, before the hologram step, so a player without a status gets
        // neither card nor hologram.
        if (status.isNone()) {
            return;
        }
        var statusClient = ClientSide.core();
        int scalePct = statusClient.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = statusClient.settings().get(ClientSettings.OPACITY);
        // Pixel-to-world factor: ICON_SCALE 100 gives 0.025 blocks per pixel, and 150 gives
        // 0.0375.
        float scale = 0.025F * (scalePct / 100.0F);
        Font font = mc.font;
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.width(label);
        long now = System.currentTimeMillis();

        // rects[i] and colors[i] always describe the same fill; the geometry callback below reads
        // both lists by the same index.
        List<float[]> rects = new ArrayList<>(32);
        List<Integer> colors = new ArrayList<>(32);
        // drawCard emits every card fill through this sink and returns the layout that places the
        // label text.
        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            rects.add(new float[]{x0, y0, x1, y1});
            colors.add(argb);
        }, status, textWidth, opacityPct, now);

        poseStack.pushPose();
        // Without a name-tag attachment, the card is anchored at the top of the bounding box on
        // the entity's axis.
        Vec3 att = state.nameTagAttachment != null
            ? state.nameTagAttachment
            : new Vec3(0.0, state.boundingBoxHeight, 0.0);
        poseStack.translate(att.x, att.y + 0.5, att.z);
        poseStack.mulPose(cameraOrientation);
        // Negative Y makes pixel coordinates grow downward on screen, matching the y-down layout
        // StatusIcon produces.
        poseStack.scale(scale, -scale, scale);
        // Move above the name tag, the score line and the extra ears when present.
        boolean hasName = state.nameTag != null;
        boolean hasScore = state.scoreText != null;
        float earsShift = hasName && state.showExtraEars ? -10.0F : 0.0F;
        // Pixel offsets before scaling: name plus score plus extra ears gives -22 + -10 = -32;
        // name only gives -12; no name gives 0.
        float yShift = (hasName ? (hasScore ? -22.0F : -12.0F) : 0.0F) + earsShift;
        poseStack.translate(0.0F, yShift, 0.0F);
        int light = state.lightCoords;

        // The card's fills are submitted as custom geometry through the SubmitNodeCollector.
        collector.order(1).submitCustomGeometry(poseStack, RenderType.textBackground(), (pose, vertexConsumer) -> {
            Matrix4f mat = pose.pose();
            for (int i = 0; i < rects.size(); i++) {
                float[] r = rects.get(i);
                int c = colors.get(i);
                // Tiny Z step per fill so later fills are drawn on top of earlier ones.
                float z = -0.05F + i * 0.00015F;
                // Corners go bottom-left, bottom-right, top-right, top-left, using y1 as bottom
                // and y0 as top.
                vertexConsumer.addVertex(mat, r[0], r[3], z).setColor(c).setLight(light);
                vertexConsumer.addVertex(mat, r[2], r[3], z).setColor(c).setLight(light);
                vertexConsumer.addVertex(mat, r[2], r[1], z).setColor(c).setLight(light);
                vertexConsumer.addVertex(mat, r[0], r[1], z).setColor(c).setLight(light);
            }
        });
        // A label with zero width submits no text, leaving only the card fills.
        if (textWidth > 0) {
            // order 2 > 1: text always on top of the card's fills.
            collector.order(2).submitText(poseStack, layout.textX(), layout.textY(),
                label.getVisualOrderText(), false, Font.DisplayMode.NORMAL,
                light, layout.textArgb(), 0, 0);
        }
        // Popping here matters: the hologram's transforms must start from the entity's base pose,
        // not from the card's rotated and flipped one.
        poseStack.popPose();
        ClientSide.markOverheadDrawn();

        //=== Hologram ===
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            // The body rotation, not head yaw, orients the hologram.
            submitHologram(mc, statusClient, player, state.bodyRot, status, proj,
                scalePct, opacityPct, now, poseStack, collector, font);
        }
    }

    /**
     * Renders the {@link HoloState.Projection} as a panel in front of the player,
     * turned around and mirrored when the camera looks at it from behind.
     */
    private static void submitHologram(
        Minecraft mc,
        StatusClient statusClient,
        Player player,
        float bodyYaw,
        PlayerStatus status,
        HoloState.Projection proj,
        int scalePct,
        int opacityPct,
        long now,
        PoseStack poseStack,
        SubmitNodeCollector collector,
        Font font) {
        UUID playerId = player.getUUID();
        boolean sneaking = player.isDiscrete();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        // unfoldFactor turns the time since the projection appeared into a growth amount; at 0.01
        // or less the panel is skipped entirely.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) {
            return;
        }
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 marks that there is no active event; otherwise it is the event's age, clamped to
        // zero.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        Vec3 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis =
            HoloGeometry.basisFor(player.getX(), player.getY(), player.getZ(), bodyYaw, sneaking);
        // Sign of the dot product of camera-minus-centre with the panel normal: with normal
        // (0,0,1), centre z=0 and camera z=-3, the result is -3, so the camera is behind.
        boolean front =
            (cam.x - basis.cx) * basis.nx + (cam.y - basis.cy) * basis.ny
                + (cam.z - basis.cz) * basis.nz >= 0.0;
        float baseOpacity = opacityPct / 100.0F;
        // The rear side is dimmed: with OPACITY 80, effOpacity is 0.8 × 0.68 = 0.544.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
        // Hover highlighting is only passed from the front; -1 means no slot is hovered.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        List<float[]> holoRects = new ArrayList<>(128);
        List<Integer> holoColors = new ArrayList<>(128);
        HoloGeometry.drawHologram((x0, y0, x1, y1, argb) -> {
            holoRects.add(new float[]{x0, y0, x1, y1});
            holoColors.add(argb);
        }, status, proj, effOpacity, hoveredSlot, activeEvent, now,
            statusClient.projectionPulseAtMs(playerId), eventAge);

        // Offset along the body's facing direction.
        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward vector from yaw: yaw 0 gives (0, 1), that is +Z, and yaw 90 gives (-1, 0).
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        // Lower height while sneaking, to follow the lowered body; both values are in blocks above
        // the pose origin.
        float height = sneaking ? 0.92F : 1.14F;
        float offset = 0.56F;
        float tiltRad = (float) Math.toRadians(12.0);
        // World units per hologram pixel: 0.0046 at 100% scale.
        float s = 0.0046F * (scalePct / 100.0F);

        poseStack.pushPose();
        poseStack.translate(fx * offset, height, fz * offset);
        // Body yaw, 12° tilt and the Z wobble.
        poseStack.mulPose(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
        if (!front) {
            // Seen from behind: turn the panel around.
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
        }
        // Grow the panel while it unfolds.
        poseStack.scale(s * (0.25F + 0.75F * unfold), -s * Math.max(0.05F, unfold), s);

        int holoLight = 0x00F000F0;
        // Full-bright light so the hologram stays readable in the dark.
        collector.order(1).submitCustomGeometry(poseStack, RenderType.textBackground(), (pose, vertexConsumer) -> {
            Matrix4f mat = pose.pose();
            for (int i = 0; i < holoRects.size(); i++) {
                float[] r = holoRects.get(i);
                int c = holoColors.get(i);
                // Mirror X on the rear side.
                float x0 = front ? r[0] : -r[2];
                float x1 = front ? r[2] : -r[0];
                float z = -0.08F + i * 0.00012F;
                vertexConsumer.addVertex(mat, x0, r[3], z).setColor(c).setLight(holoLight);
                vertexConsumer.addVertex(mat, x1, r[3], z).setColor(c).setLight(holoLight);
                vertexConsumer.addVertex(mat, x1, r[1], z).setColor(c).setLight(holoLight);
                vertexConsumer.addVertex(mat, x0, r[1], z).setColor(c).setLight(holoLight);
            }
        });
        // Labels only appear from the front and once the panel has mostly unfolded, so mirrored or
        // squashed text is never drawn.
        if (front && unfold > 0.6F) {
            Component holoLabel = null;
            float labelX = 0.0F;
            float labelY = 0.0F;
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                // Centred on the panel's x origin by shifting left by half the text width.
                labelX = 0.0F - font.width(holoLabel) / 2.0F;
                labelY = 17.0F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0.0F - font.width(holoLabel) / 2.0F;
                labelY = 30.0F;
            }
            if (holoLabel != null) {
                // Alpha is clamped to 8 through 255: effOpacity 0.5 gives 128, and 0 gives 8, so
                // the text never disappears entirely.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                collector.order(2).submitText(poseStack, labelX, labelY, holoLabel.getVisualOrderText(),
                    false, Font.DisplayMode.NORMAL, holoLight, textArgb, 0, 0);
            }
        }
        // Restores the pose pushed for the hologram, leaving the stack as submit received it.
        poseStack.popPose();
        ClientSide.markHoloDrawn();
    }
}
