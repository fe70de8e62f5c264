/*
 * Draws two things from a player's render state: a status card above the nameplate and, when a
 * projection is active, a hologram panel floating in front of the chest. render resolves the
 * Player from the state id, builds a camera-facing pose, and writes quads from StatusIcon.drawCard
 * into a text-background buffer. It then draws the label in the same matrix. After popping that
 * pose, renderHologram works from the entity-relative pose: it orients a tilted panel to the body
 * yaw and emits quads from HoloGeometry.drawHologram. Both paths read scale and opacity
 * percentages from the client settings and report to ClientSide after drawing.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.client;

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
import net.minecraft.client.renderer.entity.state.PlayerRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;

/** Draws the status card above a player AND the Hologram Call in world space in front of the chest. */
public final class OverheadRenderer {
    private OverheadRenderer() {}

    public static void render(PlayerRenderState state, PoseStack poseStack, MultiBufferSource bufferSource,
                              int packedLight) {
        Minecraft mc = Minecraft.getInstance();
        // The entity is looked up by id each frame; without a level nothing can be resolved, and
        // non-player entities are ignored.
        if (mc.level == null || state == null) return;
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player player)) return;

        PlayerStatus status = ClientSide.statusToRender(player);
        // A none status skips the hologram as well as the card, since the hologram code comes
        // after this return.
        if (status.isNone()) return;
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE).intValue();
        int opacityPct = client.settings().get(ClientSettings.OPACITY).intValue();

        // The settings percentage scales a base of 0.025 world units per pixel; for example, 150
        // gives 0.0375.
        float scale = 0.025F * (scalePct / 100.0F);
        Font font = mc.font;
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.width(label);

        poseStack.pushPose();
        // Position relative to nameplate

        Vec3 att = (state.nameTagAttachment != null) ? state.nameTagAttachment :
                  new Vec3(0, state.boundingBoxHeight, 0);

        // Anchors on the nameplate attachment, or on the top of the bounding box when the state
        // has none, then lifts the card half a block above it.
        poseStack.translate(att.x, att.y + 0.5D, att.z);
        
        // Orient the plate toward the viewer
        poseStack.mulPose((Quaternionfc) mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative Y scale makes card coordinates grow downward, matching GUI-space layout
        // from drawCard.
        poseStack.scale(scale, -scale, scale);
        
        boolean hasName = state.nameTag != null;
        boolean hasScore = state.scoreText != null;
        boolean hasEars = hasName && "deadmau5".equals(state.nameTag.getString());
        float yShift = (hasName ? (hasScore ? -22.0F : -12.0F) : 0.0F) + (hasEars ? -10.0F : 0.0F);
        poseStack.translate(0.0F, yShift, 0.0F);
        
        long now = System.currentTimeMillis();
        Matrix4f mat = poseStack.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());
        
        AtomicInteger idx = new AtomicInteger();
        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            // Each rectangle gets a slightly larger z so stacked quads stay apart in depth instead
            // of z-fighting. For example, the tenth quad sits at -0.05 + 9 × 0.00015 = -0.04865.
            float z = -0.05F + (idx.getAndIncrement() * 0.00015F);
            vc.addVertex(mat, x0, y1, z).setColor(argb).setLight(packedLight);
            vc.addVertex(mat, x1, y1, z).setColor(argb).setLight(packedLight);
            vc.addVertex(mat, x1, y0, z).setColor(argb).setLight(packedLight);
            vc.addVertex(mat, x0, y0, z).setColor(argb).setLight(packedLight);
        }, status, textWidth, opacityPct, now);
        // The label is drawn only when it has width, at the position and colour returned by the
        // card layout.
        if (textWidth > 0) {
            font.drawInBatch(label, layout.textX(), layout.textY(), layout.textArgb(), false, mat, bufferSource, Font.DisplayMode.NORMAL, 0, packedLight);
        }
        // Popping here restores the entity-relative pose, so the hologram is placed without the
        // card's billboard rotation and scale.
        poseStack.popPose();
        ClientSide.markOverheadDrawn();

        // Hologram Call
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, state.bodyRot, status, proj, scalePct, opacityPct, now,
                    poseStack, bufferSource, font);
        }
    }

    private static void renderHologram(Minecraft mc, StatusClient client, Player player, float bodyYaw,
                                       PlayerStatus status, HoloState.Projection proj, int scalePct, int opacityPct,
                                       long now, PoseStack poseStack, MultiBufferSource bufferSource, Font font) {
        UUID playerId = player.getUUID();
        boolean sneaking = player.isDiscrete();

        // Unfold animation
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        // Unfold progress since the projection was first shown; at 0.01 or below nothing is drawn.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) return;
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 marks that no world event is active.
        long eventAge = activeEvent == null ? -1 : Math.max(0L, now - activeEvent.createdAtMs());

        Vec3 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(player.getX(), player.getY(), player.getZ(), bodyYaw, sneaking);
        // Camera on the side the plane's normal points to -> viewed from the front
        boolean front = (cam.x - basis.cx) * basis.nx + (cam.y - basis.cy) * basis.ny
                + (cam.z - basis.cz) * basis.nz >= 0.0;
        // Dimmed when viewed from behind
        float baseOpacity = opacityPct / 100.0F;
        // Front is decided by the sign of the dot product between the camera's offset from the
        // panel centre and the panel normal. From behind, opacity is cut to 68% (80% becomes
        // 0.544) and no slot counts as hovered.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward direction on the ground plane from the body yaw: yaw 0 gives (0, 1), i.e. +Z,
        // and yaw 90 gives (-1, 0).
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92F : 1.14F; // chest height
        float tiltRad = (float) Math.toRadians(12.0F);
        float s = 0.0046F * (scalePct / 100.0F);

        poseStack.pushPose();
        // Places the panel 0.56 blocks in front of the body at chest height.
        poseStack.translate(fx * 0.56F, height, fz * 0.56F);
        // Turns the panel to the body yaw, tilts it 12 degrees about X and applies the per-player
        // wobble. From behind, an extra half turn faces it toward the viewer, and the quad sink
        // mirrors X to match.
        poseStack.mulPose((Quaternionfc) new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
        if (!front) poseStack.mulPose((Quaternionfc) new Quaternionf().rotationY((float) Math.PI));
        // Width grows from a quarter to full and height follows the unfold factor with a 5% floor.
        // Unfold 0.5 gives 0.625·s wide and 0.5·s tall, and the negative Y again gives downward
        // coordinates.
        poseStack.scale(s * (0.25F + 0.75F * unfold), -s * Math.max(0.05F, unfold), s);

        int holoLight = 0x00F000F0; // self-luminous - holograms ignore world light
        Matrix4f mat = poseStack.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());

        AtomicInteger idx = new AtomicInteger();
        HoloGeometry.drawHologram((rx0, ry0, rx1, ry1, argb) -> {
            float x0 = front ? rx0 : -rx1;
            float x1 = front ? rx1 : -rx0; // mirror X when viewed from behind
            // Staggers depth per quad, as on the card, with its own base and step.
            float z = -0.08F + (idx.getAndIncrement() * 0.00012F);
            vc.addVertex(mat, x0, ry1, z).setColor(argb).setLight(holoLight);
            vc.addVertex(mat, x1, ry1, z).setColor(argb).setLight(holoLight);
            vc.addVertex(mat, x1, ry0, z).setColor(argb).setLight(holoLight);
            vc.addVertex(mat, x0, ry0, z).setColor(argb).setLight(holoLight);
        }, status, proj, effOpacity, hoveredSlot, activeEvent, now, client.projectionPulseAtMs(playerId), eventAge);

        // Label text, only from the front once mostly unfolded
        if (front && unfold > 0.6F) {
            Component holoLabel = null;
            float labelX = 0.0F, labelY = 0.0F;
            // An idle card gets the call label and a book layout with positive aux gets a page
            // label from progress and aux. Each label is centred on x by shifting it half its
            // width.
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                labelX = -font.width(holoLabel) / 2.0F;
                labelY = 17.0F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = -font.width(holoLabel) / 2.0F;
                labelY = 30.0F;
            }
            if (holoLabel != null) {
                // Alpha follows the effective opacity, clamped to 8..255; opacity 0.5 gives 128,
                // so the colour is 0x80FFFFFF.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                font.drawInBatch(holoLabel, labelX, labelY, textArgb, false, mat, bufferSource,
                        Font.DisplayMode.NORMAL, 0, holoLight);
            }
        }

        poseStack.popPose();
        ClientSide.markHoloDrawn();
    }
}
