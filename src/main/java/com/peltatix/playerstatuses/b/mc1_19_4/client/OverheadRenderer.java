/*
 * Renders, for each class_1657 that has a status, a card of coloured quads plus a title above the
 * name tag, then, when a projection is active, a hologram beside the body. Both draws follow the
 * same pattern. They push the pose, then translate, rotate and scale it. They hand a rectangle
 * callback to the shared geometry code, and the callback turns each rectangle into a textured quad
 * on a vertex buffer. They draw text through a batch method found by reflection, then pop. The
 * reflective lookups run once at class load, and ClientSide is notified after each successful draw
 * through its mark methods.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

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

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws the status card above a player's name tag and, when one is projected, the hologram beside
 * the player. Card and hologram geometry come from {@link StatusIcon} and {@link HoloGeometry}; this
 * class supplies the 1.19.4 pose, vertex and text-batch mechanics.
 */
public final class OverheadRenderer {

    /**
     * Both card and hologram quads sample this one texture with UVs spanning 0 to 1.
     */
    private static final class_2960 WHITE_TEXTURE =
        new class_2960("playerstatuses", "textures/gui/white.png");

    /**
     * The font's 10-parameter batch draw for components, found by signature:
     * {@code (Component, float, float, int, boolean shadow, Matrix4f, MultiBufferSource, mode, int, int)}.
     * Null when no such method exists, in which case the text is simply omitted.
     */
    private static final Method DRAW_IN_BATCH = findDrawInBatch();
    /** The normal display mode value passed to {@link #DRAW_IN_BATCH}. */
    private static final Object NORMAL_MODE = findNormalMode();

    private OverheadRenderer() {}

