/*
 * Draws a status card above a player's name tag and, when a projection is active, a hologram panel
 * in front of the player, by submitting geometry to the frame's SubmitNodeCollector. submit maps
 * the render state back to a Player and gets the status from ClientSide. StatusIcon.drawCard and
 * HoloGeometry.drawHologram report rectangles through callbacks into lists, which the submitted
 * geometry lambdas later replay as quads; text goes in at order 2, after the quads at order 1.
 * Each part pushes and pops the pose stack so the caller's transform is left as it was, then
 * reports through markOverheadDrawn or markHoloDrawn.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11.client;

import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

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

    public static void submit(AvatarRenderState state, PoseStack poseStack,
                              SubmitNodeCollector collector, Quaternionf cameraOrientation) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null || cameraOrientation == null) return;
        // The render state carries only an entity id, so the entity is looked up in the level. Ids
        // that are missing or not players draw nothing.
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player player)) return;

        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) return;

        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(com.peltatix.playerstatuses.ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(com.peltatix.playerstatuses.ClientSettings.OPACITY);
        // At 100 % the card uses 0.025 blocks per card unit; an ICON_SCALE of 150 gives 0.025 ×
        // 1.5 = 0.0375.
        float scale = 0.025f * (scalePct / 100f);

        Font font = mc.font;
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.width(label);

        long now = System.currentTimeMillis();
        // Rectangles are buffered because the geometry lambda replays them separately from the
        // drawCard callback, adding an index-based depth to each one.
        List<float[]> rects = new ArrayList<>(32);
        List<Integer> colors = new ArrayList<>(32);
        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            rects.add(new float[]{x0, y0, x1, y1});
            colors.add(argb);
        }, status, textWidth, opacityPct, now);

        poseStack.pushPose();
        // Anchors at the name-tag attachment, or at the top of the bounding box when there is
        // none, and lifts the card another 0.5 blocks.
        Vec3 att = state.nameTagAttachment != null ? state.nameTagAttachment : new Vec3(0, state.boundingBoxHeight, 0);
        poseStack.translate(att.x, att.y + 0.5, att.z);
        poseStack.mulPose(cameraOrientation);
        // Flipping y makes card coordinates grow downward, as in GUI space, while the camera
        // rotation keeps the card facing the viewer.
        poseStack.scale(scale, -scale, scale);
        boolean hasName = state.nameTag != null;
        boolean hasScore = state.scoreText != null;
        float earsShift = hasName && state.showExtraEars ? -10f : 0f;
        // Moves the card clear of vanilla labels: 12 units for a name, 22 for a name with a score
        // line, and 10 more when extra ears show with a name. With all three, the shift is -32
        // units, which is 0.8 blocks at 100 % scale.
        float yShift = (hasName ? (hasScore ? -22f : -12f) : 0f) + earsShift;
        poseStack.translate(0f, yShift, 0f);

        int light = state.lightCoords;
        collector.order(1).submitCustomGeometry(poseStack, RenderTypes.textBackground(), (pose, vc) -> {
            Matrix4f mat = pose.pose();
            for (int i = 0; i < rects.size(); i++) {
                float[] r = rects.get(i);
                int c = colors.get(i);
                // Each later rectangle sits 0.00015 further along z, so overlapping rectangles
                // keep their callback order without z-fighting. For example, i = 19 is at -0.05 +
                // 0.00285.
                float z = -0.05f + i * 0.00015f;
                vc.addVertex(mat, r[0], r[3], z).setColor(c).setLight(light);
                vc.addVertex(mat, r[2], r[3], z).setColor(c).setLight(light);
                vc.addVertex(mat, r[2], r[1], z).setColor(c).setLight(light);
                vc.addVertex(mat, r[0], r[1], z).setColor(c).setLight(light);
            }
        });

        // An empty label submits no text; the card background is still drawn.
        if (textWidth > 0) {
            collector.order(2).submitText(poseStack, layout.textX(), layout.textY(), label.getVisualOrderText(),
                    false, Font.DisplayMode.NORMAL, light, layout.textArgb(), 0, 0);
        }
        poseStack.popPose();
        ClientSide.markOverheadDrawn();

        // Runs after popPose, so the hologram is placed relative to the caller's pose rather than
        // the name-tag transform.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            submitHologram(mc, client, player, state.bodyRot, status, proj,
                    scalePct, opacityPct, now, poseStack, collector, font);
        }
    }

    /**
     * Places a panel 0.56 blocks ahead of the player along the body yaw, tilted and wobbling. It
     * is dimmed and mirrored when seen from behind, and scaled by an unfold factor that grows with
     * the time since the projection was first shown.
     */
    private static void submitHologram(Minecraft mc, StatusClient client, Player player, float bodyYaw,
                                       PlayerStatus status, HoloState.Projection proj,
                                       int scalePct, int opacityPct, long now,
                                       PoseStack poseStack, SubmitNodeCollector collector, Font font) {
        java.util.UUID playerId = player.getUUID();
        boolean sneaking = player.isDiscrete();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        // Near-zero unfold means the panel would be invisibly thin, so nothing is submitted and
        // markHoloDrawn is not called.
        if (unfold <= 0.01f) return;

        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 marks "no active event" for drawHologram.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        Vec3 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(player.getX(), player.getY(), player.getZ(), bodyYaw, sneaking);
        // The viewer is in front when the dot product of the camera's offset from the basis centre
        // with the basis normal is zero or more.
        boolean front = ((cam.x - basis.cx) * basis.nx + (cam.y - basis.cy) * basis.ny + (cam.z - basis.cz) * basis.nz) >= 0.0;

        float baseOpacity = opacityPct / 100f;
        // Seen from behind, opacity drops to 68 % and the hover highlight is off; 80 % becomes 0.8
        // × 0.68 = 0.544.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68f;
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        List<float[]> holoRects = new ArrayList<>(128);
        List<Integer> holoColors = new ArrayList<>(128);
        HoloGeometry.drawHologram((x0, y0, x1, y1, argb) -> {
            holoRects.add(new float[]{x0, y0, x1, y1});
            holoColors.add(argb);
        }, status, proj, effOpacity, hoveredSlot, activeEvent, now,
                client.projectionPulseAtMs(playerId), eventAge);

        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward direction from yaw: yaw 0 gives (0, 1) along +z, and yaw 90 gives (-1, 0).
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92f : 1.14f;
        float tiltRad = (float) Math.toRadians(12.0);
        float holoScale = 0.0046f * (scalePct / 100f);

        poseStack.pushPose();
        poseStack.translate(fx * 0.56f, height, fz * 0.56f);
        poseStack.mulPose(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
        // A half-turn makes the panel face a viewer behind it. The geometry lambda then mirrors x,
        // so the layout isn't reversed.
        if (!front) poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
        // Width runs from 25 % to 100 % of full size as unfold goes from 0 to 1, and height tracks
        // unfold but never drops below 5 %. At unfold 0.5, width is 0.625 and height 0.5 of full
        // size.
        poseStack.scale(holoScale * (0.25f + 0.75f * unfold), -holoScale * Math.max(0.05f, unfold), holoScale);

        // One fixed packed light value for every vertex, so the panel doesn't take the player's
        // world lighting.
        int holoLight = 0xF000F0;
        collector.order(1).submitCustomGeometry(poseStack, RenderTypes.textBackground(), (pose, vc) -> {
            Matrix4f mat = pose.pose();
            for (int i = 0; i < holoRects.size(); i++) {
                float[] r = holoRects.get(i);
                int c = holoColors.get(i);
                // Negating and swapping the edges keeps x0 < x1 after mirroring; a rectangle
                // spanning 10..30 becomes -30..-10.
                float x0 = front ? r[0] : -r[2];
                float x1 = front ? r[2] : -r[0];
                float z = -0.08f + i * 0.00012f;
                vc.addVertex(mat, x0, r[3], z).setColor(c).setLight(holoLight);
                vc.addVertex(mat, x1, r[3], z).setColor(c).setLight(holoLight);
                vc.addVertex(mat, x1, r[1], z).setColor(c).setLight(holoLight);
                vc.addVertex(mat, x0, r[1], z).setColor(c).setLight(holoLight);
            }
        });

        // Labels are drawn only from the front and once the panel is more than 60 % unfolded.
        if (front && unfold > 0.6f) {
            Component holoLabel = null;
            float labelX = 0f;
            float labelY = 0f;
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                // Subtracting half the label width centres it on the panel's x = 0.
                labelX = 0f - font.width(holoLabel) / 2f;
                labelY = 17f;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0f - font.width(holoLabel) / 2f;
                labelY = 30f;
            }
            if (holoLabel != null) {
                // Alpha is clamped to 8..255, so opacity 0.5 gives round(127.5) = 128, and opacity
                // 0 still gives 8.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255f)));
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                collector.order(2).submitText(poseStack, labelX, labelY, holoLabel.getVisualOrderText(),
                        false, Font.DisplayMode.NORMAL, holoLight, textArgb, 0, 0);
            }
        }
        poseStack.popPose();
        ClientSide.markHoloDrawn();
    }
}
