/*
 * Draws a player's status card above their head, and then, when one is active, a floating hologram
 * in front of their body. submit resolves the player from the render state and lays the card out
 * as coloured rects through StatusIcon. It then submits those rects and the label at two collector
 * indices. After marking the card as drawn, it asks ClientSide for a projection and hands off to
 * submitHologram. submitHologram does the same rect-then-text submission in a body-anchored frame.
 * It mirrors the hologram when the camera is behind it and scales it by an unfold animation.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Renderiza el hud overhead y el holograma flotante para cada estado de render
 * de jugador ({@code class_10055}).
 */
public final class OverheadRenderer {

    private OverheadRenderer() {
    }

    public static void submit(class_10055 state,
                              class_4587 poseStack,
                              class_11659 collector,
                              Quaternionf cameraOrientation) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn without a world, a render state or a camera orientation.
        if (mc.field_1687 == null || state == null || cameraOrientation == null) {
            return;
        }
        // The entity is looked up by the id in state.field_53528, and only class_1657 entities go
        // on.
        class_1297 entity = mc.field_1687.method_8469(state.field_53528);
        if (!(entity instanceof class_1657 player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) {
            return;
        }
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // The base world scale 0.025 is multiplied by the ICON_SCALE percent: 100 gives 0.025 and
        // 150 gives 0.0375.
        float scale = 0.025F * (scalePct / 100F);

        class_327 font = mc.field_1772;
        class_2561 label = StatusText.overheadLabel(status);
        int textWidth = font.method_27525(label);

        // Cards y glifos se dibujan como rects pre-computados; la matriz se sube una
        // sola vez por entidad.
        long now = System.currentTimeMillis();
        // The card is laid out once, before any transform, into parallel lists: index i of rects
        // pairs with index i of colors. The returned layout also supplies the text position and
        // colour.
        List<float[]> rects = new ArrayList<>(32);
        List<Integer> colors = new ArrayList<>(32);
        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            rects.add(new float[]{x0, y0, x1, y1});
            colors.add(argb);
        }, status, textWidth, opacityPct, now);

        poseStack.method_22903();
        // The anchor is field_53338 when it is present; otherwise it is a point field_53330 above
        // the origin. The card is then raised a further 0.5 above that anchor.
        class_243 att = state.field_53338 != null ? state.field_53338 : new class_243(0, state.field_53330, 0);
        poseStack.method_22904(att.field_1352, att.field_1351 + 0.5, att.field_1350);
        poseStack.method_22907(cameraOrientation);
        // The negative Y factor flips the vertical axis, so larger layout Y values land lower in
        // the world.
        poseStack.method_22905(scale, -scale, scale);

        boolean hasName = state.field_53337 != null;
        boolean hasScore = state.field_53525 != null;
        float earsShift = (hasName && state.field_62758) ? -10F : 0F;
        // With a name and a score the shift is -22; with a name alone it is -12. A name with
        // field_62758 set adds -10, so a name, no score and the flag give -22. Without a name the
        // shift is 0, whatever the flag says.
        float yShift = (hasName ? (hasScore ? -22F : -12F) : 0F) + earsShift;
        poseStack.method_46416(0F, yShift, 0F);

        int light = state.field_61820;
        collector.method_73529(1).method_73483(poseStack, class_12249.method_75999(), (pose, vc) -> {
            Matrix4f mat = pose.method_23761();
            for (int i = 0; i < rects.size(); i++) {
                float[] r = rects.get(i);
                int c = colors.get(i);
                // Each later rect is nudged 0.00015 along z: rect 0 sits at -0.05 and rect 10 at
                // -0.0485. This way overlapping rects never share a depth, and their stacking
                // follows draw order.
                float z = -0.05F + i * 0.00015F;
                // Each rect becomes four vertices, (x0,y1), (x1,y1), (x1,y0) and (x0,y0), with the
                // rect's colour and the entity's light.
                vc.method_22918(mat, r[0], r[3], z).method_39415(c).method_60803(light);
                vc.method_22918(mat, r[2], r[3], z).method_39415(c).method_60803(light);
                vc.method_22918(mat, r[2], r[1], z).method_39415(c).method_60803(light);
                vc.method_22918(mat, r[0], r[1], z).method_39415(c).method_60803(light);
            }
        });

        // The label is submitted only when it has width, at collector index 2 so it follows the
        // rects at index 1, with the layout's position and colour.
        if (textWidth > 0) {
            collector.method_73529(2).method_73478(
                    poseStack,
                    layout.textX(),
                    layout.textY(),
                    label.method_30937(),
                    false,
                    class_327.class_6415.field_33993,
                    light,
                    layout.textArgb(),
                    0,
                    0
            );
        }
        // Paired with the method_22903 call above; the hologram pass opens its own pair on the
        // same stack.
        poseStack.method_22909();

        // Recorded as soon as the card is submitted, before the projection check, so it counts
        // even when no hologram follows.
        ClientSide.markOverheadDrawn();

        // Hologram pass.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (proj.isNone()) {
            return;
        }
        // state.field_53446 is passed on as the body yaw that places and orients the hologram.
        submitHologram(mc, client, player, state.field_53446, status, proj, scalePct, opacityPct, now, poseStack, collector, font);
    }

    /**
     * Dibuja el holograma de un jugador a partir de su estado y proyeccion actuales.
     * Visto desde detras se dibuja espejado y con menos opacidad.
     */
    private static void submitHologram(class_310 mc,
                                       StatusClient client,
                                       class_1657 player,
                                       float bodyYaw,
                                       PlayerStatus status,
                                       HoloState.Projection proj,
                                       int scalePct,
                                       int opacityPct,
                                       long now,
                                       class_4587 poseStack,
                                       class_11659 collector,
                                       class_327 font) {
        UUID playerId = player.method_5667();
        boolean sneaking = player.method_21751();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        // While unfold is 0.01 or less, the hologram is skipped entirely and markHoloDrawn is not
        // called.
        if (unfold <= 0.01F) {
            return;
        }
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // An eventAge of -1 tells drawHologram there is no active event.
        long eventAge = activeEvent != null ? Math.max(0L, now - activeEvent.createdAtMs()) : -1L;

        class_243 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(
                player.method_23317(), player.method_23318(), player.method_23321(), bodyYaw, sneaking
        );
        // La camara esta delante si queda del lado de la normal del holograma.
        boolean front = (cam.field_1352 - basis.cx) * basis.nx
                + (cam.field_1351 - basis.cy) * basis.ny
                + (cam.field_1350 - basis.cz) * basis.nz >= 0.0;
        float baseOpacity = opacityPct / 100F;
        // With OPACITY 80, the opacity is 0.8 from the front and 0.544 from behind.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;

        // Hover highlighting applies only from the front; -1 means no slot.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;
        List<float[]> holoRects = new ArrayList<>(128);
        List<Integer> holoColors = new ArrayList<>(128);
        HoloGeometry.drawHologram(
                (x0, y0, x1, y1, argb) -> {
                    holoRects.add(new float[]{x0, y0, x1, y1});
                    holoColors.add(argb);
                },
                status, proj, effOpacity, hoveredSlot, activeEvent, now, client.projectionPulseAtMs(playerId), eventAge
        );

        float yawRad = (float) Math.toRadians(bodyYaw);
        float fx = -(float) Math.sin(yawRad);
        // (fx, fz) is the facing direction for the body yaw: yaw 0 gives (0, 1) and yaw 90 gives
        // about (-1, 0). The hologram is placed 0.56 along it, at height 1.14, or 0.92 when
        // sneaking.
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92F : 1.14F;
        float tiltRad = (float) Math.toRadians(12.0);

        float s = 0.0046F * (scalePct / 100F);
        poseStack.method_22903();
        poseStack.method_46416(fx * 0.56F, height, fz * 0.56F);
        // The rotations apply in order: yaw to match the body, a 12 degree tilt about X, then the
        // wobble about Z.
        poseStack.method_22907(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
        if (!front) {
            // A half turn about Y, so the back view faces the camera; the x negation below keeps
            // each quad well-ordered.
            poseStack.method_22907(new Quaternionf().rotationY((float) Math.PI));
        }
        // s is 0.0046 at 100 percent. At unfold 0.5 the X factor is 0.625s and the Y factor is
        // -0.5s. The Y factor never drops below 0.05s, and it is negated to flip the axis as in
        // the card.
        poseStack.method_22905(s * (0.25F + 0.75F * unfold), -s * Math.max(0.05F, unfold), s);

        // A constant light value is used instead of the entity's light, so the hologram does not
        // follow world lighting.
        int holoLight = 0x00F0_00F0;
        collector.method_73529(1).method_73483(poseStack, class_12249.method_75999(), (pose, vc) -> {
            Matrix4f mat = pose.method_23761();
            for (int i = 0; i < holoRects.size(); i++) {
                float[] r = holoRects.get(i);
                int c = holoColors.get(i);
                // From behind, the x range is negated and swapped so that x0 stays below x1: a
                // rect from 2 to 10 becomes -10 to -2.
                float x0 = front ? r[0] : -r[2];
                float x1 = front ? r[2] : -r[0];
                float z = -0.08F + i * 0.00012F;
                vc.method_22918(mat, x0, r[3], z).method_39415(c).method_60803(holoLight);
                vc.method_22918(mat, x1, r[3], z).method_39415(c).method_60803(holoLight);
                vc.method_22918(mat, x1, r[1], z).method_39415(c).method_60803(holoLight);
                vc.method_22918(mat, x0, r[1], z).method_39415(c).method_60803(holoLight);
            }
        });

        // Labels are drawn only from the front and once the hologram is more than 60 percent
        // unfolded.
        if (front && unfold > 0.6F) {
            class_2561 holoLabel = null;
            float labelX = 0F;
            float labelY = 0F;
            // IDLE_CARD centres the call label at y 17. BOOK centres a page label at y 30, and
            // only when aux is positive. Any other layout gets no text.
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                labelX = 0F - font.method_27525(holoLabel) / 2F;
                labelY = 17F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0F - font.method_27525(holoLabel) / 2F;
                labelY = 30F;
            }
            if (holoLabel != null) {
                // The alpha is clamped to the range 8 to 255: opacity 0.544 gives round(138.72) =
                // 139.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255F)));
                int textArgb = (textAlpha << 24) | 0xFFFFFF;
                collector.method_73529(2).method_73478(
                        poseStack, labelX, labelY, holoLabel.method_30937(), false,
                        class_327.class_6415.field_33993, holoLight, textArgb, 0, 0
                );
            }
        }
        poseStack.method_22909();

        // Reached only after a full submission, so the early return above leaves this unmarked.
        ClientSide.markHoloDrawn();
    }
}
