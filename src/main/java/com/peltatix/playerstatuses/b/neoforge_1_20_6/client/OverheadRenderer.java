/*
 * Draws a player's status card as a camera-facing billboard above the head and, when the player
 * advertises a projection, a hologram board in front of the body. render skips non-players and
 * players whose status is none. It anchors a pose at the name-tag attachment, shifts it past the
 * vanilla name-tag elements, and turns each rectangle from StatusIcon.drawCard into a quad in a
 * text-background buffer. After the card it asks ClientSide for a projection; renderHologram then
 * uses the interpolated body position and yaw, picks the front or back face from the camera
 * position, and draws through HoloGeometry. Both parts report back to ClientSide, and both use the
 * ICON_SCALE and OPACITY percentages.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.client;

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
 * Draws the status card above a player's head and, when one is advertised, the hologram projection in front
 * of the player.
 */
public final class OverheadRenderer {
    private OverheadRenderer() {
    }

    /**
     * partialTick sets the yaw used for the name-tag attachment and the interpolation inside
     * renderHologram.
     */
    public static void render(
            Entity entity,
            boolean hasNameTag,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            float partialTick) {
        if (!(entity instanceof Player player)) {
            return;
        }

        // The result is used as non-null: isNone is called on it without a check.
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // ICON_SCALE is a percentage: at 100 one card pixel is 0.025 world units, at 150 it is
        // 0.0375.
        float scale = 0.025F * (scalePct / 100f);

        Font font = mc.font;
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.width(label);

        poseStack.pushPose();

        // Anchor above the name tag attachment (or the bounding box top when there is none).
        Vec3 att = player.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, player.getViewYRot(partialTick));
        // Without an attachment, the card is centred on the entity origin horizontally and uses
        // the bounding-box height; in both cases it is lifted a further 0.5 units.
        double ax = att != null ? att.x : 0.0;
        double ay = (att != null ? att.y : player.getBbHeight()) + 0.5;
        double az = att != null ? att.z : 0.0;
        poseStack.translate(ax, ay, az);
        // The camera orientation makes the card a billboard that always faces the viewer.
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative y scale makes pixel y grow downward, so the negative shift below moves the
        // card up.
        poseStack.scale(scale, -scale, scale);

        // Shift up past the vanilla nametag, its below-name score line and the deadmau5 ears when drawn.
        boolean hasScore = hasNameTag
                && player.distanceToSqr(mc.player) < 100.0
                && player.getScoreboard().getDisplayObjective(DisplaySlot.BELOW_NAME) != null;
        boolean hasEars = hasNameTag && "deadmau5".equals(player.getName().getString());
        // The score line counts only within 10 blocks (squared distance 100) and when a below-name
        // objective exists. Name tag plus score gives -22 px, adding the ears gives -32, and with
        // no name tag the shift is 0.
        float yShift = (hasNameTag ? (hasScore ? -22f : -12f) : 0f)
                + (hasEars ? -10f : 0f);
        poseStack.translate(0, yShift, 0);

