/*
 * Draws a status card above each player's name tag and, when one is active, a hologram panel in
 * front of the player's body, as colored quads and text written into the entity render buffers.
 * The card pose faces the camera at name tag height; the hologram pose starts from the entity
 * origin, follows the body yaw, tilts, wobbles and grows as it unfolds. StatusIcon and
 * HoloGeometry hand back ARGB rectangles through callbacks, which the lambdas here turn into
 * quads.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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

import org.joml.Quaternionf;

public final class OverheadRenderer {

    private OverheadRenderer() {
    }

    public static void render(
            Entity entity,
            boolean hasNameTag,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight) {
        // Without a partial tick, 1 is used, meaning current position and rotation with no blend
        // from the previous tick.
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1f);
    }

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
        PlayerStatus status = ClientSide.statusToRender(player);
        // A player with no status gets neither the card nor the hologram, since the hologram is
        // reached only further down.
        if (status.isNone()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // ICON_SCALE is a percentage; at 150 the scale is 0.025 × 1.5 = 0.0375.
        float scale = 0.025F * (scalePct / 100.0F);

        Font font = mc.font;
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.width(label);

        poseStack.pushPose();
        poseStack.translate(0.0D, player.getNameTagOffsetY(), 0.0D);
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // Negative x and y scale switch to coordinates where y grows downward, matching the Font
        // and rectangle coordinates.
        poseStack.scale(-scale, -scale, scale);
        boolean hasScore = hasNameTag
                && player.distanceToSqr(mc.player) < 10.0D * 10.0D
                && player.getScoreboard().getDisplayObjective(DisplaySlot.BELOW_NAME) != null;
        boolean hasEars = hasNameTag && player.getName().getString().equals("deadmau5");
        // Lifts the card clear of the name tag: 12 units for the name, 22 when a below-name score
        // shows within 10 blocks, plus 10 for one hard-coded name; score and that name together
        // give -32.
        float yShift = (hasNameTag ? (hasScore ? -22.0F : -12.0F) : 0.0F) + (hasEars ? -10.0F : 0.0F);
        poseStack.translate(0.0F, yShift, 0.0F);

        long now = System.currentTimeMillis();
        org.joml.Matrix4f mat = poseStack.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());
        AtomicInteger idx = new AtomicInteger();
        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            // Each rectangle gets its own depth, stepping 0.00015 per call in drawing order (the
            // third sits at 0.0497), so stacked layers do not z-fight.
            float z = 0.05F - idx.getAndIncrement() * 0.00015F;
            int alpha = (argb >>> 24) & 0xFF;
            int red = (argb >>> 16) & 0xFF;
            int green = (argb >>> 8) & 0xFF;
            int blue = argb & 0xFF;
            // Four vertices per rectangle in corner order x0y1, x1y1, x1y0, x0y0, using the
            // entity's light so the card is lit like its surroundings.
            vc.vertex(mat, x0, y1, z).color(red, green, blue, alpha).uv2(packedLight).endVertex();
            vc.vertex(mat, x1, y1, z).color(red, green, blue, alpha).uv2(packedLight).endVertex();
            vc.vertex(mat, x1, y0, z).color(red, green, blue, alpha).uv2(packedLight).endVertex();
            vc.vertex(mat, x0, y0, z).color(red, green, blue, alpha).uv2(packedLight).endVertex();
        }, status, textWidth, opacityPct, now);

        // An empty label skips the text while the card is still drawn.
        if (textWidth > 0) {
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
        // Popping returns to the entity-origin pose, so the hologram is neither camera-facing nor
        // raised with the card.
        poseStack.popPose();
        ClientSide.markOverheadDrawn();
        HoloState.Projection wp = ClientSide.holoToRender(player, status, now);
        if (!wp.isNone()) {
            renderHologram(mc, client, player, partialTick, status, wp, scalePct, opacityPct, now,
                    poseStack, bufferSource, font);
        }
    }

    private static void renderHologram(
            Minecraft mc,
            StatusClient client,
            Player player,
            float partialTick,
            PlayerStatus status,
            HoloState.Projection wp,
            int scalePct,
            int opacityPct,
            long now,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            Font font) {

        java.util.UUID pid = player.getUUID();
        boolean sneak = player.isDiscrete();
        long shownSince = ClientSide.projectionShownSince(pid, now);
        // Unfolding is driven by time since the projection first showed; at 0.01 or below nothing
        // is drawn yet.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01f) {
            return;
        }
        float wobbleRad = ClientSide.holoWobbleRad(pid, now);
        HoloState.Event evFx = ClientSide.latestWorldEvent(pid, now);
        long evAge = evFx == null
                ? -1L
                : Math.max(0L, now - evFx.createdAtMs());

        // Position and body yaw are blended with partialTick so the panel moves smoothly between
        // ticks.
        float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        double px = Mth.lerp(partialTick, player.xo, player.getX());
        double py = Mth.lerp(partialTick, player.yo, player.getY());
        double pz = Mth.lerp(partialTick, player.zo, player.getZ());
        Vec3 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneak);
        // Dot product of the camera offset from the panel center with the panel normal; zero or
        // positive counts as the front side.
        boolean front = (cam.x - basis.cx) * basis.nx
                        + (cam.y - basis.cy) * basis.ny
                        + (cam.z - basis.cz) * basis.nz
                >= 0.0D;

        float baseOpacity = opacityPct / 100.0F;
        // From behind the panel is drawn at 68% of the opacity setting and shows no hovered slot.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(pid) : -1;

        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward vector from body yaw: yaw 0 gives (0, 1) on x/z, placing the panel 0.56 blocks
        // along +z and 1.14 up, or 0.92 when sneaking.
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        float height = sneak ? 0.92f : 1.14f;
        float outward = 0.56f;
        float tiltRad = (float) Math.toRadians(12.0);
        float holoScale = 0.0046f * (scalePct / 100.0F);

        poseStack.pushPose();
        poseStack.translate(fx * outward, height, fz * outward);
        poseStack.mulPose(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
        if (!front) {
            // A half turn faces the panel toward a camera behind it; the lambda then mirrors x so
            // the layout keeps its left-to-right order.
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
        }
        // Width grows from 25% and height from 5% to full as unfold rises; at unfold 0.5 the
        // factors are 0.625 and 0.5.
        poseStack.scale(holoScale * (0.25f + 0.75f * unfold), -holoScale * Math.max(0.05f, unfold), holoScale);

        // A fixed light value replaces packedLight, so the hologram's brightness ignores the light
        // where the player stands.
        int holoLight = 0xF000F0;
        org.joml.Matrix4f hu = poseStack.last().pose();
        VertexConsumer holoVc = bufferSource.getBuffer(RenderType.textBackground());
        AtomicInteger hi = new AtomicInteger();
        HoloGeometry.drawHologram((rx0, ry0, rx1, ry1, argb) -> {
            // From behind, rx0 = -10 and rx1 = 30 become x0 = -30 and x1 = 10.
            float x0 = front ? rx0 : -rx1;
            float x1 = front ? rx1 : -rx0;
            // Depth starts at -0.08 and steps 0.00012 per rectangle so overlapping layers keep a
            // stable order.
            float zf = -0.08F + hi.getAndIncrement() * 0.00012F;
            int ha = (argb >>> 24) & 0xFF;
            int hr = (argb >>> 16) & 0xFF;
            int hg = (argb >>> 8) & 0xFF;
            int hb = argb & 0xFF;
            holoVc.vertex(hu, x0, ry1, zf).color(hr, hg, hb, ha).uv2(holoLight).endVertex();
            holoVc.vertex(hu, x1, ry1, zf).color(hr, hg, hb, ha).uv2(holoLight).endVertex();
            holoVc.vertex(hu, x1, ry0, zf).color(hr, hg, hb, ha).uv2(holoLight).endVertex();
            holoVc.vertex(hu, x0, ry0, zf).color(hr, hg, hb, ha).uv2(holoLight).endVertex();
        }, status, wp, effOpacity, hoveredSlot, evFx, now, client.projectionPulseAtMs(pid), evAge);
        // Labels appear only from the front and once unfold passes 0.6.
        if (front && unfold > 0.6f) {
            Component holoLabel = null;
            float labelX = 0f;
            float labelY = 0f;
            if (wp.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                labelX = 0f - (float) font.width(holoLabel) / 2f;
                labelY = 17.0f;
            } else if (wp.layout() == HoloState.LayoutKind.BOOK && wp.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(wp.progress(), wp.aux());
                labelX = 0f - (float) font.width(holoLabel) / 2f;
                labelY = 30f;
            }
            if (holoLabel != null) {
                // Alpha follows the effective opacity, clamped to 8..255; 50% from the front gives
                // round(127.5) = 128.
                int alpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255)));
                int argb = (alpha << 24) | 0xFFFFFF;
                font.drawInBatch(holoLabel, labelX, labelY, argb, false, hu, bufferSource, Font.DisplayMode.NORMAL, 0,
                        holoLight);
            }
        }
        poseStack.popPose();
        ClientSide.markHoloDrawn();
    }
}
