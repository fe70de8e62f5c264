/*
 * Draws a status card above a rendered player's head and, when one is active, a ghost hologram
 * plate in front of their body. submit resolves the render state's entity id in the current level
 * and continues only for a player whose status is not none. It records the card's rectangles from
 * StatusIcon.drawCard into lists, then replays them as quads in a camera-facing pose and submits
 * the label text. Next it asks ClientSide for a hologram projection, and submitHologram records
 * HoloGeometry's rectangles and replays them in a body-relative pose. Each path reports to
 * ClientSide when it has drawn.
 */
package com.peltatix.playerstatuses.b.mc1_21_10.client;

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
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Submits the overhead status card and the ghost hologram for a player,
 * driven off the captured player render state.
 */
public final class OverheadRenderer {
    private OverheadRenderer() {}

    /**
     * Draws nothing when the level, the state or the camera orientation is missing, or when the
     * state's id does not resolve to a class_1657.
     */
    public static void submit(class_10055 state, class_4587 poseStack, class_11659 collector,
                              Quaternionf cameraOrientation) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || state == null || cameraOrientation == null) return;
        class_1297 entity = mc.field_1687.method_8469(state.field_53528);
        if (!(entity instanceof class_1657 player)) return;
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) return;

        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // ICON_SCALE is a percentage: 100 gives 0.025, and 150 gives 0.0375.
        float scale = 0.025F * (scalePct / 100F);
        class_327 font = mc.field_1772;
        class_2561 label = StatusText.overheadLabel(status);
        int textWidth = font.method_27525(label);
        long now = System.currentTimeMillis();

        // 1) Capture the full card from the shared layout.
        List<float[]> rects = new ArrayList<>(32);
        List<Integer> colors = new ArrayList<>(32);
        // drawCard only records geometry here, and nothing is drawn until the submit lambda below
        // replays it. rects and colors stay index-aligned because each callback appends to both.
        // The returned layout supplies the text position and colour.
        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            rects.add(new float[] {x0, y0, x1, y1});
            colors.add(argb);
        }, status, textWidth, opacityPct, now);

        // 2) Billboarded matrix push, then emit the card quads + text.
        poseStack.method_22903();
        // Uses the state's attachment point when present, otherwise a point straight up at
        // field_53330. The card is then raised a further 0.5.
        class_243 att = state.field_53338 != null ? state.field_53338
            : new class_243(0.0, state.field_53330, 0.0);
        poseStack.method_22904(att.field_1352, att.field_1351 + 0.5, att.field_1350);
        poseStack.method_22907(cameraOrientation);
        // The Y factor is negative, which flips the card's vertical axis relative to the world.
        poseStack.method_22905(scale, -scale, scale);

        boolean hasName = state.field_53337 != null;
        boolean hasScore = state.field_53525 != null;
        // Raise the card above the nametag (and score line, if any); an extra
        // 10px when the state flag for a raised nametag is set.
        float earsShift = (hasName && state.field_62758) ? -10F : 0F;
        // With a name, a score and the flag set this gives -22 + -10 = -32, and with a name alone
        // it gives -12. With no name the shift is 0 and the flag is ignored.
        float yShift = (hasName ? (hasScore ? -22F : -12F) : 0F) + earsShift;
        poseStack.method_46416(0F, yShift, 0F);

        // Reuses the player's own light value, so the card is lit like its surroundings.
        int light = state.field_61820;
        collector.method_73529(1).method_73483(poseStack, class_1921.method_49045(),
            (pose, vc) -> {
                Matrix4f mat = pose.method_23761();
                // z is layered by index so a later rect draws on top.
                for (int i = 0; i < rects.size(); i++) {
                    float[] r = rects.get(i);
                    int c = colors.get(i);
                    // Index 0 sits at z -0.05 and index 10 at -0.0485, which keeps the quads
                    // nearly coplanar while still separating them.
                    float z = -0.05F + i * 0.00015F;
                    // Each rect becomes one quad, with its corners emitted in the fixed order
                    // (x0,y1), (x1,y1), (x1,y0), (x0,y0).
                    vc.method_22918(mat, r[0], r[3], z).method_39415(c).method_60803(light);
                    vc.method_22918(mat, r[2], r[3], z).method_39415(c).method_60803(light);
                    vc.method_22918(mat, r[2], r[1], z).method_39415(c).method_60803(light);
                    vc.method_22918(mat, r[0], r[1], z).method_39415(c).method_60803(light);
                }
            });
        // An empty label skips the text submission, but the card quads above are still drawn.
        if (textWidth > 0) {
            collector.method_73529(2).method_73478(poseStack,
                layout.textX(), layout.textY(), label.method_30937(), false,
                class_327.class_6415.field_33993, light, layout.textArgb(), 0, 0);
        }

        // Restoring the pose here means the hologram's offsets start from the pose the caller
        // passed in, not from the card's camera-facing one.
        poseStack.method_22909();
        // Mark that the overhead path drew.
        ClientSide.markOverheadDrawn();

        // 3) Ghost hologram, if one is active for this player.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            // state.field_53446 is passed in as the body yaw that orients the plate.
            submitHologram(mc, client, player, state.field_53446, status, proj,
                scalePct, opacityPct, now, poseStack, collector, font);
        }
    }

    /**
     * Draw one player's ghost hologram in front of their body, facing along
     * their body yaw.
     */
    private static void submitHologram(class_310 mc, StatusClient client, class_1657 player, float bodyYaw,
                                             PlayerStatus status, HoloState.Projection proj,
                                             int scalePct, int opacityPct, long now,
                                             class_4587 poseStack, class_11659 collector,
                                             class_327 font) {
        UUID playerId = player.method_5667();
        boolean sneaking = player.method_21751();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        // The time since the projection was first shown drives the unfold. At 0.01 or below the
        // method returns before building any geometry.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        // Fully folded: nothing to draw.
        if (unfold <= 0.01F) return;

        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);

        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 marks that there is no event, which keeps it distinct from an event whose age is 0.
        long eventAge = activeEvent == null ? -1 : Math.max(0L, now - activeEvent.createdAtMs());

        // Is the camera in front of the plate or behind it? From behind the
        // plate is drawn mirrored so it still reads.
        class_243 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(
            player.method_23317(), player.method_23318(), player.method_23321(), bodyYaw, sneaking);
        // Dot product of the camera's offset from the plate centre with the plate normal, where
        // zero counts as front. For example, normal (0,0,1) with the camera 2 blocks along +z
        // gives 2, which is front.
        boolean front = (cam.field_1352 - basis.cx) * basis.nx
            + (cam.field_1351 - basis.cy) * basis.ny
            + (cam.field_1350 - basis.cz) * basis.nz >= 0.0;
        float baseOpacity = opacityPct / 100F;
        // At OPACITY 100 this gives 1.0 from the front and 0.68 from behind.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;

        // Hover highlight only from the front.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        List<float[]> rects = new ArrayList<>(128);
        List<Integer> colors = new ArrayList<>(128);
        // Records geometry only, into index-aligned lists in the same way as the card.
        HoloGeometry.drawHologram((x0, y0, x1, y1, argb) -> {
            rects.add(new float[] {x0, y0, x1, y1});
            colors.add(argb);
        }, status, proj, effOpacity, hoveredSlot, activeEvent, now,
            client.projectionPulseAtMs(playerId), eventAge);

        // Position in front of the body at chest height, facing body yaw.
        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward vector on the ground plane: yaw 0 gives (0, 1) along +z, and yaw 90 gives (-1,
        // 0).
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        // The plate sits lower while the player is sneaking.
        float height = sneaking ? 0.92F : 1.14F;
        float tiltRad = (float) Math.toRadians(12.0);
        // At 100% scale s is 0.0046. The unfold scaling below takes X from 0.25*s to s and Y from
        // 0.05*s (its clamp) to s as unfold goes from 0 to 1.
        float s = 0.0046F * (scalePct / 100F);

        poseStack.method_22903();
        // Places the plate 0.56 blocks along the forward vector at the chosen height.
        poseStack.method_46416(fx * 0.56F, height, fz * 0.56F);
        // yaw -> tilt -> wobble, applied as one rigid rotation.
        poseStack.method_22907(new Quaternionf()
            .rotationY(-yawRad)
            .rotateX(-tiltRad)
            .rotateZ(wobbleRad));
        // From behind, turn the plate 180 degrees about the vertical axis.
        if (!front) {
            poseStack.method_22907(new Quaternionf().rotationY((float) Math.PI));
        }
        // Unfold drives the plate's scale: Y grows with it, X pinches inward.
        poseStack.method_22905(
            s * (0.25F + 0.75F * unfold),
            -s * Math.max(0.05F, unfold),
            s);

        // A fixed light value is used for every hologram vertex, instead of the player state's
        // light that the card uses.
        int holoLight = 0x00F000F0;
        collector.method_73529(1).method_73483(poseStack, class_1921.method_49045(),
            (pose, vc) -> {
                Matrix4f mat = pose.method_23761();
                // From behind, each quad's x-range is mirrored about the
                // vertical axis.
                for (int i = 0; i < rects.size(); i++) {
                    float[] r = rects.get(i);
                    int c = colors.get(i);
                    // Mirroring keeps x0 below x1: a rect spanning 10 to 30 becomes -30 to -10
                    // when viewed from behind.
                    float x0 = front ? r[0] : -r[2];
                    float x1 = front ? r[2] : -r[0];
                    // The base depth and step differ from the card's, so the plate's quads are
                    // layered separately from it.
                    float z = -0.08F + i * 0.00012F;
                    vc.method_22918(mat, x0, r[3], z).method_39415(c).method_60803(holoLight);
                    vc.method_22918(mat, x1, r[3], z).method_39415(c).method_60803(holoLight);
                    vc.method_22918(mat, x1, r[1], z).method_39415(c).method_60803(holoLight);
                    vc.method_22918(mat, x0, r[1], z).method_39415(c).method_60803(holoLight);
                }
            });
        // Text prompt, only once mostly unfolded and only from the front.
        if (front && unfold > 0.6F) {
            // The label is drawn only from the front and once unfold passes 0.6.
            class_2561 holoLabel = null;
            float labelX = 0F;
            float labelY = 0F;
            // IDLE_CARD shows the call label at y 17, and BOOK shows a page label at y 30 only
            // when aux is positive. Other layouts get no text.
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                // Centres the label on x 0: a label 40 wide starts at -20.
                labelX = 0F - font.method_27525(holoLabel) / 2F;
                labelY = 17F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0F - font.method_27525(holoLabel) / 2F;
                labelY = 30F;
            }
            if (holoLabel != null) {
                // For example, effOpacity 0.68 gives round(173.4) = 173. The clamp keeps the text
                // at alpha 8 or more even at zero opacity.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255F)));
                // White text whose alpha is the computed value.
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                collector.method_73529(2).method_73478(poseStack,
                    labelX, labelY, holoLabel.method_30937(), false,
                    class_327.class_6415.field_33993, holoLight, textArgb, 0, 0);
            }
        }
        // Restores the pose saved at the start of submitHologram, so the caller's pose stack is
        // unchanged.
        poseStack.method_22909();
        // Mark that the hologram path drew.
        ClientSide.markHoloDrawn();
    }
}