        // A single timestamp is shared by the card animation, the projection lookup and the
        // hologram, so they agree within a frame.
        long now = System.currentTimeMillis();
        Matrix4f mat = poseStack.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());
        // Ascending per-primitive depth bias so overlapping rects don't z-fight.
        AtomicInteger idx = new AtomicInteger();
        // drawCard emits rectangles through the callback and returns the layout for the label.
        // Each rectangle becomes four vertices: bottom-left, bottom-right, top-right, top-left.
        // Depth starts at -0.05 and rises 0.00015 per rectangle, so the tenth sits at -0.04865.
        StatusIcon.CardLayout layout = StatusIcon.drawCard(
                (x0, y0, x1, y1, argb) -> {
                    float z = -0.05F + idx.getAndIncrement() * 0.00015F;
                    vc.vertex(mat, x0, y1, z).color(argb).uv2(packedLight).endVertex();
                    vc.vertex(mat, x1, y1, z).color(argb).uv2(packedLight).endVertex();
                    vc.vertex(mat, x1, y0, z).color(argb).uv2(packedLight).endVertex();
                    vc.vertex(mat, x0, y0, z).color(argb).uv2(packedLight).endVertex();
                },
                status, textWidth, opacityPct, now);

        // Label position and faded color come from the card layout.
        if (textWidth > 0) {
            // Drawn without shadow and with a transparent background into the same buffer source;
            // it is skipped for a zero-width label.
            font.drawInBatch(
                    label,
                    layout.textX(),
                    layout.textY(),
                    layout.textArgb(),
                    false,
                    mat,
                    bufferSource,
                    Font.DisplayMode.NORMAL,
                    0x00000000,
                    packedLight);
        }

        // Popped before the hologram, so renderHologram starts from the pose the caller passed in,
        // not from the billboard.
        poseStack.popPose();
        ClientSide.markOverheadDrawn();

        // Hologram projection, only when the player advertises one.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        // holoToRender is used as never null; a none projection skips the hologram.
        if (!proj.isNone()) {
            renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct, now,
                    poseStack, bufferSource, font);
        }
    }

    /**
     * Renders the projection board in front of the player, unfolding it over time and mirroring it when
     * viewed from behind.
     */
    private static void renderHologram(
            Minecraft mc,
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
        // The visible time goes through unfoldFactor. Below 0.01 the board counts as closed, so
        // the method returns before markHoloDrawn.
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) {
            return;
        }
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 marks "no active world event" for drawHologram; otherwise it is the event's
        // non-negative age.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        // Interpolating between the previous and current tick values keeps the board smooth
        // between ticks, and rotLerp handles yaw wrap-around.
        float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        double px = Mth.lerp(partialTick, player.xo, player.getX());
        double py = Mth.lerp(partialTick, player.yo, player.getY());
        double pz = Mth.lerp(partialTick, player.zo, player.getZ());

        Vec3 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // (cam - center)·normal >= 0 means the camera is on the front side.
        boolean front = (cam.x - basis.cx) * basis.nx + (cam.y - basis.cy) * basis.ny
                + (cam.z - basis.cz) * basis.nz >= 0.0;

        float baseOpacity = opacityPct / 100f;
        // From behind, opacity is 68% of the setting, so 100% opacity draws the back at 0.68.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;

        // Slot hover highlighting is passed only for the front face; -1 means no slot.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward unit vector on x/z from the body yaw: yaw 0 gives (0, 1), yaw 90 gives (-1, 0).
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92F : 1.14F;

        float tiltRad = (float) Math.toRadians(12.0);
        // At 100% scale one board unit is 0.0046 world units.
        float holoScale = 0.0046F * (scalePct / 100f);

        poseStack.pushPose();
        // Puts the board 0.56 units ahead along the forward vector, at a height that is lower
        // while sneaking.
        poseStack.translate(fx * 0.56F, height, fz * 0.56F);
        // Align the board with the body yaw, tilt it back and apply the wobble roll.
        poseStack.mulPose(new Quaternionf()
                .rotationY(-yawRad)
                .rotateX(-tiltRad)
                .rotateZ(wobbleRad));
        // The scale below widens the board from 25% at unfold 0 to full width at 1, while the
        // height follows unfold down to a 5% floor. For example, unfold 0.5 gives 62.5% width and
        // 50% height.
        if (!front) {
            // Turn the board around so it faces a camera behind the player.
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
        }
        // Non-uniform scale unfolds the board; the y floor keeps it from vanishing while closed.
        poseStack.scale(
                holoScale * (0.25F + 0.75F * unfold),
                -holoScale * Math.max(0.05F, unfold),
                holoScale);

        // Full-bright: the projection emits its own light.
        int holoLight = 0x00F000F0;
        Matrix4f mat = poseStack.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());
        // Ascending per-primitive depth bias so overlapping rects don't z-fight.
        AtomicInteger idx = new AtomicInteger();
        // drawHologram emits rectangles in board space. Each one becomes a full-bright quad whose
        // depth starts at -0.08 and rises 0.00012 per rectangle, using the reduced back-face
        // opacity and the hover slot chosen above.
        HoloGeometry.drawHologram(
                (x0, y0, x1, y1, argb) -> {
                    // Mirror x on the back face so the board isn't reversed.
                    float x0b = front ? x0 : -x1;
                    // Example: on the back face a rectangle spanning x 2..10 becomes -10..-2,
                    // which keeps the left edge smaller than the right.
                    float x1b = front ? x1 : -x0;
                    float z = -0.08F + idx.getAndIncrement() * 0.00012F;
                    vc.vertex(mat, x0b, y1, z).color(argb).uv2(holoLight).endVertex();
                    vc.vertex(mat, x1b, y1, z).color(argb).uv2(holoLight).endVertex();
                    vc.vertex(mat, x1b, y0, z).color(argb).uv2(holoLight).endVertex();
                    vc.vertex(mat, x0b, y0, z).color(argb).uv2(holoLight).endVertex();
                },
                status, proj, effOpacity, hoveredSlot, activeEvent, now, client.projectionPulseAtMs(playerId), eventAge);

        // Per-state mini-label, front face only.
        if (front && unfold > 0.6F) {
            // Labels wait until the board is more than 60% unfolded. Only IDLE_CARD, and BOOK with
            // a positive aux, get one; every other layout leaves the label null.
            net.minecraft.network.chat.Component holoLabel = null;
            float labelX = 0F;
            float labelY = 0F;
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                // Centring on board x 0 subtracts half the text width.
                labelX = 0F - font.width(holoLabel) / 2.0F;
                labelY = 17.0F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0F - font.width(holoLabel) / 2.0F;
                labelY = 30.0F;
            }
            if (holoLabel != null) {
                // Alpha is the effective opacity on a 0-255 scale with a floor of 8: 0.68 gives
                // 173, and 0 still gives 8.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255F)));
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                font.drawInBatch(holoLabel, labelX, labelY, textArgb, false, mat, bufferSource,
                        Font.DisplayMode.NORMAL, 0, holoLight);
            }
        }

        poseStack.popPose();
        ClientSide.markHoloDrawn();
    }

    /** Convenience overload that renders with a partial tick of 1. */
    public static void render(
            Entity entity,
            boolean hasNameTag,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight) {
        // With a partial tick of 1, Mth.lerp returns the current-tick values, so no interpolation
        // takes place.
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1.0f);
    }
}