    /** Entry for callers that do not provide a partial tick. */
    public static void render(class_1297 entity, boolean hasNameTag, class_4587 poseStack,
                              class_4597 bufferSource, int packedLight) {
        // Passes 1.0F as the partial tick, so the hologram's interpolation always uses that fixed
        // value for these callers.
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1.0F);
    }

    public static void render(class_1297 entity, boolean hasNameTag, class_4587 poseStack,
                              class_4597 bufferSource, int packedLight, float partialTick) {
        if (!(entity instanceof class_1657)) return;
        class_1657 player = (class_1657) entity;
        PlayerStatus status = ClientSide.statusToRender(player);
        // Neither the card nor the hologram is drawn when the status is none, because the hologram
        // step is reached only after the card.
        if (status.isNone()) return;

        class_310 mc = class_310.method_1551();
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE).intValue();
        int opacityPct = client.settings().get(ClientSettings.OPACITY).intValue();
        // The scale is proportional to the setting: 100 gives 0.025 per unit and 150 gives 0.0375.
        float scale = 0.025F * (scalePct / 100.0F);
        class_327 font = mc.field_1772;

        class_2561 label = StatusText.overheadLabel(status);
        int textWidth = font.method_27525(label);

        // This push is balanced by the pop after the title draw. Nothing between them returns
        // early, and exceptions from the reflective call are caught, so the stack stays even.
        poseStack.method_22903();
        // The card origin sits 0.5 above the height reported by method_17682.
        poseStack.method_22904(0.0D, player.method_17682() + 0.5F, 0.0D);
        poseStack.method_22907(mc.method_1561().method_24197()); // camera-facing quaternion
        // Because y is scaled by a negative factor, negative y offsets in this space move the card
        // upward.
        poseStack.method_22905(-scale, -scale, scale);           // y-flip

        // Lift above the name tag, and above the below-name score line when one is shown.
        boolean showNameplate = hasNameTag
            && player.method_5858(mc.field_1724) < 100.0
            && player.method_7327().method_1189(2) != null;
        boolean deadmau5 = hasNameTag && "deadmau5".equals(player.method_5477().getString());
        // Lift values: -22 with a name tag and the extra line, -12 with the name tag alone, and 0
        // without a name tag. The single name checked above adds a further -10, so a tag, the
        // score line and that name together give -32.
        float liftY = (hasNameTag ? (showNameplate ? -22.0F : -12.0F) : 0.0F)
            + (deadmau5 ? -10.0F : 0.0F);
        poseStack.method_46416(0.0F, liftY, 0.0F);

        // One timestamp is shared by the card, the projection lookup and the hologram, so all
        // animation in this call uses the same instant.
        long now = System.currentTimeMillis();

        Matrix4f mat = poseStack.method_23760().method_23761();
        // The vertex consumer is fetched once and shared by every quad the callback emits.
        class_4588 vc = bufferSource.getBuffer(class_1921.method_23028(WHITE_TEXTURE));
        // A lambda can only capture effectively final locals, so the running quad counter lives in
        // an AtomicInteger.
        AtomicInteger idx = new AtomicInteger();
        StatusIcon.CardLayout layout = StatusIcon.drawCard(
            (x0, y0, x1, y1, argb) -> {
                // Each successive quad is nudged slightly so later quads draw over earlier ones.
                float z = 0.05F - idx.getAndIncrement() * 0.00015F;
                // Unpacks ARGB: 0x80FF0000 gives a = 128, red = 255, g = 0 and b = 0.
                int a = (argb >>> 24) & 0xFF;
                int red = (argb >>> 16) & 0xFF;
                int g = (argb >>> 8) & 0xFF;
                int b = argb & 0xFF;
                // Each rectangle becomes four vertices, emitted in the order (x0,y1), (x1,y1),
                // (x1,y0), (x0,y0), with UVs at the matching texture corners. Quad i sits at z =
                // 0.05 - i * 0.00015, so quad 0 is at 0.05 and quad 10 at 0.0485.
                vc.method_22918(mat, x0, y1, z).method_1336(red, g, b, a).method_22913(0.0F, 1.0F).method_22916(packedLight).method_1344();
                vc.method_22918(mat, x1, y1, z).method_1336(red, g, b, a).method_22913(1.0F, 1.0F).method_22916(packedLight).method_1344();
                vc.method_22918(mat, x1, y0, z).method_1336(red, g, b, a).method_22913(1.0F, 0.0F).method_22916(packedLight).method_1344();
                vc.method_22918(mat, x0, y0, z).method_1336(red, g, b, a).method_22913(0.0F, 0.0F).method_22916(packedLight).method_1344();
            },
            status, textWidth, opacityPct, now);

        // The title text, only when there is text and the batch draw method was found; no shadow.
        if (textWidth > 0 && DRAW_IN_BATCH != null && NORMAL_MODE != null) {
            // The arguments follow the method's parameter order: the label, then position and
            // colour from the card layout, no shadow, the current matrix, the buffer source, the
            // resolved mode, 0, and the packed light.
            try {
                DRAW_IN_BATCH.invoke(font, label, layout.textX(), layout.textY(), layout.textArgb(),
                    false, mat, bufferSource, NORMAL_MODE, 0, packedLight);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // best-effort: the text is omitted, the card already drew
            }
        }

        // Popped before the hologram step, which builds its own transform starting from the
        // restored pose.
        poseStack.method_22909();
        ClientSide.markOverheadDrawn();

        // The projection is looked up with the same status and timestamp that the card used.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct, now,
                poseStack, bufferSource, font);
        }
    }

    /**
     * The hologram beside the player: placed relative to the body, tilted and wobbled, mirrored when
     * seen from behind, and scaled by its unfold progress.
     */
    private static void renderHologram(class_310 mc, StatusClient client, class_1657 player, float partialTick,
                                       PlayerStatus status, HoloState.Projection proj, int scalePct, int opacityPct,
                                       long now, class_4587 poseStack, class_4597 bufferSource, class_327 font) {
        UUID playerId = player.method_5667();
        boolean sneaking = player.method_21751();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        // Unfold is computed from how long the projection has been shown, with a negative span
        // clamped to zero.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) {
            return; // nothing worth drawing this frame
        }
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // An age of -1 marks that there is no active world event.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        // Interpolated body yaw and position.
        float bodyYaw = class_3532.method_17821(partialTick, player.field_6220, player.field_6283);
        double px = class_3532.method_16436(partialTick, player.field_6014, player.method_23317());
        double py = class_3532.method_16436(partialTick, player.field_6036, player.method_23318());
        double pz = class_3532.method_16436(partialTick, player.field_5969, player.method_23321());
        // Whether the camera is on the front side of the hologram plane.
        class_243 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // This is the dot product of the camera's offset from the basis centre with the basis
        // normal. Exactly zero counts as front.
        boolean front = (cam.field_1352 - basis.cx) * basis.nx
            + (cam.field_1351 - basis.cy) * basis.ny
            + (cam.field_1350 - basis.cz) * basis.nz >= 0.0D;
        // Seen from behind, the hologram is drawn fainter.
        float alphaF = front ? (opacityPct / 100.0F) : (opacityPct / 100.0F) * 0.68F;
        // Slot highlighting is switched off from behind by passing -1.
        int activeSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        float yawRad = (float) Math.toRadians(bodyYaw);
        // The rig offset follows the body yaw. Yaw 0 gives (0, 1), placing the hologram 0.56 along
        // +z. Yaw 90 gives about (-1, 0).
        float rigX = -(float) Math.sin(yawRad);
        float rigZ = (float) Math.cos(yawRad);
        // Sneaking lowers the hologram from 1.14 to 0.92 above the pose origin.
        float oy = sneaking ? 0.92F : 1.14F;
        float forwardTilt = (float) Math.toRadians(12.0D);
        float s = 0.0046F * (scalePct / 100.0F);

        // This push is balanced by the pop at the end. The early unfold return happens before the
        // push, so it needs no pop.
        poseStack.method_22903();
        poseStack.method_46416(rigX * 0.56F, oy, rigZ * 0.56F);
        // Rotations apply in this order: yaw, then a fixed 12-degree tilt, then the per-player
        // wobble.
        poseStack.method_22907(new Quaternionf().rotationY(-yawRad).rotateX(-forwardTilt).rotateZ(wobbleRad));
        if (!front) {
            // This is a half turn about Y for the behind case, used together with the mirrored x
            // in the callback. In the scale that follows, unfold 0.5 gives a width factor of 0.625
            // and a height factor of 0.5. The 0.05 floor applies only while unfold is between 0.01
            // and 0.05.
            poseStack.method_22907(new Quaternionf().rotationY(3.1415927F));
        }
        // Unfold: widens from a quarter width and grows vertically from near zero.
        poseStack.method_22905(s * (0.25F + 0.75F * unfold), -s * Math.max(0.05F, unfold), s);

        int light = 0x00F000F0; // full brightness
        Matrix4f mat = poseStack.method_23760().method_23761();
        class_4588 vc = bufferSource.getBuffer(class_1921.method_23028(WHITE_TEXTURE));
        // Each later quad moves toward +z by this step, starting at -0.08: quad 0 sits at -0.08
        // and quad 5 at -0.0794.
        final float zEpsilon = 0.00012F;
        AtomicInteger idx = new AtomicInteger();
        HoloGeometry.drawHologram(
            (rx0, ry0, rx1, ry1, argb) -> {
                // Mirror horizontally when seen from behind.
                float x0 = front ? rx0 : -rx1;
                // Negating and swapping the edges keeps x0 no greater than x1: a rectangle from -5
                // to 10 becomes -10 to 5.
                float x1 = front ? rx1 : -rx0;
                float z = -0.08F + idx.getAndIncrement() * zEpsilon;
                int a = (argb >>> 24) & 0xFF;
                int r = (argb >>> 16) & 0xFF;
                int g = (argb >>> 8) & 0xFF;
                int b = argb & 0xFF;
                vc.method_22918(mat, x0, ry1, z).method_1336(r, g, b, a).method_22913(0.0F, 1.0F).method_22916(light).method_1344();
                vc.method_22918(mat, x1, ry1, z).method_1336(r, g, b, a).method_22913(1.0F, 1.0F).method_22916(light).method_1344();
                vc.method_22918(mat, x1, ry0, z).method_1336(r, g, b, a).method_22913(1.0F, 0.0F).method_22916(light).method_1344();
                vc.method_22918(mat, x0, ry0, z).method_1336(r, g, b, a).method_22913(0.0F, 0.0F).method_22916(light).method_1344();
            },
            status, proj, alphaF, activeSlot, activeEvent, now,
            client.projectionPulseAtMs(playerId), eventAge);

        // Labels: front-facing only (a mirrored string would read backwards) and only once the
        // hologram has unfolded enough to carry them.
        if (front && unfold > 0.6F && DRAW_IN_BATCH != null && NORMAL_MODE != null) {
            // calls stays null for other layouts, and for BOOK when aux is 0, so no label is drawn
            // in those cases.
            class_2561 calls = null;
            float callsX = 0.0F;
            float callsY = 0.0F;
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                calls = StatusText.holoCallLabel();
                // The label is centred on x 0: one that is 40 wide starts at -20.
                callsX = 0.0F - font.method_27525(calls) / 2.0F;
                callsY = 17.0F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                calls = StatusText.holoPageLabel(proj.progress(), proj.aux());
                callsX = 0.0F - font.method_27525(calls) / 2.0F;
                callsY = 30.0F;
            }
            if (calls != null) {
                // Alpha comes from alphaF and is clamped to the range 8 to 255, so an opacity of
                // 80 gives 204.
                int labelAlpha = Math.max(8, Math.min(255, Math.round(alphaF * 255.0F)));
                try {
                    DRAW_IN_BATCH.invoke(font, calls, callsX, callsY, (labelAlpha << 24) | 0x00FFFFFF,
                        false, mat, bufferSource, NORMAL_MODE, 0, light);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // labels are best-effort
                }
            }
        }

        poseStack.method_22909();
        // Reached only when the hologram actually drew. The early unfold return skips this
        // notification.
        ClientSide.markHoloDrawn();
    }

    /**
     * Finds the font's batch draw method by shape:
     * {@code (class_2561, float, float, int, boolean, Matrix4f, class_4597, mode, int, int)}.
     * Returns null when no method matches.
     */
    private static Method findDrawInBatch() {
        // Returns the first match in getDeclaredMethods order. Parameter 7, the mode, is not
        // checked here; findNormalMode resolves it.
        for (Method m : class_327.class.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length != 10) continue;
            if (p[0] != class_2561.class) continue;
            if (p[1] != float.class || p[2] != float.class) continue;
            if (p[3] != int.class || p[4] != boolean.class) continue;
            if (p[5] != Matrix4f.class) continue;
            if (p[6] != class_4597.class) continue;
            if (p[8] != int.class || p[9] != int.class) continue;
            m.setAccessible(true);
            return m;
        }
        return null;
    }

    /**
     * The value for the batch draw's mode parameter: {@code false} when it is a boolean, otherwise the
     * enum's first constant. Null if neither can be found.
     */
    private static Object findNormalMode() {
        // Reads DRAW_IN_BATCH, which is already set because its declaration comes first. With the
        // two declarations swapped, this would always return null.
        if (DRAW_IN_BATCH == null) return null;
        Class<?> modeType = DRAW_IN_BATCH.getParameterTypes()[7];
        if (modeType == boolean.class) return Boolean.FALSE;
        // getEnumConstants yields null for a type that is not an enum, so the result is null and
        // every text draw is skipped.
        Object[] constants = modeType.getEnumConstants();
        return (constants != null && constants.length > 0) ? constants[0] : null;
    }
}
