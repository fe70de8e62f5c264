/*
 * Draws a player's status card above their head and, when a projection is active for them, a
 * holographic board in front of their body. render places a camera-facing billboard at the
 * name-tag anchor, stacks it above any name tag and score line, and lets StatusIcon lay out the
 * card. The card is laid out by emitting coloured quads into the text-background buffer, and the
 * label is then drawn over it. After restoring the pose, render asks ClientSide for a projection
 * and hands off to renderHologram. renderHologram builds its own transform from the player's
 * interpolated body yaw. Each path reports completion back to ClientSide through markOverheadDrawn
 * and markHoloDrawn.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.client;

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
 * Draws the billboarded status card floating over a player's head and, when a
 * projection is active, the 3D holographic board in front of the player. The
 * card is stacked above the name tag (and score line); the hologram is drawn
 * separately after the card.
 */
public final class OverheadRenderer {

    private OverheadRenderer() {
    }

    /**
     * All offsets are applied to the pose stack as given, relative to the player rather than in
     * world coordinates.
     */
    public static void render(Entity entity, boolean hasNameTag, PoseStack poseStack,
                              MultiBufferSource bufferSource, int packedLight, float partialTick) {
        if (!(entity instanceof Player player)) return;
        PlayerStatus status = ClientSide.statusToRender(player);
        // A player with no status gets neither the card nor the hologram.
        if (status.isNone()) return;

        Minecraft mc = Minecraft.getInstance();
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // ICON_SCALE is a percentage: 150 gives 0.025 × 1.5 = 0.0375.
        float scale = 0.025f * (scalePct / 100f);
        Font font = mc.font;
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.width(label);

        poseStack.pushPose();

        // Anchor on the name-tag attachment, falling back to the bounding-box height.
        Vec3 att = player.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, player.getViewYRot(partialTick));
        double ax = att != null ? att.x : 0;
        // Raised 0.5 above the anchor; with no attachment, a bounding box 1.8 tall puts the card
        // base at 2.3.
        double ay = (att != null ? att.y : player.getBbHeight()) + 0.5;
        double az = att != null ? att.z : 0;
        poseStack.translate(ax, ay, az);

        // Applying the camera rotation keeps the card facing the viewer from any angle.
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative Y scale flips the axis so text coordinates grow downward, as in GUI
        // drawing.
        poseStack.scale(scale, -scale, scale);

        // Stack our card above the vanilla name tag, score line and deadmau5 ears so they
        // never collide.
        boolean hasScore = hasNameTag && player.distanceToSqr(mc.player) < 100.0
                && player.getScoreboard().getDisplayObjective(DisplaySlot.BELOW_NAME) != null;
        boolean hasEars = hasNameTag && "deadmau5".equals(player.getName().getString());
        // Units are scaled text pixels and negative is up; hasScore also needs the viewer within
        // 10 blocks (squared distance under 100). A name tag with a score line plus the ears case
        // gives -22 + -10 = -32.
        float yShift = (hasNameTag ? (hasScore ? -22.0f : -12.0f) : 0.0f) + (hasEars ? -10.0f : 0.0f);
        poseStack.translate(0.0f, yShift, 0.0f);

