/*
 * Draws a status card above a player in world space and, when a projection is active, a hologram
 * panel in front of the player's body. render moves the pose stack to the player's attachment
 * point, faces the camera and lifts above any name tag and score line. StatusIcon.drawCard then
 * emits quads through a callback that writes them to one buffer. After popping that pose, render
 * asks ClientSide for a projection and hands off to renderHologram, which builds its own pose from
 * interpolated body yaw and HoloGeometry. Both methods notify ClientSide after drawing, and every
 * push is matched by a pop.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_8646;
import net.minecraft.class_9064;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws the status card above a player's head, plus the player's hologram
 * projection when one is active.
 */
public final class OverheadRenderer {

    private OverheadRenderer() {
    }

    public static void render(class_1297 entity,
                              boolean hasNameTag,
                              class_4587 poseStack,
                              class_4597 bufferSource,
                              int packedLight,
                              float partialTick) {
        if (!(entity instanceof class_1657 player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) {
            return;
        }

        class_310 mc = class_310.method_1551();
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // 0.025 at 100 percent; for example, an ICON_SCALE of 150 gives 0.0375 world units per
        // card pixel.
        float scale = 0.025F * (scalePct / 100.0F);
        class_327 font = mc.field_1772;
        class_2561 label = StatusText.overheadLabel(status);
        int textWidth = font.method_27525(label);

        poseStack.method_22903();
        // When the lookup yields null, the card sits at method_17682 on the y axis with no
        // horizontal offset.
        class_243 att = player.method_56072().method_55675(class_9064.field_47745, 0, player.method_5705(partialTick));
        double ax = att != null ? att.field_1352 : 0D;
        double ay = att != null ? att.field_1351 : (double) player.method_17682();
        double az = att != null ? att.field_1350 : 0D;
        poseStack.method_22904(ax, ay + 0.5D, az);
        poseStack.method_22907(mc.method_1561().method_24197());
        // The negative y scale makes card y grow downward like screen layout, which is why yShift
        // below uses negative values to move up.
        poseStack.method_22905(scale, -scale, scale);
        boolean hasScore = hasNameTag && player.method_5858(mc.field_1724) < 100D && player.method_7327().method_1189(class_8646.field_45158) != null;
        boolean hasEars = hasNameTag && "deadmau5".equals(player.method_5477().getString());
        // Example: a name tag with a score line gives -22; adding the special name gives -32; no
        // name tag gives 0.
        float yShift = (hasNameTag ? (hasScore ? -22F : -12F) : 0F) + (hasEars ? -10F : 0F);
        poseStack.method_46416(0F, yShift, 0F);

        // Card quads, each slightly offset in depth to avoid z-fighting.
        long now = System.currentTimeMillis();
        Matrix4f mat = poseStack.method_23760().method_23761();
        class_4588 vc = bufferSource.getBuffer(class_1921.method_49045());
        // The counter sits outside the lambda because captured locals must be effectively final.
        // Each rect is offset 0.00015 in depth from the previous one (the first at -0.05, the
        // third at -0.0497), so overlapping rects never share a depth.
        java.util.concurrent.atomic.AtomicInteger idx = new java.util.concurrent.atomic.AtomicInteger();
        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            float z = -0.05F + idx.getAndIncrement() * 0.00015F;
            // Four vertices per rect, in the order (x0,y1), (x1,y1), (x1,y0), (x0,y0).
            vc.method_22918(mat, x0, y1, z).method_39415(argb).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x1, y1, z).method_39415(argb).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x1, y0, z).method_39415(argb).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x0, y0, z).method_39415(argb).method_22916(packedLight).method_1344();
        }, status, textWidth, opacityPct, now);
        // An empty label skips the text draw, but the card has already been emitted.
        if (textWidth > 0) {
            font.method_30882(label, layout.textX(), layout.textY(), layout.textArgb(),
                    false, mat, bufferSource, class_327.class_6415.field_33993, 0, packedLight);
        }

        // Popped before the hologram so its transform starts again from the entity origin rather
        // than the card's scaled frame.
        poseStack.method_22909();
        ClientSide.markOverheadDrawn();
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (proj.isNone()) {
            return;
        }
        renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct,
                now, poseStack, bufferSource, font);
    }

    private static void renderHologram(class_310 mc, StatusClient client, class_1657 player,
                                       float partialTick, PlayerStatus status,
                                       HoloState.Projection proj, int scalePct, int opacityPct,
                                       long now, class_4587 poseStack,
                                       class_4597 bufferSource, class_327 font) {
        UUID playerId = player.method_5667();
        boolean sneaking = player.method_21751();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        // unfold grows with how long the projection has been shown. At 0.01 or below nothing is
        // drawn, and markHoloDrawn is not called.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) {
            return;
        }
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 tells drawHologram that there is no active event.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        float bodyYaw = class_3532.method_17821(partialTick, player.field_6220, player.field_6283);
        double px = class_3532.method_16436(partialTick, player.field_6014, player.method_23317());
        double py = class_3532.method_16436(partialTick, player.field_6036, player.method_23318());
        double pz = class_3532.method_16436(partialTick, player.field_5969, player.method_23321());
        class_243 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // Dot product of the camera offset with the panel normal; a non-negative result means the
        // camera is on the front side. From behind, opacity is multiplied by 0.68 (80 percent
        // becomes 0.544), no slot is hovered, and the panel gets an extra half turn.
        boolean front = (cam.field_1352 - basis.cx) * basis.nx
                + (cam.field_1351 - basis.cy) * basis.ny
                + (cam.field_1350 - basis.cz) * basis.nz >= 0;
        float baseOpacity = opacityPct / 100.0F;
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward direction from body yaw. The panel is pushed 0.56 along it, at a height of 1.14,
        // or 0.92 while sneaking.
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92F : 1.14F;
        float tiltRad = (float) Math.toRadians(12.0D);
        float s = 0.0046F * (scalePct / 100.0F);

        poseStack.method_22903();
        poseStack.method_46416(fx * 0.56F, height, fz * 0.56F);
        poseStack.method_22907(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
        if (!front) {
            poseStack.method_22907(new Quaternionf().rotationY((float) Math.PI));
        }
        // While unfolding, width scales from 25 to 100 percent and height from a 5 percent floor
        // to 100 percent. For example, an unfold of 0.5 gives 62.5 percent width and 50 percent
        // height.
        poseStack.method_22905(s * (0.25F + 0.75F * unfold), -s * Math.max(0.05F, unfold), s);
        // A fixed light value used for the hologram and its label instead of the entity's
        // packedLight.
        int holoLight = 0xF000F0;
        Matrix4f mat = poseStack.method_23760().method_23761();
        class_4588 vc = bufferSource.getBuffer(class_1921.method_49045());
        java.util.concurrent.atomic.AtomicInteger idx = new java.util.concurrent.atomic.AtomicInteger();
        HoloGeometry.drawHologram((rx0, ry0, rx1, ry1, argb) -> {
            // Seen from behind, the x range is negated and swapped so that x0 stays below x1 under
            // the extra rotation.
            float x0 = front ? rx0 : -rx1;
            float x1 = front ? rx1 : -rx0;
            // Same depth stepping as the card, starting at -0.08 with a step of 0.00012.
            float z = -0.08F + idx.getAndIncrement() * 0.00012F;
            vc.method_22918(mat, x0, ry1, z).method_39415(argb).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x1, ry1, z).method_39415(argb).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x1, ry0, z).method_39415(argb).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x0, ry0, z).method_39415(argb).method_22916(holoLight).method_1344();
        }, status, proj, effOpacity, hoveredSlot, activeEvent, now,
                client.projectionPulseAtMs(playerId), eventAge);
        // Labels appear only from the front and once unfold exceeds 0.6. Each is centred on x by
        // half its width: IDLE_CARD at y 17, and BOOK at y 30 only when aux is positive.
        if (front && unfold > 0.6F) {
            class_2561 holoLabel = null;
            float labelX = 0F;
            float labelY = 0F;
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                labelX = 0F - font.method_27525(holoLabel) / 2.0F;
                labelY = 17F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0F - font.method_27525(holoLabel) / 2.0F;
                labelY = 30F;
            }
            if (holoLabel != null) {
                // Alpha is clamped to 8..255; for example, an effOpacity of 0.5 gives 128 and a
                // colour of 0x80FFFFFF.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                int textArgb = (textAlpha << 24) | 0xFFFFFF;
                font.method_30882(holoLabel, labelX, labelY, textArgb, false, mat,
                        bufferSource, class_327.class_6415.field_33993, 0, holoLight);
            }
        }
        poseStack.method_22909();
        ClientSide.markHoloDrawn();
    }

/**
 * Convenience overload that passes a fixed 1.0F as partialTick.
 */
public static void render(class_1297 entity, boolean hasNameTag, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1.0F);
    }
}
