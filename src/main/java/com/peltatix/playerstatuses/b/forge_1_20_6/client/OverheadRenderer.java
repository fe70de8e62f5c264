/*
 * Draws a status card above every player who has a status and, while a projection is active, a
 * hologram in front of that player's body. render places the card at the name-tag attachment
 * point, turns it toward the camera, lifts it past any vanilla name tag and score line, then
 * writes coloured quads and a label into the text-background and font buffers. renderHologram
 * instead anchors to the interpolated body position and yaw, so the hologram turns with the body
 * rather than the camera. The icon scale and opacity settings size and fade both parts. Every
 * pushPose is matched by a popPose, and the ClientSide mark calls record which parts were drawn.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.client;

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
import net.minecraft.client.renderer.LightTexture;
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
 * The status card drawn above players, sized and faded via client settings,
 * plus the world-space hologram when one is projected.
 */
public final class OverheadRenderer {
    private OverheadRenderer() {
    }

    public static void render(final Entity entity, final boolean hasNameTag,
                              final PoseStack poseStack, final MultiBufferSource bufferSource,
                              final int packedLight, final float partialTick) {
        // Non-players and players with no status return before the pose stack is touched.
        if (!(entity instanceof Player player)) return;
        final PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) return;

        final Minecraft mc = Minecraft.getInstance();
        final StatusClient client = ClientSide.core();
        final int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        final int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // Percent settings scale a base of 0.025 world units per card pixel; for example,
        // ICON_SCALE 200 gives 0.05, which doubles the card.
        final float scale = 0.025F * (scalePct / 100.0F);
        final Font font = mc.font;
        final Component label = StatusText.overheadLabel(status);
        final int textWidth = font.width(label);

        poseStack.pushPose();
        final Vec3 att = player.getAttachments()
                .getNullable(EntityAttachment.NAME_TAG, 0, player.getViewYRot(partialTick));
        final double ax = att != null ? att.x : 0.0;
        // With no name-tag attachment the card sits at the bounding-box top; either way it is
        // raised a further 0.5.
        final double ay = (att != null ? att.y : player.getBbHeight()) + 0.5;
        final double az = att != null ? att.z : 0.0;
        poseStack.translate(ax, ay, az);
        // Rotating by the camera orientation keeps the card facing the viewer.
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // Y is negated because card pixel coordinates grow downward while world Y grows upward.
        poseStack.scale(scale, -scale, scale);

        // Clear the vanilla name tag and below-name score, with Deadmau5 ears taken
        // into account.
        final boolean hasScore = hasNameTag
                && player.distanceToSqr(mc.player) < 100.0
                && player.getScoreboard().getDisplayObjective(DisplaySlot.BELOW_NAME) != null;
        final boolean hasEars = hasNameTag && "deadmau5".equals(player.getName().getString());
        // Moves the card up in card pixels: a tag alone moves it -12, a tag with a score -22, and
        // the ears add -10, so tag, score and ears together give -32.
        final float yShift = (hasNameTag ? (hasScore ? -22.0F : -12.0F) : 0.0F)
                + (hasEars ? -10.0F : 0.0F);
        poseStack.translate(0.0F, yShift, 0.0F);

