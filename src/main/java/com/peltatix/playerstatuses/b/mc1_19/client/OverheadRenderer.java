/*
 * Draws a status card above a player in world space and, when a holo projection is active, a
 * second tilted plane in front of the player. Both draws follow the same steps: push the pose
 * stack, position, rotate and scale it, turn the rectangles from StatusIcon.drawCard or
 * HoloGeometry.drawHologram into coloured quads in one white-texture buffer, draw text with the
 * same matrix, then pop. render draws nothing unless the entity is a class_1657 with a non-none
 * status. The hologram is drawn only after the card is finished and popped, and it reads unfold
 * time, wobble, hover and events from ClientSide.
 */
package com.peltatix.playerstatuses.b.mc1_19.client;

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
 * renders the floating status card above a player and handles the holo mode.
 */
public final class OverheadRenderer {

    /**
     * a plain texture, so vertex colour alone sets each quad's colour; the card and the hologram
     * both use it.
     */
    private static final class_2960 WHITE_TEXTURE =
            new class_2960("playerstatuses", "textures/gui/white.png");

    private OverheadRenderer() {}

    /**
     * for callers without an interpolation value; passes a fixed partialTick of 1f.
     */
    public static void render(class_1297 entity, boolean hasNameTag, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1f);
    }

    public static void render(class_1297 entity, boolean hasNameTag, class_4587 poseStack, class_4597 bufferSource, int packedLight, float partialTick) {
        if (!(entity instanceof class_1657 player)) return;
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) return;

        class_310 mc = class_310.method_1551();
        StatusClient client = ClientSide.core();
        // both settings are percentages; for example, ICON_SCALE 100 gives a scale of 0.025 and
        // 150 gives 0.0375.
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        float scale = 0.025f * (scalePct / 100f);
        class_327 font = mc.field_1772;

        class_2561 label = StatusText.overheadLabel(status);
        int textWidth = font.method_27525(label);

        poseStack.method_22903();
        // raises the origin by player.method_17682() plus 0.5 before rotating, so the card starts
        // above the model.
        poseStack.method_22904(0.0, player.method_17682() + 0.5f, 0.0);
        poseStack.method_22907(mc.method_1561().method_24197());
        // minecraft's nametag-style model scale: negation flips the text upright.
        poseStack.method_22905(-scale, -scale, scale);

        // lift the card above the nametag when one is shown, further when a
        // scoreboard line sits under it, and again for the deadmau5 ears.
        boolean hasScore = hasNameTag
                && player.method_5858(mc.field_1724) < 100.0
                && player.method_7327().method_1189(2) != null;
        boolean hasEars = hasNameTag && "deadmau5".equals(player.method_5477().getString());
        // offsets are in scaled units, and negative means upward because the y scale was negated:
        // nametag with score gives -22, nametag alone -12, no nametag 0, and ears add -10, so a
        // named deadmau5 with a score line shifts by -32.
        float yShift = (hasNameTag ? (hasScore ? -22f : -12f) : 0f)
                + (hasEars ? -10f : 0f);
        poseStack.method_22904(0.0, yShift, 0.0);

        long now = System.currentTimeMillis();
        // the matrix is captured after every transform, so all quads and the label share the final
        // card space.
        class_1159 mat = poseStack.method_23760().method_23761();
        class_4588 vc = bufferSource.getBuffer(class_1921.method_23028(WHITE_TEXTURE));
        // counts quads in draw order; it is a mutable counter the lambda can capture.
        AtomicInteger idx = new AtomicInteger();

        // drawCard calls back once per rectangle, and each later rectangle sits 0.00015 lower in
        // z; for example, the third one (index 2) is at 0.0497.
        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            // small per-quad z tie-break so the translucent plates never z-fight.
            float z = 0.05f - idx.getAndIncrement() * 0.00015f;
            // unpacks ARGB into channels from 0 to 255; for example, 0x80FF2000 gives a 128, r
            // 255, g 32, b 0.
            int a = (argb >>> 24) & 0xff;
            int r = (argb >>> 16) & 0xff;
            int g = (argb >>> 8) & 0xff;
            int b = argb & 0xff;
            // corners go (x0,y1), (x1,y1), (x1,y0), (x0,y0) in that winding, with uv spanning the
            // whole texture and the entity's packed light.
            vc.method_22918(mat, x0, y1, z).method_1336(r, g, b, a).method_22913(0f, 1f).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x1, y1, z).method_1336(r, g, b, a).method_22913(1f, 1f).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x1, y0, z).method_1336(r, g, b, a).method_22913(1f, 0f).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x0, y0, z).method_1336(r, g, b, a).method_22913(0f, 0f).method_22916(packedLight).method_1344();
        }, status, textWidth, opacityPct, now);

        // skips text for an empty label; position and colour come from the layout drawCard
        // returned, so the text lines up with the plates.
        if (textWidth > 0) {
            font.method_30882(label, layout.textX(), layout.textY(),
                    layout.textArgb(), false, mat, bufferSource, false, 0, packedLight);
        }

        // popped before the hologram so that it starts from the pose the caller passed in, not
        // from the scaled card pose.
        poseStack.method_22909();
        ClientSide.markOverheadDrawn();

        // holo: a second translucent projection just in front of the player.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct, now, poseStack, bufferSource, font);
        }
    }

    /**
     * draws nothing until the unfold factor passes 0.01; all placement then follows the
     * interpolated body yaw and position, and the camera's side of the plane chooses between the
     * front and the mirrored far side.
     */
    private static void renderHologram(class_310 mc, StatusClient client, class_1657 player, float partialTick,
                                       PlayerStatus status, HoloState.Projection proj, int scalePct, int opacityPct,
                                       long now, class_4587 poseStack, class_4597 bufferSource, class_327 font) {
        UUID playerId = player.method_5667();
        boolean sneaking = player.method_21751();

        long shownSince = ClientSide.projectionShownSince(playerId, now);
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        // when the unfold factor is at most 0.01, nothing is drawn and markHoloDrawn is not
        // called.
        if (unfold <= 0.01f) {
            return;
        }
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 means no active event; otherwise the age is clamped at zero.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        // interpolate body yaw and position so the hologram doesn't judder between ticks.
        float bodyYaw = class_3532.method_17821(partialTick, player.field_6220, player.field_6283);
        double px = class_3532.method_16436(partialTick, player.field_6014, player.method_23317());
        double py = class_3532.method_16436(partialTick, player.field_6036, player.method_23318());
        double pz = class_3532.method_16436(partialTick, player.field_5969, player.method_23321());

        // which side of the hologram plane is the camera on? the far side is
        // drawn turned around and faded.
        class_243 cam = ClientAccess.cameraPosition(mc);
        // basisFor takes the same interpolated position and yaw that the pose transforms below
        // use, so the side test matches the drawn plane.
        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // dot product of the camera-minus-centre vector with the plane normal; a value of zero,
        // with the camera exactly on the plane, counts as front.
        boolean front = (cam.field_1352 - basis.cx) * basis.nx
                + (cam.field_1351 - basis.cy) * basis.ny
                + (cam.field_1350 - basis.cz) * basis.nz >= 0.0;

        float baseOpacity = opacityPct / 100f;
        // for example, OPACITY 80 gives 0.8 from the front and 0.544 from behind.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68f;
        // hover highlighting applies only from the front, and -1 means no slot.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        float yawRad = (float) Math.toRadians(bodyYaw);
        // forward along the body's facing, from the interpolated yaw.
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        // mount height, lower when sneaking.
        float height = sneaking ? 0.92f : 1.14f;
        // tilt the plane so its top edge leans toward the viewer.
        float tiltRad = (float) Math.toRadians(12);
        // for example, ICON_SCALE 100 gives 0.0046 units per layout unit.
        float s = 0.0046f * (scalePct / 100f);

        poseStack.method_22903();
        // mount the plane in front of the face.
        poseStack.method_22904(fx * 0.56f, height, fz * 0.56f);
        poseStack.method_22907(class_1160.field_20705.method_23626(-yawRad)); // face along-body
        poseStack.method_22907(class_1160.field_20703.method_23626(-tiltRad)); // top edge toward the viewer
        if (wobbleRad != 0f) {
            // transient wobble around the plane's z axis.
            poseStack.method_22907(class_1160.field_20707.method_23626(wobbleRad));
        }
        if (!front) {
            // far side: turn the plane around to face the camera.
            poseStack.method_22907(class_1160.field_20705.method_23626(3.1415927f));
        }
        // unfold: the plane grows across and in height as the projection opens.
        poseStack.method_22905(s * (0.25f + 0.75f * unfold), -s * Math.max(0.05f, unfold), s);

        int holoLight = 0xF000F0; // full bright: the projected plane is self-lit.
        // read after the unfold scale; for example, unfold 0.5 at scale 100 gives an x scale of
        // 0.0046 * 0.625 = 0.002875 and a y scale of -0.0023, and the 0.05 floor keeps the plane
        // from collapsing flat.
        class_1159 mat = poseStack.method_23760().method_23761();
        class_4588 vc = bufferSource.getBuffer(class_1921.method_23028(WHITE_TEXTURE));
        AtomicInteger idx = new AtomicInteger();

        // drawHologram calls back once per rectangle in layout units; z starts at -0.08 and rises
        // by 0.00012 per rectangle, the opposite direction from the card.
        HoloGeometry.drawHologram((rx0, ry0, rx1, ry1, argb) -> {
            // mirror x when seen from the far side.
            float x0 = front ? rx0 : -rx1;
            // negating and swapping keeps x0 below x1 after the mirror, so a rectangle from 2 to
            // 10 becomes -10 to -2.
            float x1 = front ? rx1 : -rx0;
            // tiny stable per-rect z nudge so overlapping translucent layers don't flicker.
            float z = -0.08f + idx.getAndIncrement() * 0.00012f;
            int a = (argb >>> 24) & 0xff;
            int r = (argb >>> 16) & 0xff;
            int g = (argb >>> 8) & 0xff;
            int b = argb & 0xff;
            vc.method_22918(mat, x0, ry1, z).method_1336(r, g, b, a).method_22913(0f, 1f).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x1, ry1, z).method_1336(r, g, b, a).method_22913(1f, 1f).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x1, ry0, z).method_1336(r, g, b, a).method_22913(1f, 0f).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x0, ry0, z).method_1336(r, g, b, a).method_22913(0f, 0f).method_22916(holoLight).method_1344();
        }, status, proj, effOpacity, hoveredSlot, activeEvent, now, client.projectionPulseAtMs(playerId), eventAge);

        // a small centered label below the content: the call label on the idle card,
        // or a page indicator for the book layout. only drawn from the front.
        if (front && unfold > 0.6f) {
            class_2561 holoLabel = null;
            float labelX = 0f;
            float labelY = 0f;
            // the idle card gets the call label at y 17, the book layout gets a page label at y 30
            // only when aux is positive, and other layouts get no label.
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                // shifting left by half the text width centres the label on the plane's x origin;
                // for example, a width of 40 starts at -20.
                labelX = -(font.method_27525(holoLabel) / 2f);
                labelY = 17f;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = -(font.method_27525(holoLabel) / 2f);
                labelY = 30f;
            }
            if (holoLabel != null) {
                // alpha follows the effective opacity, clamped to the range 8..255; for example,
                // 0.8 gives 204.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255f)));
                // white RGB with that alpha in the top byte.
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                font.method_30882(holoLabel, labelX, labelY,
                        textArgb, false, mat, bufferSource, false, 0, holoLight);
            }
        }

        poseStack.method_22909();
        ClientSide.markHoloDrawn();
    }
}
