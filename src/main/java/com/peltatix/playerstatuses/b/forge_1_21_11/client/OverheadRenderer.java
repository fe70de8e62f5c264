/*
 * Submits, into the entity render pipeline, a status card above each player and, when a projection
 * is active, a hologram panel in front of that player. submit resolves the Player behind a render
 * state and lets StatusIcon.drawCard record the card's rectangles and colours. It then builds a
 * camera-facing pose above the name tag and emits those rectangles as quads, followed by the label
 * text. submitHologram uses the same record-then-emit pattern with HoloGeometry, but anchors the
 * panel to the player's body yaw instead of the camera. Each part reports that it was drawn
 * through a ClientSide mark call.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.client;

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
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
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
     * Returns without drawing when there is no level, render state or camera orientation, when the
     * state's id is not a Player, or when the player's status is none.
     */
    public static void submit(AvatarRenderState state, PoseStack poseStack,
                              SubmitNodeCollector collector, Quaternionf cameraOrientation) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null || cameraOrientation == null) {
            return;
        }
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) {
            return;
        }

        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // At ICON_SCALE 100 the pose scale is 0.025 per unit; at 200 it doubles to 0.05.
        float scale = 0.025F * (scalePct / 100.0F);
        Font font = mc.font;
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.width(label);
        long now = System.currentTimeMillis();
        // drawCard draws through a callback, but the geometry can only be emitted later inside the
        // submitted lambda, so rectangles are recorded first. Index i in rects and colors always
        // refers to the same rectangle.
        List<float[]> rects = new ArrayList<>(32);
        List<Integer> colors = new ArrayList<>(32);
        StatusIcon.CardLayout layout = StatusIcon.drawCard(
                (x0, y0, x1, y1, argb) -> {
                    rects.add(new float[]{x0, y0, x1, y1});
                    colors.add(argb);
                },
                status, textWidth, opacityPct, now);

        poseStack.pushPose();
        // Falls back to the top of the bounding box when the render state has no name tag
        // attachment point.
        Vec3 att = state.nameTagAttachment != null ? state.nameTagAttachment
                : new Vec3(0.0D, state.boundingBoxHeight, 0.0D);
        poseStack.translate(att.x, att.y + 0.5D, att.z);
        // Rotating by the camera orientation keeps the card facing the viewer. The negative Y
        // scale lets downward-growing GUI coordinates draw upright.
        poseStack.mulPose(cameraOrientation);
        poseStack.scale(scale, -scale, scale);
        boolean hasName = state.nameTag != null;
        boolean hasScore = state.scoreText != null;
        float earsShift = hasName && state.showExtraEars ? -10.0F : 0.0F;
        // Lifts the card clear of what is already above the head: 12 units for a name alone, 22
        // with a score line, and 10 more with showExtraEars. For example, name, score and ears
        // give -22 + -10 = -32.
        float yShift = (hasName ? (hasScore ? -22.0F : -12.0F) : 0.0F) + earsShift;
        poseStack.translate(0.0F, yShift, 0.0F);

        int light = state.lightCoords;
        // Quads are submitted at order 1 and text at order 2 so the label lands on top of the card
        // background.
        collector.order(1).submitCustomGeometry(poseStack, RenderTypes.textBackground(),
                (pose, vc) -> {
                    Matrix4f mat = pose.pose();
                    for (int i = 0; i < rects.size(); i++) {
                        float[] r = rects.get(i);
                        int c = colors.get(i);
                        // Each later rectangle is offset by 0.00015 in z so overlapping layers
                        // keep drawCard's paint order instead of fighting at equal depth.
                        float z = -0.05F + i * 0.00015F;
                        // r holds x0, y0, x1, y1; the four corners go out as (x0,y1), (x1,y1),
                        // (x1,y0), (x0,y0).
                        vc.addVertex(mat, r[0], r[3], z).setColor(c).setLight(light);
                        vc.addVertex(mat, r[2], r[3], z).setColor(c).setLight(light);
                        vc.addVertex(mat, r[2], r[1], z).setColor(c).setLight(light);
                        vc.addVertex(mat, r[0], r[1], z).setColor(c).setLight(light);
                    }
                });
        // A zero-width label submits no text.
        if (textWidth > 0) {
            collector.order(2).submitText(poseStack, layout.textX(), layout.textY(),
                    label.getVisualOrderText(), false, Font.DisplayMode.NORMAL,
                    light, layout.textArgb(), 0, 0);
        }
        // Popped before the hologram so the card's translation, rotation and scale do not carry
        // into submitHologram, which starts from the pose as it was on entry.
        poseStack.popPose();

        // Records that the overhead card was drawn this frame.
        ClientSide.markOverheadDrawn();

        // When no projection is active, only the card is drawn.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (proj.isNone()) {
            return;
        }
        submitHologram(mc, client, player, state.bodyRot, status, proj,
                scalePct, opacityPct, now, poseStack, collector, font);
    }

    private static void submitHologram(Minecraft mc, StatusClient client, Player player,
                                       float bodyYaw, PlayerStatus status,
                                       HoloState.Projection proj, int scalePct,
                                       int opacityPct, long now, PoseStack poseStack,
                                       SubmitNodeCollector collector, Font font) {
        UUID playerId = player.getUUID();
        boolean sneaking = player.isDiscrete();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        // unfold grows with the time since the projection was first shown. At 0.01 or below
        // nothing is drawn yet.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) {
            return;
        }
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());
        Vec3 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(player.getX(), player.getY(),
                player.getZ(), bodyYaw, sneaking);
        // front is true when the camera is on the side the basis normal points to, meaning the dot
        // product of the camera offset and the normal is non-negative. Seen from behind, the panel
        // drops to 68% opacity and hover highlighting is turned off.
        boolean front = ((cam.x - basis.cx) * basis.nx
                + (cam.y - basis.cy) * basis.ny
                + (cam.z - basis.cz) * basis.nz) >= 0.0D;
        float baseOpacity = opacityPct / 100.0F;
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        List<float[]> holoRects = new ArrayList<>(128);
        List<Integer> holoColors = new ArrayList<>(128);
        HoloGeometry.drawHologram(
                (x0, y0, x1, y1, argb) -> {
                    holoRects.add(new float[]{x0, y0, x1, y1});
                    holoColors.add(argb);
                },
                status, proj, effOpacity, hoveredSlot,
                activeEvent, now, client.projectionPulseAtMs(playerId), eventAge);

        float yawRad = (float) Math.toRadians(bodyYaw);
        // (fx, fz) is the unit forward vector for the yaw: yaw 0 gives (0, 1) and yaw 90 gives
        // (-1, 0). The panel sits 0.56 units ahead of the player, at height 1.14, or 0.92 when
        // sneaking.
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92F : 1.14F;
        float tiltRad = (float) Math.toRadians(12.0D);
        float s = 0.0046F * (scalePct / 100.0F);
        poseStack.pushPose();
        poseStack.translate(fx * 0.56F, height, fz * 0.56F);
        // Turns the panel to the body yaw, tilts it back 12 degrees, then applies the per-player
        // wobble about its own axis.
        poseStack.mulPose(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
        // Together with the mirrored x range of each rectangle below, this half turn puts every
        // rectangle in the same place in the world as seen from the front. It also reverses the
        // direction of the z layering offsets.
        if (!front) {
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
        }
        // This is the unfold animation. Width grows from 25% to full and height from 5% (the
        // clamp) to full; for example, unfold 0.5 gives an x scale of 0.625s and a y scale of
        // 0.5s.
        poseStack.scale(s * (0.25F + 0.75F * unfold), -s * Math.max(0.05F, unfold), s);
        // Full-bright packed light.
        int holoLight = 0xF000F0;
        collector.order(1).submitCustomGeometry(poseStack, RenderTypes.textBackground(),
                (pose, vc) -> {
                    Matrix4f mat = pose.pose();
                    for (int i = 0; i < holoRects.size(); i++) {
                        float[] r = holoRects.get(i);
                        int c = holoColors.get(i);
                        float x0 = front ? r[0] : -r[2];
                        float x1 = front ? r[2] : -r[0];
                        float z = -0.08F + i * 0.00012F;
                        vc.addVertex(mat, x0, r[3], z).setColor(c).setLight(holoLight);
                        vc.addVertex(mat, x1, r[3], z).setColor(c).setLight(holoLight);
                        vc.addVertex(mat, x1, r[1], z).setColor(c).setLight(holoLight);
                        vc.addVertex(mat, x0, r[1], z).setColor(c).setLight(holoLight);
                    }
                });
        // Labels are drawn only from the front and only once the panel is more than 60% unfolded.
        if (front && unfold > 0.6F) {
            Component holoLabel = null;
            float labelX = 0.0F;
            float labelY = 0.0F;
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                // Labels are centred about x 0: the IDLE_CARD label at y 17, and the BOOK page
                // label at y 30, only when aux is positive.
                labelX = 0.0F - font.width(holoLabel) / 2.0F;
                labelY = 17.0F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0.0F - font.width(holoLabel) / 2.0F;
                labelY = 30.0F;
            }
            if (holoLabel != null) {
                // Alpha follows the effective opacity, clamped to 8..255; for example, opacity 0.5
                // gives round(127.5) = 128.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                int textArgb = (textAlpha << 24) | 0xFFFFFF;
                collector.order(2).submitText(poseStack, labelX, labelY, holoLabel.getVisualOrderText(),
                        false, Font.DisplayMode.NORMAL, holoLight, textArgb, 0, 0);
            }
        }
        poseStack.popPose();
        ClientSide.markHoloDrawn();
    }
}
