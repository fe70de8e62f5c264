/*
 * Draws two world-space elements for a player whose status is not none: a camera-facing status
 * card above the head and, while a projection is active, a plate in front of the torso. Both
 * follow the same pattern. A pose is pushed, translated, rotated and scaled, and then a lambda
 * passed to StatusIcon.drawCard or HoloGeometry.drawHologram turns each rectangle into a
 * four-vertex quad on a WHITE_TEXTURE buffer, with depth stepped per rectangle. Text is drawn
 * afterwards with the same matrix. After drawing, each element is reported to ClientSide through
 * markOverheadDrawn or markHoloDrawn.
 */
package com.peltatix.playerstatuses.b.mc1_16.client;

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
 * Capa de render in-world de 1.16:
 *   - BARRA sobre la cabeza, cara a la cámara: la card de estado de StatusIcon.drawCard con su etiqueta.
 *   - HOLOGRAMA (solo con proyección activa): placa orientada por el cuerpo delante del torso,
 *     dibujada por HoloGeometry.drawHologram; se desenrolla al encender, admite wobble y se atenúa
 *     y espeja cuando se la ve de espaldas.
 */
public final class OverheadRenderer {

    /**
     * Every quad samples this single texture with UVs from 0 to 1 and carries its colour in the
     * vertices.
     */
    private static final class_2960 WHITE_TEXTURE =
            new class_2960("playerstatuses", "textures/gui/white.png");

    private OverheadRenderer() {
    }

