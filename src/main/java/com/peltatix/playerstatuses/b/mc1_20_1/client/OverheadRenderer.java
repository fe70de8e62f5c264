/*
 * Draws a player's status card above the head in world space and, while a hologram projection is
 * active, a second panel in front of the body. render moves the pose stack to the attachment
 * height, turns it to face the camera and raises it past the name tag. It then turns
 * StatusIcon.drawCard's rectangles into quads and draws the label. renderHologram builds its own
 * frame from the interpolated body position and yaw, picks a front or rear view from the camera's
 * side of the hologram plane, and mirrors HoloGeometry.drawHologram's rectangles for the rear.
 * Every pose push is matched by a pop, and ClientSide is notified when each part is drawn.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.client;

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

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class OverheadRenderer {
    private OverheadRenderer() {}

    public static void render(class_1297 entity, boolean hasNameTag, class_4587 poseStack,
                              class_4597 bufferSource, int packedLight) {
        // With partialTick 1, the interpolations in renderHologram return the current-tick
        // endpoint rather than a blend with the previous tick.
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1f);
    }

    /** {@code partialTick} 0..1 — used to interpolate the hologram's position. */
    public static void render(class_1297 entity, boolean hasNameTag, class_4587 poseStack,
                              class_4597 bufferSource, int packedLight, float partialTick) {
        // Only class_1657 entities are drawn. A none status returns here, so no hologram is drawn
        // either.
        if (!(entity instanceof class_1657)) return;
        class_1657 player = (class_1657) entity;
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) return;

        class_310 mc = class_310.method_1551();
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // Settings are percentages; for example, ICON_SCALE 150 gives 0.025 × 1.5 = 0.0375 world
        // units per text pixel.
        float scale = 0.025f * (scalePct / 100f);
        class_327 font = mc.field_1772;
        class_2561 label = StatusText.overheadLabel(status);
        int textWidth = font.method_27525(label);

        // Popped right after the label, so renderHologram starts from the caller's unmodified
        // stack.
        poseStack.method_22903();
        poseStack.method_22904(0.0D, player.method_51152(), 0.0D);
        poseStack.method_22907(mc.method_1561().method_24197());
        // Negating x and y flips both axes, so drawCard's pixel coordinates, where y grows
        // downward, come out upright on the camera-facing plane.
        poseStack.method_22905(-scale, -scale, scale);

        // Same height offsets as vanilla renderNameTag so the card rides above the name tag.
        boolean closeEnough = hasNameTag && player.method_5858(mc.field_1724) < 100.0;
        boolean hasScore = closeEnough && player.method_7327().method_1189(2) != null;
        boolean isDeadmau5 = hasNameTag && "deadmau5".equals(player.method_5477().getString());
        float y = 0f;
        // Worked example: a name tag with a score lifts the card by 22 pixels, a name tag alone by
        // 12, and the name match adds 10 more, giving 32 at most.
        if (hasNameTag) y += hasScore ? -22f : -12f;
        if (isDeadmau5) y += -10f;
        poseStack.method_46416(0f, y, 0f);

        long now = System.currentTimeMillis();
        Matrix4f mat = poseStack.method_23760().method_23761();
        class_4588 vc = bufferSource.getBuffer(class_1921.method_49045());
        // A mutable counter that the lambda can capture, advancing once per quad so each later
        // quad gets its own depth.
        AtomicInteger idx = new AtomicInteger();
        StatusIcon.CardLayout lay = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            // small per-quad Z step so overlapping quads don't z-fight
            float z = 0.05f - idx.getAndIncrement() * 0.00015f;
            // Splits the ARGB value into byte channels; the unsigned shift keeps the alpha byte
            // from sign-extending.
            int a = (argb >>> 24) & 0xFF, r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, b = argb & 0xFF;
            // Corners go x0y1, x1y1, x1y0, x0y0, giving every quad the same winding.
            vc.method_22918(mat, x0, y1, z).method_1336(r, g, b, a).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x1, y1, z).method_1336(r, g, b, a).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x1, y0, z).method_1336(r, g, b, a).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x0, y0, z).method_1336(r, g, b, a).method_22916(packedLight).method_1344();
        }, status, textWidth, opacityPct, now);
        // Drawn with the card's matrix at the position and colour from the returned layout; an
        // empty label skips the call.
        if (textWidth > 0) {
            font.method_30882(label, lay.textX(), lay.textY(), lay.textArgb(), false, mat,
                    bufferSource, class_327.class_6415.field_33993, 0, packedLight);
        }
        poseStack.method_22909();
        ClientSide.markOverheadDrawn();

        // Separate hologram projection in front of the player.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct, now,
                    poseStack, bufferSource, font);
        }
    }

    /**
     * Returns before pushing the pose stack when the unfold factor is at or below 0.01, so an
     * early exit never leaves the stack unbalanced.
     */
    private static void renderHologram(class_310 mc, StatusClient client, class_1657 player,
                                       float partialTick, PlayerStatus status, HoloState.Projection proj,
                                       int scalePct, int opacityPct, long now, class_4587 poseStack,
                                       class_4597 bufferSource, class_327 font) {
        UUID playerId = player.method_5667();
        boolean sneaking = player.method_21751();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01f) return;
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 means there is no active event.
        long eventAge = activeEvent == null ? -1 : Math.max(0L, now - activeEvent.createdAtMs());
        // partialTick anchor: the same lerped frame the pose stack carries, so the hologram
        // tracks the body between ticks.
        float bodyYaw = class_3532.method_17821(partialTick, player.field_6220, player.field_6283);
        double px = class_3532.method_16436(partialTick, player.field_6014, player.method_23317());
        double py = class_3532.method_16436(partialTick, player.field_6036, player.method_23318());
        double pz = class_3532.method_16436(partialTick, player.field_5969, player.method_23321());
        class_243 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // Dot product of the centre-to-camera vector with the plane normal: zero or positive
        // counts as viewing from the front. For example, a camera on the normal's side gives a
        // positive value.
        boolean front = (cam.field_1352 - basis.cx) * basis.nx
                + (cam.field_1351 - basis.cy) * basis.ny
                + (cam.field_1350 - basis.cz) * basis.nz >= 0;
        float baseOpacity = opacityPct / 100f;
        // The rear view dims to 68%; for example, an opacity of 80% becomes 0.544.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68f;
        // -1 turns off slot hover highlighting whenever the rear is seen.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        // the hologram stands just ahead of the body, about eye-level
        float yawRad = (float) Math.toRadians(bodyYaw);
        // Unit forward vector in x/z from body yaw: yaw 0 gives (0, 1) and yaw 90 gives (-1, 0).
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92f : 1.14f;
        float tiltRad = (float) Math.toRadians(12.0);
        float s = 0.0046f * (scalePct / 100f);

        poseStack.method_22903();
        // Moved 0.56 along the forward vector and raised by height, relative to the pose the
        // caller passed in.
        poseStack.method_46416(fx * 0.56f, height, fz * 0.56f);
        poseStack.method_22907(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
        if (!front) poseStack.method_22907(new Quaternionf().rotationY((float) Math.PI)); // rear view: turn around
        // Unfold widens x from 25% to 100% and grows y from a 5% floor; for example, unfold 0.5
        // gives 0.625·s across and 0.5·s tall. Negating y flips the downward pixel axis.
        poseStack.method_22905(s * (0.25f + 0.75f * unfold), -s * Math.max(0.05f, unfold), s);
        int holoLight = 0xF000F0; // full-bright quads

        Matrix4f mat = poseStack.method_23760().method_23761();
        class_4588 vc = bufferSource.getBuffer(class_1921.method_49045());
        AtomicInteger idx = new AtomicInteger();
        HoloGeometry.drawHologram((rx0, ry0, rx1, ry1, argb) -> {
            // mirror horizontally when viewed from the rear
            float x0 = front ? rx0 : -rx1;
            float x1 = front ? rx1 : -rx0;
            // tiny per-quad Z step: keeps coplanar overlays from z-fighting
            float hz = -0.08f + idx.getAndIncrement() * 0.00012f;
            int a = (argb >>> 24) & 0xFF, r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, b = argb & 0xFF;
            vc.method_22918(mat, x0, ry1, hz).method_1336(r, g, b, a).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x1, ry1, hz).method_1336(r, g, b, a).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x1, ry0, hz).method_1336(r, g, b, a).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x0, ry0, hz).method_1336(r, g, b, a).method_22916(holoLight).method_1344();
        }, status, proj, effOpacity, hoveredSlot, activeEvent, now, client.projectionPulseAtMs(playerId), eventAge);

        // labels only for the front view, once mostly unfolded
        if (front && unfold > 0.6f) {
            class_2561 holoLabel = null;
            float labelX = 0f, labelY = 0f;
            // IDLE_CARD gets the call label centred 17 pixels down. BOOK with a positive aux gets
            // a page label built from progress and aux, centred 30 pixels down. Other layouts get
            // no label.
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                labelX = 0f - font.method_27525(holoLabel) / 2f;
                labelY = 17f;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0f - font.method_27525(holoLabel) / 2f;
                labelY = 30f;
            }
            if (holoLabel != null) {
                // Alpha is clamped to 8..255; for example, effOpacity 0.544 gives round(138.72) =
                // 139.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255f)));
                int textArgb = (textAlpha << 24) | 0xFFFFFF;
                font.method_30882(holoLabel, labelX, labelY, textArgb, false, mat, bufferSource,
                        class_327.class_6415.field_33993, 0, holoLight);
            }
        }
        poseStack.method_22909();
        ClientSide.markHoloDrawn();
    }
}