        long now = System.currentTimeMillis();
        // Taken once after all transforms; both the quad lambda and the label use this same
        // matrix.
        Matrix4f mat = poseStack.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());
        // A lambda can only capture effectively final locals, so the counter lives in an
        // AtomicInteger; it gives each emitted rect its own depth.
        AtomicInteger idx = new AtomicInteger();

        StatusIcon.CardLayout layout = StatusIcon.drawCard(
                (x0, y0, x1, y1, a) -> {
                    // Stagger depth per call so overlapping rects don't z-fight.
                    float z = -0.05f + idx.getAndIncrement() * 0.00015f;
                    // z starts at -0.05 and rises by 0.00015 per rect, so the third rect sits at
                    // -0.0497.
                    vc.addVertex(mat, x0, y1, z).setColor(a).setLight(packedLight);
                    vc.addVertex(mat, x1, y1, z).setColor(a).setLight(packedLight);
                    vc.addVertex(mat, x1, y0, z).setColor(a).setLight(packedLight);
                    vc.addVertex(mat, x0, y0, z).setColor(a).setLight(packedLight);
                },
                status, textWidth, opacityPct, now);

        // An empty label skips the text and leaves only the card shapes.
        if (textWidth > 0) {
            font.drawInBatch(label, layout.textX(), layout.textY(), layout.textArgb(),
                    false, mat, bufferSource, Font.DisplayMode.NORMAL, 0, packedLight);
        }

        // Popped before the hologram so its transform starts from the entity frame, not the
        // billboard frame.
        poseStack.popPose();
        ClientSide.markOverheadDrawn();

        // Asked only after the card is drawn; a none projection skips the hologram.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct, now,
                    poseStack, bufferSource, font);
        }
    }

    /**
     * Draws the player's 3D holographic board in front of them, tilted and wobbling,
     * unfolding over time since it was first shown. Seen from behind, the board is
     * mirrored and drawn at reduced opacity without labels or hover.
     */
    private static void renderHologram(Minecraft mc, StatusClient client, Player player, float partialTick,
                                       PlayerStatus status, HoloState.Projection proj, int scalePct, int opacityPct,
                                       long now, PoseStack poseStack, MultiBufferSource bufferSource, Font font) {
        UUID playerId = player.getUUID();
        boolean sneaking = player.isDiscrete();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        // unfold depends on how long the projection has been shown; at 0.01 or below the method
        // returns before drawing or calling markHoloDrawn.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0, now - shownSince));
        if (unfold <= 0.01f) return;

        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 marks that there is no active event.
        long eventAge = activeEvent == null ? -1L : Math.max(0, now - activeEvent.createdAtMs());

        // The player's interpolated world pose.
        float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        // Position and yaw are interpolated with partialTick so the board moves smoothly between
        // ticks.
        double px = Mth.lerp(partialTick, player.xo, player.getX());
        double py = Mth.lerp(partialTick, player.yo, player.getY());
        double pz = Mth.lerp(partialTick, player.zo, player.getZ());

        Vec3 cam = ClientAccess.cameraPosition(mc);

        // Which side of the board plane the camera is on.
        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // This is the dot product of camera-minus-centre with the board normal; a value of zero or
        // more counts as the front.
        boolean front = ((cam.x - basis.cx) * basis.nx
                + (cam.y - basis.cy) * basis.ny
                + (cam.z - basis.cz) * basis.nz) >= 0;

        // The back side renders at a slightly lower alpha so the mirrored view reads as "behind".
        float baseOpacity = opacityPct / 100f;
        // OPACITY 80 gives 0.8 in front and 0.8 × 0.68 = 0.544 behind.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68f;

        // Hover is read only from the front; -1 means no hovered slot.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        // Place the board in front of the player along their body yaw, raised to chest height,
        // with a small tilt about local X.
        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward on x/z from the body yaw: yaw 0 gives (0, 1), yaw 90 gives (-1, 0).
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92f : 1.14f;
        float tiltRad = (float) Math.toRadians(12.0);
        float s = 0.0046f * (scalePct / 100f); // base hologram scale × the icon size setting

        poseStack.pushPose();
        // Placed 0.56 ahead of the player, at height 1.14, or 0.92 while sneaking.
        poseStack.translate(fx * 0.56f, height, fz * 0.56f);
        // Rotations compose in order: body yaw, then the backward tilt, then the wobble about the
        // board's own Z.
        poseStack.mulPose(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
        // Reverse side: a 180° turn about local Y so the panel faces the viewer behind it.
        if (!front) {
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
        }

        // The unfold: X eases from a quarter width to full, Y grows from a thin line.
        poseStack.scale(s * (0.25f + 0.75f * unfold), -s * Math.max(0.05f, unfold), s);

        int holoLight = 0x00F000F0;
        Matrix4f mat = poseStack.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());
        AtomicInteger idx = new AtomicInteger();

        HoloGeometry.drawHologram(
                // Back-face: negate X (and swap x0/x1 to keep the rect well-ordered) so the
                // layout is mirrored consistently after the 180° turn.
                (x0, y0, x1, y1, a) -> {
                    // Mirroring x0 10 and x1 30 gives -30 and -10, so the left edge stays below
                    // the right.
                    float lx0 = front ? x0 : -x1;
                    float lx1 = front ? x1 : -x0;
                    // Hologram layers start at -0.08, with a smaller per-rect step than the card
                    // uses.
                    float z = -0.08f + idx.getAndIncrement() * 0.00012f;
                    vc.addVertex(mat, lx0, y1, z).setColor(a).setLight(holoLight);
                    vc.addVertex(mat, lx1, y1, z).setColor(a).setLight(holoLight);
                    vc.addVertex(mat, lx1, y0, z).setColor(a).setLight(holoLight);
                    vc.addVertex(mat, lx0, y0, z).setColor(a).setLight(holoLight);
                },
                status, proj, effOpacity, hoveredSlot, activeEvent, now,
                client.projectionPulseAtMs(playerId), eventAge);

        // Labels are drawn only from the front and once the board has mostly unfolded.
        if (front && unfold > 0.6f) {
            Component holoLabel = null;
            float labelX = 0f;
            float labelY = 0f;
            // Only IDLE_CARD, and BOOK with a positive aux, get a label; other layouts leave
            // holoLabel null.
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                // Shifting left by half the text width centres the label on the board's local x =
                // 0.
                labelX = 0 - font.width(holoLabel) / 2f;
                labelY = 17.0f;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                // Page indicator for the book layout
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0 - font.width(holoLabel) / 2f;
                labelY = 30.0f;
            }
            if (holoLabel != null) {
                // Alpha is clamped to 8..255: opacity 0.5 gives round(127.5) = 128, and zero
                // opacity still gives 8.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255f)));
                // The alpha goes in the top byte, over white.
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                font.drawInBatch(holoLabel, labelX, labelY, textArgb, false, mat, bufferSource,
                        Font.DisplayMode.NORMAL, 0, holoLight);
            }
        }
        poseStack.popPose();
        // Reached only after the board has been drawn, not on the early unfold return.
        ClientSide.markHoloDrawn();
    }
}
