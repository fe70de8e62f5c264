/*
 * Renders per-player status visuals in the world from a player render state: a card of colored
 * quads with a text label above the head and, when a projection is active, a hologram plane in
 * front of the body. render resolves the live player from the state's id, reads the scale and
 * opacity settings, positions the pose stack at the name-tag point facing the camera, and feeds
 * StatusIcon.drawCard a quad sink that writes into one buffer. renderHologram builds a yaw, tilt
 * and wobble transform, decides front versus back from the camera position, and feeds
 * HoloGeometry.drawHologram the same kind of sink. Each part pushes and pops the pose stack and
 * reports itself drawn to ClientSide.
 */
package com.peltatix.playerstatuses.b.mc1_21_8.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_10055;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Draws the status card above players and the optional hologram in front of them. */
public final class OverheadRenderer {

    private OverheadRenderer() {
    }

    /**
     * Returns without drawing when there is no world or state, when the id does not resolve to a
     * player, or when the status is none; in those cases neither drawn marker is set.
     */
    public static void render(class_10055 state, class_4587 poseStack, class_4597 bufferSource,
                              int packedLight) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || state == null) {
            return;
        }
        // The render state carries only an id, so the live player is looked up in the current
        // world to read its status.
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
        // The percentage scales a base of 0.025 world units per pixel; for example, 150 percent
        // gives 0.0375.
        float iconScale = 0.025F * (scalePct / 100.0F);

        class_327 font = mc.field_1772;
        class_2561 label = StatusText.overheadLabel(status);
        int textWidth = font.method_27525(label);

        // Every transform below is undone by the matching pop before the hologram runs, so the
        // hologram builds its own transform from the unmodified stack.
        poseStack.method_22903();
        // Attachment point of the name tag, or the entity height when there is none.
        class_243 att = state.field_53338 != null
                ? state.field_53338
                : new class_243(0.0D, state.field_53330, 0.0D);
        // Half a block above the attachment point.
        poseStack.method_22904(att.field_1352, att.field_1351 + 0.5D, att.field_1350);
        // Rotating by the camera orientation makes the card face the viewer.
        poseStack.method_22907(mc.method_1561().method_24197());
        // The negative Y scale flips the axis, so pixel Y grows downward as in GUI coordinates.
        poseStack.method_22905(iconScale, -iconScale, iconScale);

        // Raise the card above the vanilla name plate (and the score line and ears, if shown).
        boolean renderNameplate = state.field_53337 != null;
        boolean hasScoreboardLine = state.field_53525 != null;
        boolean earTransform = renderNameplate && "deadmau5".equals(state.field_53337.getString());
        float translateY = 0.0F;
        // After scaling, negative Y moves up; for example, a name plate with a score line gives
        // -22, and the ears add -10 for a total of -32.
        if (renderNameplate) {
            translateY = hasScoreboardLine ? -22.0F : -12.0F;
        }
        if (earTransform) {
            translateY += -10.0F;
        }
        poseStack.method_46416(0.0F, translateY, 0.0F);

        long now = System.currentTimeMillis();
        // Captured after all transforms; both the sink lambda and the text call draw with this
        // matrix.
        Matrix4f positionMatrix = poseStack.method_23760().method_23761();
        class_4588 buffer = bufferSource.getBuffer(class_1921.method_49045());
        // Each rectangle is nudged a little further in Z so the layers do not z-fight.
        AtomicInteger idx = new AtomicInteger();
        StatusIcon.CardLayout layout = StatusIcon.drawCard(
                (x1, y1, x2, y2, color) -> {
                    // For example, the third rectangle (index 2) lies at -0.05 + 2 * 0.00015 =
                    // -0.0497.
                    float layerZ = -0.05F + idx.getAndIncrement() * 0.00015F;
                    // The corners run (x1,y2), (x2,y2), (x2,y1), (x1,y1), four vertices making one
                    // quad with the same color and light.
                    buffer.method_22918(positionMatrix, x1, y2, layerZ).method_39415(color).method_60803(packedLight);
                    buffer.method_22918(positionMatrix, x2, y2, layerZ).method_39415(color).method_60803(packedLight);
                    buffer.method_22918(positionMatrix, x2, y1, layerZ).method_39415(color).method_60803(packedLight);
                    buffer.method_22918(positionMatrix, x1, y1, layerZ).method_39415(color).method_60803(packedLight);
                },
                status, textWidth, opacityPct, now);

        // Skipped for an empty label; layout supplies the text position and ARGB color computed by
        // drawCard.
        if (textWidth > 0) {
            font.method_27522(label, layout.textX(), layout.textY(), layout.textArgb(), false,
                    positionMatrix, bufferSource, class_327.class_6415.field_33993, 0x000000, packedLight);
        }

        poseStack.method_22909();
        // Marked after the pop, and only when the card was actually drawn.
        ClientSide.markOverheadDrawn();

        // The hologram is checked only after the card, so players whose status is none never get
        // one.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, state.field_53446, status, proj, scalePct, opacityPct, now,
                    poseStack, bufferSource, font);
        }
    }

    /**
     * Draws the hologram plane in front of the player, unfolding it over time; viewed from behind it
     * is mirrored, more transparent and without labels or hover.
     */
    private static void renderHologram(class_310 mc, StatusClient client, class_1657 player, float bodyYaw,
                                       PlayerStatus status, HoloState.Projection proj,
                                       int scalePct, int opacityPct,
                                       long now, class_4587 poseStack,
                                       class_4597 bufferSource, class_327 font) {
        UUID owner = player.method_5667();
        boolean sneaking = player.method_21751();
        long shownSince = ClientSide.projectionShownSince(owner, now);
        // Unfold comes from how long the projection has been shown; at 0.01 or below the method
        // returns before pushing the stack, so nothing needs popping.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) {
            return; // not unfolded enough to be visible
        }
        float wobbleRad = ClientSide.holoWobbleRad(owner, now);

        HoloState.Event localEvent = ClientSide.latestWorldEvent(owner, now);
        // -1 marks the absence of a local event.
        long localAge = localEvent == null ? -1L : Math.max(0L, now - localEvent.createdAtMs());

        // The camera sees the front when it lies on the normal's side of the plane.
        class_243 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(player.method_23317(), player.method_23318(),
                player.method_23321(), bodyYaw, sneaking);
        // The sign of the dot product between the camera offset and the plane normal decides the
        // side; exactly zero counts as front.
        boolean front = (cam.field_1352 - basis.cx) * basis.nx + (cam.field_1351 - basis.cy) * basis.ny
                + (cam.field_1350 - basis.cz) * basis.nz >= 0.0;

        float baseOpacity = opacityPct / 100.0F;
        // From behind, opacity is 68 percent of the setting; for example, 80 percent becomes 0.8 *
        // 0.68 = 0.544.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;

        // Nothing can be hovered from behind.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(owner) : -1;

        float yaw = (float) Math.toRadians(bodyYaw);
        // Facing vector on the XZ plane for a yaw in degrees; for example, yaw 0 gives (0, 1) and
        // yaw 90 gives (-1, 0).
        float fx = -(float) Math.sin(yaw); // facing direction
        float fz = (float) Math.cos(yaw);
        float headHeight = sneaking ? 0.92F : 1.14F;

        // The plane is tilted backward.
        float pitchRad = (float) Math.toRadians(12.0);
        // A base of 0.0046 times the size percentage; the X and Y factors below also scale it by
        // unfold, so unfold 0.5 gives a width factor of 0.625 and a height factor of 0.5.
        float scale = 0.0046F * (scalePct / 100.0F);

        poseStack.method_22903();
        // The plane sits 0.56 blocks ahead along the facing vector, at head height.
        poseStack.method_46416(fx * 0.56F, headHeight, fz * 0.56F);
        // Body yaw, then the backward tilt, then the wobble roll.
        poseStack.method_22907(new Quaternionf()
                .rotationY(-yaw)
                .rotateX(-pitchRad)
                .rotateZ(wobbleRad));
        if (!front) {
            // The half-turn and the X mirror in the sink cancel along X, so each rectangle keeps
            // its place on the plane while Z is flipped.
            poseStack.method_22907(new Quaternionf().rotationY((float) Math.PI)); // back side
        }
        // Width and height grow with the unfold; the height keeps a small minimum.
        poseStack.method_22905(scale * (0.25F + 0.75F * unfold),
                -scale * Math.max(0.05F, unfold),
                scale);

        int light = 15728880; // full brightness
        Matrix4f matrix = poseStack.method_23760().method_23761();
        class_4588 buffer = bufferSource.getBuffer(class_1921.method_49045());
        // A fresh counter on every call, so Z layering restarts at -0.08 for each hologram.
        AtomicInteger cardLayerCounter = new AtomicInteger();

        HoloGeometry.drawHologram(
                (x1, y1, x2, y2, color) -> {
                    // On the back side X is mirrored.
                    float lx1 = front ? x1 : -x2;
                    // For example, a rectangle from x 2 to 10 becomes -10 to -2, which keeps lx1
                    // below lx2.
                    float lx2 = front ? x2 : -x1;
                    // Each rectangle lies 0.00012 further than the last, the same layering the
                    // card uses.
                    float z = -0.08F + cardLayerCounter.getAndIncrement() * 0.00012F;
                    buffer.method_22918(matrix, lx1, y2, z).method_39415(color).method_60803(light);
                    buffer.method_22918(matrix, lx2, y2, z).method_39415(color).method_60803(light);
                    buffer.method_22918(matrix, lx2, y1, z).method_39415(color).method_60803(light);
                    buffer.method_22918(matrix, lx1, y1, z).method_39415(color).method_60803(light);
                }, status, proj, effOpacity, hoveredSlot, localEvent, now,
                client.projectionPulseAtMs(owner), localAge);

        // Text label, only on the front and once mostly unfolded.
        if (front && unfold > 0.6F) {
            float positionY = 0.0F;
            class_2561 holdLabel = null;
            float positionX = 0.0F;
            // Labels exist only for IDLE_CARD, and for BOOK with a positive aux; both are centered
            // by starting at minus half the text width.
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holdLabel = StatusText.holoCallLabel();
                positionX = -font.method_27525(holdLabel) / 2.0F;
                positionY = 17.0F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                // progress and aux go into the label; an aux of zero or below shows no label at
                // all.
                holdLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                positionX = -font.method_27525(holdLabel) / 2.0F;
                positionY = 30.0F;
            }
            if (holdLabel != null) {
                // Alpha follows the effective opacity but is kept between 8 and 255; for example,
                // 0.5 gives 128 (127.5 rounded), and 0.01 gives 3, which is raised to 8.
                int alpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                // White RGB under the computed alpha.
                int color = (alpha << 24) | 0x00FFFFFF;
                font.method_27522(holdLabel, positionX, positionY, color, false, matrix, bufferSource,
                        class_327.class_6415.field_33993, 0x000000, light);
            }
        }

        poseStack.method_22909();
        // Marked only when the hologram passed the unfold check.
        ClientSide.markHoloDrawn();
    }
}