    /** Punto de entrada con partialTick unitario. */
    public static void render(class_1297 entity, boolean hasNameTag, class_4587 poseStack,
                              class_4597 bufferSource, int packedLight) {
        // Passes 1F as partialTick to the full overload.
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1F);
    }

    /**
     * Dibuja la barra de estado sobre la cabeza del jugador (por encima del name tag si lo hay) y,
     * si hay proyección activa, el holograma.
     */
    public static void render(class_1297 entity, boolean hasNameTag, class_4587 poseStack,
                              class_4597 bufferSource, int packedLight, float partialTick) {
        if (!(entity instanceof class_1657)) return;
        class_1657 player = (class_1657) entity;
        PlayerStatus status = ClientSide.statusToRender(player);
        // This returns before anything is pushed, so an early exit never leaves the pose stack
        // unbalanced.
        if (status.isNone()) return;

        class_310 mc = class_310.method_1551();
        StatusClient client = ClientSide.core();
        // escala de ícono + opacidad globales del config
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // At ICON_SCALE 100 the scale is 0.025; at 150 it is 0.0375.
        float scale = 0.025F * (scalePct / 100F);
        class_327 font = mc.field_1772;
        class_2561 label = StatusText.overheadLabel(status);
        int textWidth = font.method_27525(label);

        poseStack.method_22903();
        // medio bloque por encima de la altura del jugador
        poseStack.method_22904(0.0D, player.method_17682() + 0.5F, 0.0D);
        poseStack.method_22907(mc.method_1561().method_24197());
        // X and Y get the negated scale and Z the positive one, so later shifts along Y run
        // opposite to their sign.
        poseStack.method_22905(-scale, -scale, scale);

        // subir por encima del name tag como vanilla (y del marcador bajo el nombre, si se ve)
        boolean hasScore = hasNameTag
                && player.method_5858(mc.field_1724) < 100.0D
                && player.method_7327().method_1189(2) != null;
        boolean hasEars = hasNameTag && "deadmau5".equals(player.method_5477().getString());
        // With Y scaled by -scale, a negative shift raises the card. A name tag alone gives -12,
        // which is 0.3 blocks at 100% scale; a visible score adds room for -22; the name check
        // adds -10 more, for up to -32.
        float yShift = (hasNameTag ? (hasScore ? -22F : -12F) : 0F) + (hasEars ? -10F : 0F);
        poseStack.method_22904(0.0D, (double) yShift, 0.0D);

        long now = System.currentTimeMillis();
        class_1159 pose = poseStack.method_23760().method_23761();
        class_4588 vertexConsumer = bufferSource.getBuffer(class_1921.method_23028(WHITE_TEXTURE));
        // The counter gives each rectangle its own depth: rectangle n sits at z = 0.05 −
        // n×0.00015, so the third one (n=2) is at 0.0497. It is an AtomicInteger because the
        // lambda can only capture effectively final values.
        AtomicInteger cardLayer = new AtomicInteger();
        StatusIcon.CardLayout layout = StatusIcon.drawCard(
                (x0, y0, x1, y1, argb) -> {
                    float z = 0.05F - cardLayer.getAndIncrement() * 0.00015F; // evita z-fighting interno
                    // Corners are emitted as (x0,y1), (x1,y1), (x1,y0), (x0,y0) with matching UVs.
                    // The colour is unpacked with >>> so alpha is not sign-extended; for example,
                    // 0x80FF0000 gives r 255, g 0, b 0, a 128.
                    vertexConsumer.method_22918(pose, x0, y1, z)
                            .method_1336((argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                            .method_22913(0, 1).method_22916(packedLight).method_1344();
                    vertexConsumer.method_22918(pose, x1, y1, z)
                            .method_1336((argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                            .method_22913(1, 1).method_22916(packedLight).method_1344();
                    vertexConsumer.method_22918(pose, x1, y0, z)
                            .method_1336((argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                            .method_22913(1, 0).method_22916(packedLight).method_1344();
                    vertexConsumer.method_22918(pose, x0, y0, z)
                            .method_1336((argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                            .method_22913(0, 0).method_22916(packedLight).method_1344();
                },
                status, textWidth, opacityPct, now);
        // The label uses the position and colour computed by drawCard, and is skipped when it has
        // no width.
        if (textWidth > 0) {
            font.method_30882(label, layout.textX(), layout.textY(), layout.textArgb(), false, pose,
                    bufferSource, false, 0, packedLight);
        }
        // The card transform is popped before the hologram, which pushes its own from the entity
        // origin.
        poseStack.method_22909();
        ClientSide.markOverheadDrawn();

        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        // A projection of "none" draws only the card.
        if (!proj.isNone()) {
            renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct, now,
                    poseStack, bufferSource, font);
        }
    }

    /** Holograma delante del torso, orientado por el yaw del cuerpo. */
    private static void renderHologram(class_310 mc, StatusClient client, class_1657 player, float partialTick,
                                       PlayerStatus status, HoloState.Projection proj, int scalePct,
                                       int opacityPct, long now, class_4587 poseStack,
                                       class_4597 bufferSource, class_327 font) {
        UUID playerId = player.method_5667();
        boolean sneaking = player.method_21751();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        // se desenrolla al encender; colapsada → sin draw
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) return;
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event echoEvent = ClientSide.latestWorldEvent(playerId, now);
        // An echo age of -1 signals that there is no world event.
        long echoAge = echoEvent == null ? -1L : Math.max(0L, now - echoEvent.createdAtMs());

        float bodyYaw = class_3532.method_17821(partialTick, player.field_6220, player.field_6283);
        double dx = class_3532.method_16436(partialTick, player.field_6014, player.method_23317());
        double dy = class_3532.method_16436(partialTick, player.field_6036, player.method_23318());
        double dz = class_3532.method_16436(partialTick, player.field_5969, player.method_23321());
        class_243 cam = ClientAccess.cameraPosition(mc);
        // de frente si la cámara está del lado de la normal de la placa
        HoloGeometry.Basis basis = HoloGeometry.basisFor(dx, dy, dz, bodyYaw, sneaking);
        // This is the dot product of the camera's offset from the plate centre with the plate
        // normal. Zero or more counts as front, so a camera exactly on the plane sees the front.
        boolean front = ((cam.field_1352 - basis.cx) * basis.nx + (cam.field_1351 - basis.cy) * basis.ny
                + (cam.field_1350 - basis.cz) * basis.nz) >= 0D;
        float baseOpacity = opacityPct / 100F;
        // The back side is drawn at 68% opacity; for example, OPACITY 100 gives 1.0 from the front
        // and 0.68 from behind.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
        // slot bajo el cursor solo de frente
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        float yawRad = (float) Math.toRadians(bodyYaw);
        // frente del torso
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92F : 1.14F;
        float tiltRad = (float) Math.toRadians(12.0D);
        float size = 0.0046F * (scalePct / 100F);

        poseStack.method_22903();
        // The plate sits 0.56 along the facing vector, at a lower height while sneaking.
        poseStack.method_22904(fx * 0.56F, height, fz * 0.56F);
        poseStack.method_22907(class_1160.field_20705.method_23626(-yawRad));
        poseStack.method_22907(class_1160.field_20703.method_23626(-tiltRad));
        if (wobbleRad != 0F) {
            poseStack.method_22907(class_1160.field_20707.method_23626(wobbleRad));
        }
        // de espaldas: girar media vuelta para que la placa mire a la cámara
        if (!front) poseStack.method_22907(class_1160.field_20705.method_23626(3.1415927F));
        // unfold: la placa se abre en X y en Y; con unfold=1 la escala es la base
        poseStack.method_22905(size * (0.25F + 0.75F * unfold), -size * Math.max(0.05F, unfold), size);

        // This value is used for both the quads and the text instead of the entity's packedLight.
        int holoLight = 0xF000F0; // brillo pleno
        class_1159 holoPose = poseStack.method_23760().method_23761();
        class_4588 holoConsumer = bufferSource.getBuffer(class_1921.method_23028(WHITE_TEXTURE));
        AtomicInteger holoLayer = new AtomicInteger();
        HoloGeometry.drawHologram((rx0, ry0, rx1, ry1, argb) -> {
            // de espaldas se espeja en X
            float px0 = front ? rx0 : -rx1;
            float px1 = front ? rx1 : -rx0;
            // Unlike the card, depth grows with each rectangle: -0.08 + n×0.00012.
            float pz = -0.08F + holoLayer.getAndIncrement() * 0.00012F;
            holoConsumer.method_22918(holoPose, px0, ry1, pz)
                    .method_1336((argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                    .method_22913(0, 1).method_22916(holoLight).method_1344();
            holoConsumer.method_22918(holoPose, px1, ry1, pz)
                    .method_1336((argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                    .method_22913(1, 1).method_22916(holoLight).method_1344();
            holoConsumer.method_22918(holoPose, px1, ry0, pz)
                    .method_1336((argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                    .method_22913(1, 0).method_22916(holoLight).method_1344();
            holoConsumer.method_22918(holoPose, px0, ry0, pz)
                    .method_1336((argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                    .method_22913(0, 0).method_22916(holoLight).method_1344();
        }, status, proj, effOpacity, hoveredSlot, echoEvent, now, client.projectionPulseAtMs(playerId), echoAge);

        // texto sobre la placa: solo de frente y con la placa casi desenrollada
        if (front && unfold > 0.6F) {
            class_2561 holoLabel = null;
            float labelX = 0F;
            float labelY = 0F;
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                // Half the text width is subtracted to centre it, so a 40-pixel label starts at x
                // = -20.
                labelX = 0F - font.method_27525(holoLabel) / 2F; // centrado sobre el origen
                labelY = 17F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                // A BOOK label is shown only when aux is positive, and it is built from progress
                // and aux.
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0F - font.method_27525(holoLabel) / 2F;
                labelY = 30F;
            }
            if (holoLabel != null) {
                // effOpacity 0.68 gives round(173.4) = 173. The clamp keeps alpha between 8 and
                // 255.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255F)));
                int textArgb = textAlpha << 24 | 0xFFFFFF;
                font.method_30882(holoLabel, labelX, labelY, textArgb,
                        false, holoPose, bufferSource, false, 0, holoLight);
            }
        }
        // Pops the plate transform pushed at the start, before the draw is reported.
        poseStack.method_22909();
        ClientSide.markHoloDrawn();
    }
}