        final long now = System.currentTimeMillis();
        final Matrix4f mat = poseStack.last().pose();
        final VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());
        final AtomicInteger idx = new AtomicInteger();
        final StatusIcon.CardLayout layout = StatusIcon.drawCard(
                (x0, y0, x1, y1, argb) -> {
                    // Each quad's depth steps by 0.00015 in draw order, so overlapping layers
                    // never share a depth; the third quad sits at -0.0497.
                    final float z = -0.05F + idx.getAndIncrement() * 0.00015F;
                    // These corners, in order bottom-left, bottom-right, top-right, top-left, form
                    // one quad lit with the entity's packed light.
                    vc.vertex(mat, x0, y1, z).color(argb).uv2(packedLight).endVertex();
                    vc.vertex(mat, x1, y1, z).color(argb).uv2(packedLight).endVertex();
                    vc.vertex(mat, x1, y0, z).color(argb).uv2(packedLight).endVertex();
                    vc.vertex(mat, x0, y0, z).color(argb).uv2(packedLight).endVertex();
                },
                status, textWidth, opacityPct, now);
        // An empty label is skipped, but the card background is still drawn.
        if (textWidth > 0) {
            font.drawInBatch(label, layout.textX(), layout.textY(), layout.textArgb(),
                    false, mat, bufferSource, Font.DisplayMode.NORMAL, 0, packedLight);
        }
        // The pose is popped here so the hologram starts from the entity-relative pose rather than
        // the billboarded, scaled one.
        poseStack.popPose();
        ClientSide.markOverheadDrawn();

        // The hologram, drawn with the shared geometry in HoloGeometry.
        final HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct,
                    now, poseStack, bufferSource, font);
        }
    }

    /**
     * Draws the world-space hologram beside the player. It unfolds after the projection
     * appears; seen from behind it is mirrored and dimmed. Geometry comes from the shared
     * {@link HoloGeometry} model.
     */
    private static void renderHologram(
        final Minecraft mc, final StatusClient client, final Player player,
        final float partialTick, final PlayerStatus status,
        final HoloState.Projection proj, final int scalePct, final int opacityPct,
        final long now, final PoseStack poseStack, final MultiBufferSource bufferSource,
        final Font font
    ) {
        final UUID playerId = player.getUUID();
        final boolean sneaking = player.isDiscrete();
        final long shownSince = ClientSide.projectionShownSince(playerId, now);
        final float unfold = HoloGeometry.unfoldFactor(Math.max(0, now - shownSince));
        // This returns before pushPose, so a barely unfolded hologram leaves the pose stack
        // untouched and is not marked drawn.
        if (unfold <= 0.01F) return;
        final float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        final HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 means no world event is active; otherwise the age is clamped at zero.
        final long eventAge = activeEvent == null
                ? -1
                : Math.max(0, now - activeEvent.createdAtMs());

        // Everything anchors to the entity's interpolated position and body yaw.
        final float bodyYaw = Mth.rotLerp(partialTick,
                player.yBodyRotO, player.yBodyRot);
        // Lerping between the last and current tick positions moves the hologram smoothly between
        // ticks.
        final double px = Mth.lerp(partialTick, player.xo, player.getX());
        final double py = Mth.lerp(partialTick, player.yo, player.getY());
        final double pz = Mth.lerp(partialTick, player.zo, player.getZ());
        final Vec3 cam = ClientAccess.cameraPosition(mc);
        final HoloGeometry.Basis basis =
                HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // Front when the camera lies on the side the card's normal points to.
        final boolean front = (cam.x - basis.cx) * basis.nx
                + (cam.y - basis.cy) * basis.ny
                + (cam.z - basis.cz) * basis.nz >= 0.0;
        final float baseOpacity = opacityPct / 100.0F;
        // Viewing from behind only dims the card.
        final float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
        // Hover highlights only apply to a frontal view.
        final int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;
        final float yawRad = (float) Math.toRadians(bodyYaw);
        // Offset in front of the body, along the body yaw.
        final float fx = -(float) Math.sin(yawRad);
        final float fz = (float) Math.cos(yawRad);
        final float height = sneaking ? 0.92F : 1.14F;
        final float tiltRad = (float) Math.toRadians(12.0);
        // Uses 0.0046 world units per hologram pixel at 100 percent, scaled by the same ICON_SCALE
        // as the card.
        final float s = 0.0046F * (scalePct / 100.0F);

        poseStack.pushPose();
        poseStack.translate(fx * 0.56F, height, fz * 0.56F);
        // Body yaw, a slight downward tilt, then the wobble roll.
        poseStack.mulPose(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
        // Seen from behind, the card is also turned half a turn about Y.
        if (!front) poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
        // the unfold: narrows in X and grows out of a thin line on Y.
        poseStack.scale(s * (0.25F + 0.75F * unfold),
                -s * Math.max(0.05F, unfold), s);

        // Full brightness for the hologram and its labels, independent of world light.
        final int holoLight = LightTexture.FULL_BRIGHT;
        final Matrix4f mat = poseStack.last().pose();
        final VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());
        final AtomicInteger idx = new AtomicInteger();
        HoloGeometry.drawHologram(
                (rx0, ry0, rx1, ry1, argb) -> {
                    // Mirror X when seen from behind; later primitives sit slightly closer.
                    final float x0 = front ? rx0 : -rx1;
                    final float x1 = front ? rx1 : -rx0;
                    // Depth steps per quad like the card, but starts deeper at -0.08 and steps by
                    // 0.00012.
                    final float z = -0.08F + idx.getAndIncrement() * 0.00012F;
                    vc.vertex(mat, x0, ry1, z).color(argb).uv2(holoLight).endVertex();
                    vc.vertex(mat, x1, ry1, z).color(argb).uv2(holoLight).endVertex();
                    vc.vertex(mat, x1, ry0, z).color(argb).uv2(holoLight).endVertex();
                    vc.vertex(mat, x0, ry0, z).color(argb).uv2(holoLight).endVertex();
                },
                status, proj, effOpacity, hoveredSlot, activeEvent, now,
                client.projectionPulseAtMs(playerId), eventAge);
        // Labels are drawn only on the front, once the card is mostly unfolded.
        if (front && unfold > 0.6F) {
            Component holoLabel = null;
            float labelX = 0.0F;
            float labelY = 0.0F;
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                // Centred on x=0, so a 40-pixel label starts at -20.
                labelX = 0.0F - font.width(holoLabel) / 2.0F;
                labelY = 17.0F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0.0F - font.width(holoLabel) / 2.0F;
                labelY = 30.0F;
            }
            if (holoLabel != null) {
                // White text, with alpha tied to the effective opacity.
                final int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                final int textArgb = (textAlpha << 24) | 0xFFFFFF;
                font.drawInBatch(holoLabel, labelX, labelY, textArgb, false,
                        mat, bufferSource, Font.DisplayMode.NORMAL, 0, holoLight);
            }
        }
        poseStack.popPose();
        ClientSide.markHoloDrawn();
    }

    /** Renders with a partial tick of 1. */
    public static void render(final Entity entity, final boolean hasNameTag,
                              final PoseStack poseStack, final MultiBufferSource bufferSource,
                              final int packedLight) {
        // With a partial tick of 1, every lerp returns the current tick's values, so current
        // position and body yaw are used.
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1.0F);
    }
}
