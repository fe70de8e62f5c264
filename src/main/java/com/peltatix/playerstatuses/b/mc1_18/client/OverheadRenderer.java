/*
 * Draws a player's status card above their head. When a hologram projection is active, it also
 * draws a panel floating in front of the player's body. Both parts are built from coloured quads
 * that StatusIcon.drawCard and HoloGeometry.drawHologram emit through a callback, plus text from
 * the font. The quads go into one buffer layer that uses a single texture. The card is drawn first
 * inside its own push and pop. The hologram then starts again from the entity-origin pose, and
 * ClientSide is told about each part once it is drawn.
 */
package com.peltatix.playerstatuses.b.mc1_18.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1159;
import net.minecraft.class_1160;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/**
 * 1.18 overhead renderer: draws the status card above a player's head and,
 * when a projection is active, the holographic panel in front of the player.
 */
public final class OverheadRenderer {

    /**
     * Each quad samples this texture over its full 0..1 UV range and takes its colour from the
     * vertex colour.
     */
    private static final class_2960 WHITE_TEXTURE = new class_2960("playerstatuses", "textures/gui/white.png");

    private OverheadRenderer() {
    }

    /**
     * Passes partialTick 1.0, so the hologram's interpolation takes the current position and body
     * yaw rather than values between the last tick and this one.
     */
    public static void render(class_1297 entity, boolean hasNameTag, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1.0F);
    }

    /**
     * Draws nothing for entities that are not players or whose status is none. Without a card, no
     * hologram is drawn either.
     */
    public static void render(class_1297 entity, boolean hasNameTag, class_4587 poseStack, class_4597 bufferSource, int packedLight, float partialTick) {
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
        // ICON_SCALE is a percentage of the base 0.025: 100 gives 0.025 and 150 gives 0.0375 world
        // units per card unit.
        float scale = 0.025f * (scalePct / 100f);
        class_327 font = mc.field_1772;
        class_2561 label = StatusText.overheadLabel(status);
        int textWidth = font.method_27525(label);

        // Popped after the label is drawn, so the card's offsets and rotation do not leak into the
        // hologram pass.
        poseStack.method_22903();
        poseStack.method_22904(0.0, player.method_17682() + 0.5f, 0.0);
        // Rotates the card to face the camera; the line above lifts it half a block above the
        // player's height.
        poseStack.method_22907(mc.method_1561().method_24197());
        // Negating x and y makes card coordinates grow rightward and downward as seen from the
        // camera, as in screen space, so text reads the right way round.
        poseStack.method_22905(-scale, -scale, scale);

        // A score line is taken into account only with a visible name tag, a squared distance
        // under 100 (within 10 blocks) and an objective in display slot 2.
        boolean hasScore = hasNameTag && player.method_5858(mc.field_1724) < 100.0 && player.method_7327().method_1189(2) != null;
        boolean hasEars = hasNameTag && "deadmau5".equals(player.method_5477().getString());
        // Negative shifts move the card up because y is flipped. A name tag with a score gives
        // -22, a name tag alone gives -12, and the special-name case adds another -10.
        float yShift = (hasNameTag ? (hasScore ? -22f : -12f) : 0f) + (hasEars ? -10f : 0f);
        poseStack.method_22904(0.0, yShift, 0.0);

        long now = System.currentTimeMillis();
        class_1159 mat = poseStack.method_23760().method_23761();
        class_4588 vc = bufferSource.getBuffer(class_1921.method_23028(WHITE_TEXTURE));
        // Counts the quads in drawing order, so each one gets its own depth.
        AtomicInteger idx = new AtomicInteger();

        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            // The first quad sits at z 0.05 and the second at 0.04985. Each later layer is
            // slightly closer to the viewer, which stops layers at the same depth from flickering.
            float z = 0.05f - idx.getAndIncrement() * 0.00015f; // each layer slightly in front of the previous one
            // Splits the packed ARGB value into the 0..255 channel values that the vertex colour
            // expects.
            int a = (argb >>> 24) & 0xFF, r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, b = argb & 0xFF;
            // The four corners are sent in order bottom-left, bottom-right, top-right, top-left,
            // with matching UVs.
            vc.method_22918(mat, x0, y1, z).method_1336(r, g, b, a).method_22913(0.0f, 1.0f).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x1, y1, z).method_1336(r, g, b, a).method_22913(1.0f, 1.0f).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x1, y0, z).method_1336(r, g, b, a).method_22913(1.0f, 0.0f).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x0, y0, z).method_1336(r, g, b, a).method_22913(0.0f, 0.0f).method_22916(packedLight).method_1344();
        }, status, textWidth, opacityPct, now);

        // An empty label has width 0, and in that case no text draw is issued.
        if (textWidth > 0) {
            font.method_30882(label, layout.textX(), layout.textY(), layout.textArgb(), false, mat, bufferSource, false, 0, packedLight);
        }
        poseStack.method_22909();
        ClientSide.markOverheadDrawn();

        // Checked after the pop, so the hologram is positioned from the entity origin and not from
        // the card.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct, now, poseStack,
                    bufferSource, font);
        }
    }

    /**
     * Places the panel in world space in front of the player's interpolated body. It works out
     * whether the camera sees the front or the back, and emits quads mirrored for the back face.
     * The panel unfolds in size from when the projection was first shown.
     */
    private static void renderHologram(class_310 mc, StatusClient client, class_1657 player, float partialTick,
            PlayerStatus status, HoloState.Projection proj, int scalePct, int opacityPct, long now,
            class_4587 poseStack, class_4597 bufferSource, class_327 font) {
        UUID playerId = player.method_5667();
        boolean sneaking = player.method_21751();
        // The panel unfolds from the moment the projection was first shown.
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        // Nearly folded panels are skipped entirely, including their labels and the markHoloDrawn
        // call.
        if (unfold <= 0.01f) return;
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 tells drawHologram that there is no active world event.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());
        // Interpolated between the previous and current tick values so the panel moves smoothly
        // between ticks.
        float bodyYaw = class_3532.method_17821(partialTick, player.field_6220, player.field_6283);
        double px = class_3532.method_16436(partialTick, player.field_6014, player.method_23317());
        double py = class_3532.method_16436(partialTick, player.field_6036, player.method_23318());
        double pz = class_3532.method_16436(partialTick, player.field_5969, player.method_23321());
        class_243 cam = ClientAccess.cameraPosition(mc);

        // The camera sees the front face when it lies on the side the panel normal points to.
        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // The sign of the dot product between the camera offset and the panel normal picks the
        // face. An exact 0 counts as the front.
        boolean front = (cam.field_1352 - basis.cx) * basis.nx + (cam.field_1351 - basis.cy) * basis.ny
                + (cam.field_1350 - basis.cz) * basis.nz >= 0.0;
        float baseOpacity = opacityPct / 100f;
        // Seen from behind, the panel is dimmed.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68f;
        // Slot hover is only shown from the front; -1 means no slot.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        float yawRad = (float) Math.toRadians(bodyYaw);
        // A unit forward vector from the body yaw: yaw 0 gives (0, 1), which is +z.
        float fx = -(float) Math.sin(yawRad), fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92f : 1.14f;
        float tiltRad = (float) Math.toRadians(12);
        // At 100% scale one canvas unit is 0.0046 blocks, so a panel 200 units wide is about 0.92
        // blocks.
        float s = 0.0046f * (scalePct / 100f); // world blocks per canvas unit

        poseStack.method_22903();
        // Moves the panel 0.56 blocks forward and up to chest height, which is lower while
        // sneaking. The rotations below then face it along the body, tilt it 12 degrees and apply
        // any wobble.
        poseStack.method_22904(fx * 0.56f, height, fz * 0.56f);
        poseStack.method_22907(class_1160.field_20705.method_23626(-yawRad));
        poseStack.method_22907(class_1160.field_20703.method_23626(-tiltRad));
        if (wobbleRad != 0f) poseStack.method_22907(class_1160.field_20707.method_23626(wobbleRad));
        // Turns the panel 180 degrees about the vertical axis so the viewed side faces the camera.
        // The quad callback mirrors x to make up for this.
        if (!front) poseStack.method_22907(class_1160.field_20705.method_23626((float) Math.PI)); // turn to the visible face
        // With unfold 0.5, x is scaled by 0.625·s and y by -0.5·s. Width opens from 25% and height
        // from 5%, and the negative y keeps canvas y pointing down.
        poseStack.method_22905(s * (0.25f + 0.75f * unfold), -s * Math.max(0.05f, unfold), s);

        // Packed light at maximum block and sky brightness, so world lighting does not dim the
        // panel.
        int holoLight = 0x00F000F0; // full brightness: the panel is self-lit
        class_1159 mat = poseStack.method_23760().method_23761();
        class_4588 vc = bufferSource.getBuffer(class_1921.method_23028(WHITE_TEXTURE));
        AtomicInteger idx = new AtomicInteger();

        HoloGeometry.drawHologram((rx0, ry0, rx1, ry1, argb) -> {
            // Mirror horizontally when drawing the far face.
            float x0 = front ? rx0 : -rx1;
            float x1 = front ? rx1 : -rx0;
            // Layers start at z -0.08 and each later quad moves 0.00012 further along +z, so later
            // layers end up on top.
            float z = -0.08f + idx.getAndIncrement() * 0.00012f;
            int a = (argb >>> 24) & 0xFF, r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, b = argb & 0xFF;
            vc.method_22918(mat, x0, ry1, z).method_1336(r, g, b, a).method_22913(0.0f, 1.0f).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x1, ry1, z).method_1336(r, g, b, a).method_22913(1.0f, 1.0f).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x1, ry0, z).method_1336(r, g, b, a).method_22913(1.0f, 0.0f).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x0, ry0, z).method_1336(r, g, b, a).method_22913(0.0f, 0.0f).method_22916(holoLight).method_1344();
        }, status, proj, effOpacity,
                hoveredSlot, activeEvent,
                now, client.projectionPulseAtMs(playerId), eventAge);

        // Labels are drawn only on the front face, once the panel is mostly unfolded.
        if (front && unfold > 0.6f) {
            class_2561 holoLabel = null;
            float labelX = 0f, labelY = 0f;
            // The idle card shows a centred call label at y 17. A book shows a progress and aux
            // page label at y 30, but only when aux is positive.
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                labelX = -font.method_27525(holoLabel) / 2f;
                labelY = 17f;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = -font.method_27525(holoLabel) / 2f;
                labelY = 30f;
            }
            if (holoLabel != null) {
                // Alpha follows the effective opacity but is clamped to 8..255. For example, 0.5
                // gives round(127.5) = 128, so the text never becomes fully invisible.
                int hA = Math.max(8, Math.min(255, Math.round(effOpacity * 255f)));
                int textArgb = (hA << 24) | 0xFFFFFF;
                font.method_30882(holoLabel, labelX, labelY, textArgb, false, mat, bufferSource, false, 0, holoLight);
            }
        }
        poseStack.method_22909();
        ClientSide.markHoloDrawn();
    }
}
