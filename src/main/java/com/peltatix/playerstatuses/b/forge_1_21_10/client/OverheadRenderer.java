/*
 * Resolves each rendered player from its render state and skips players with no status. For the
 * rest it records the rectangles StatusIcon.drawCard emits for a status card and submits them as
 * camera-facing custom geometry at order 1, with the label text at order 2. The card is anchored
 * above the name tag and pushed up past the vanilla nameplate lines. When ClientSide reports a
 * hologram projection, submitHologram builds a second panel in front of the player's body; it
 * unfolds over time and is mirrored for cameras behind it. Each path pushes and pops the PoseStack
 * in balance and reports drawing to ClientSide.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.client;

import com.peltatix.playerstatuses.ClientSettings;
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
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Submits the overhead status card and the status hologram of a rendered player
 * through the SubmitNodeCollector.
 */
public final class OverheadRenderer {
    private OverheadRenderer() {
    }

    /**
     * Returns quietly without a level, state or camera orientation, or when the state's id doesn't
     * resolve to a Player.
     */
    public static void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                              Quaternionf cameraOrientation) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null || cameraOrientation == null) {
            return;
        }
        // Resolve the rendered player from the state's entity id.
        net.minecraft.world.entity.Entity entity = mc.level.getEntity(state.id);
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
        // ICON_SCALE is a percentage: 100 gives 0.025 world units per layout pixel, and 200 gives
        // 0.05.
        final float scale = 0.025F * (scalePct / 100.0F);

        Font font = mc.font;
        net.minecraft.network.chat.Component label = StatusText.overheadLabel(status);
        int textWidth = font.width(label);
        long now = System.currentTimeMillis();

        // Rectangles are buffered so the geometry callback can replay them; index i of rects
        // always pairs with index i of colors, in drawing order.
        List<float[]> rects = new ArrayList<>(32);
        List<Integer> colors = new ArrayList<>(32);
        StatusIcon.CardLayout layout = StatusIcon.drawCard(
                (x0, y0, x1, y1, argb) -> {
                    rects.add(new float[]{x0, y0, x1, y1});
                    colors.add(argb);
                },
                status, textWidth, opacityPct, now);

        poseStack.pushPose();
        // Anchor at the name tag attachment (or the bounding box top), half a block up.
        Vec3 att = state.nameTagAttachment != null ? state.nameTagAttachment : new Vec3(0.0, state.boundingBoxHeight, 0.0);
        // Half a block above the anchor point.
        poseStack.translate(att.x, att.y + 0.5, att.z);
        poseStack.mulPose(cameraOrientation);
        // Negative Y scale makes layout Y grow downward, as in GUI space.
        poseStack.scale(scale, -scale, scale);
        // Shift the card up to clear the vanilla nameplate, its score line and the extra ears.
        boolean hasName = state.nameTag != null;
        boolean hasScore = state.scoreText != null;
        float earsShift = hasName && state.showExtraEars ? -10.0F : 0.0F;
        // Example: a name plus a score line plus extra ears gives -22 + -10 = -32 layout pixels;
        // with no name the shift is 0, even with ears.
        float yShift = (hasName ? (hasScore ? -22.0F : -12.0F) : 0.0F) + earsShift;
        poseStack.translate(0.0F, yShift, 0.0F);

        final int light = state.lightCoords;
        collector.order(1).submitCustomGeometry(poseStack, RenderType.textBackground(), (pose, vc) -> {
            Matrix4f mat = pose.pose();
            for (int i = 0; i < rects.size(); i++) {
                float[] r = rects.get(i);
                int c = colors.get(i);
                // Each later rectangle sits 0.00015 further along Z so overlapping quads keep
                // their drawing order; the 32nd lands at -0.05 + 31 * 0.00015 = -0.04535.
                float z = -0.05F + i * 0.00015F;
                // Four corners per quad in a fixed order: (x0,y1), (x1,y1), (x1,y0), (x0,y0).
                vc.addVertex(mat, r[0], r[3], z).setColor(c).setLight(light);
                vc.addVertex(mat, r[2], r[3], z).setColor(c).setLight(light);
                vc.addVertex(mat, r[2], r[1], z).setColor(c).setLight(light);
                vc.addVertex(mat, r[0], r[1], z).setColor(c).setLight(light);
            }
        });

        // An empty label submits no text; the text goes at a higher order than the background
        // quads.
        if (textWidth > 0) {
            collector.order(2).submitText(poseStack, layout.textX(), layout.textY(), label.getVisualOrderText(), false,
                    Font.DisplayMode.NORMAL, light, layout.textArgb(), 0, 0);
        }
        poseStack.popPose();
        // Reached only after the card has been submitted and the stack popped.
        ClientSide.markOverheadDrawn();

        // Computed after popPose, so submitHologram starts from the player-relative pose without
        // the card's transforms.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            submitHologram(mc, client, player, state.bodyRot, status, proj, scalePct, opacityPct,
                    now, poseStack, collector, font);
        }
    }

    /**
     * bodyYaw is the render state's body rotation in degrees and drives the panel's placement and
     * facing.
     */
    private static void submitHologram(Minecraft mc, StatusClient client, Player player, float bodyYaw,
                                       PlayerStatus status, HoloState.Projection proj,
                                       int scalePct, int opacityPct, long now,
                                       PoseStack poseStack, SubmitNodeCollector collector, Font font) {
        java.util.UUID playerId = player.getUUID();
        boolean sneaking = player.isDiscrete();

        long shownSince = ClientSide.projectionShownSince(playerId, now);
        // Factor from the time since the projection was first shown; at 0.01 or below the hologram
        // is skipped entirely.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) {
            return;
        }

        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 marks that there is no active event.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        // Front or back by which side of the hologram plane the camera is on.
        Vec3 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(player.getX(), player.getY(), player.getZ(),
                bodyYaw, sneaking);
        // Sign of the camera offset dotted with the plane normal: zero or positive is the front
        // side.
        boolean front = (cam.x - basis.cx) * basis.nx + (cam.y - basis.cy) * basis.ny
                + (cam.z - basis.cz) * basis.nz >= 0.0D;
        float baseOpacity = opacityPct / 100.0F;
        // The back side is drawn at 68% opacity; an 80% setting gives 0.8 * 0.68 = 0.544.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
        // back-side hologram: nothing hoverable
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        // Capture the hologram rectangles in plane units; they are mirrored for back-facing
        // cameras when submitted, and the PoseStack carries the world transform.
        List<float[]> holoRects = new ArrayList<>(128);
        List<Integer> holoColors = new ArrayList<>(128);
        // drawHologram emits into the paired lists the same way the card does, with hover, event
        // age and pulse time passed in.
        HoloGeometry.drawHologram((x0, y0, x1, y1, argb) -> {
            holoRects.add(new float[]{x0, y0, x1, y1});
            holoColors.add(argb);
        }, status, proj, effOpacity, hoveredSlot, activeEvent, now,
                client.projectionPulseAtMs(playerId), eventAge);

        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward unit vector from yaw: 0 degrees gives (0, 1) along +Z, and 90 degrees gives (-1,
        // 0) along -X.
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        // The panel sits lower while sneaking.
        float height = sneaking ? 0.92F : 1.14F;
        float tiltRad = (float) Math.toRadians(12.0D);
        // At 100% each layout pixel is 0.0046 world units.
        float s = 0.0046F * (scalePct / 100.0F);

        poseStack.pushPose();
        // 0.56 blocks in front of the body.
        poseStack.translate(fx * 0.56F, height, fz * 0.56F);
        // Face the body's direction, tilt back 12 degrees, then roll by the wobble angle.
        poseStack.mulPose(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
        if (!front) {
            // Turn the plane around for cameras behind it.
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
        }
        // Unfold: width grows from 25%, height from at least 5%.
        poseStack.scale(s * (0.25F + 0.75F * unfold), -s * Math.max(0.05F, unfold), s);

        // Packed full-bright light, so the hologram ignores world lighting.
        final int holoLight = 0x00F000F0;
        collector.order(1).submitCustomGeometry(poseStack, RenderType.textBackground(), (pose, vc) -> {
            Matrix4f mat = pose.pose();
            for (int i = 0; i < holoRects.size(); i++) {
                float[] r = holoRects.get(i);
                int c = holoColors.get(i);
                // For back views x is negated and the edges swapped, so each quad keeps the same
                // corner order as on the front.
                float x0 = front ? r[0] : -r[2];
                float x1 = front ? r[2] : -r[0];
                // Same Z layering as the card, starting at -0.08 with a 0.00012 step per
                // rectangle.
                float z = -0.08F + i * 0.00012F;
                vc.addVertex(mat, x0, r[3], z).setColor(c).setLight(holoLight);
                vc.addVertex(mat, x1, r[3], z).setColor(c).setLight(holoLight);
                vc.addVertex(mat, x1, r[1], z).setColor(c).setLight(holoLight);
                vc.addVertex(mat, x0, r[1], z).setColor(c).setLight(holoLight);
            }
        });
        // Labels appear only on the front side and only once the panel is more than 60% unfolded.
        if (front && unfold > 0.6F) {
            net.minecraft.network.chat.Component holoLabel = null;
            float labelX = 0.0F;
            float labelY = 0.0F;
            // IDLE_CARD gets the call label at y 17 and BOOK with aux > 0 gets a page label at y
            // 30; both are centered on x = 0 by subtracting half their width, and other layouts
            // get no label.
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                labelX = 0.0F - font.width(holoLabel) / 2.0F;
                labelY = 17.0F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0.0F - font.width(holoLabel) / 2.0F;
                labelY = 30.0F;
            }
            if (holoLabel != null) {
                // Alpha is clamped to 8..255; an effOpacity of 0.5 rounds 127.5 to 128, giving
                // 0x80FFFFFF.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                int textArgb = (textAlpha << 24) | 0xFFFFFF;
                collector.order(2).submitText(poseStack, labelX, labelY, holoLabel.getVisualOrderText(), false,
                        Font.DisplayMode.NORMAL, holoLight, textArgb, 0, 0);
            }
        }
        poseStack.popPose();
        // Reached whenever the panel was submitted, whether or not a label was drawn.
        ClientSide.markHoloDrawn();
    }

}
