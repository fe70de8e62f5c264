/*
 * Draws a status card above a player entity in world space and then, when the player has an active
 * projection, a hologram sheet in front of them. StatusIcon and HoloGeometry lay out flat coloured
 * rectangles, and both sinks here turn each rectangle into a four-vertex quad on WHITE_TEXTURE,
 * with the depth stepped per quad. The card's transforms are pushed and popped before the hologram
 * pushes its own, so neither part disturbs the other, and ClientSide is notified after each part
 * is drawn. Size and opacity come from the client settings as percentages, and a single now
 * timestamp is shared by both parts.
 */
package com.peltatix.playerstatuses.b.mc1_17.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;

import java.util.UUID;

/**
 * The over-head status card for players, plus the hologram projection in front of them.
 */
public final class OverheadRenderer {
    /**
     * Every quad stretches this texture over its full 0 to 1 UV range while the vertex colour
     * supplies the visible colour.
     */
    private static final net.minecraft.class_2960 WHITE_TEXTURE =
            new net.minecraft.class_2960("playerstatuses", "textures/gui/white.png");

    private OverheadRenderer() {}

    public static void render(net.minecraft.class_1297 entity, boolean hasNameTag,
                              net.minecraft.class_4587 poseStack,
                              net.minecraft.class_4597 bufferSource, int packedLight) {
        // The partial tick is only used by the hologram path, to interpolate position and yaw;
        // this overload always passes 1f.
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1f);
    }

    public static void render(net.minecraft.class_1297 entity, boolean hasNameTag,
                              net.minecraft.class_4587 poseStack,
                              net.minecraft.class_4597 bufferSource, int packedLight,
                              float partialTick) {
        if (!(entity instanceof net.minecraft.class_1657 player)) return;
        PlayerStatus status = ClientSide.statusToRender(player);
        // A none status skips both the card and the hologram.
        if (status.isNone()) return;

        var mc = net.minecraft.class_310.method_1551();
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE).intValue();
        int opacityPct = client.settings().get(ClientSettings.OPACITY).intValue();
        // Layout units become world units at 0.025 each at 100 percent, so an ICON_SCALE of 150
        // gives 0.0375.
        float scale = 0.025f * (scalePct / 100f);

        net.minecraft.class_327 font = mc.field_1772;
        net.minecraft.class_2561 label = StatusText.overheadLabel(status);
        int textWidth = font.method_27525(label);

        poseStack.method_22903();
        // The origin is raised by method_17682 plus 0.5 before the camera rotation, so the offset
        // stays vertical in world space.
        poseStack.method_22904(0f, player.method_17682() + 0.5f, 0f);
        // Face the camera.
        poseStack.method_22907(mc.method_1561().method_24197());
        // Scaling x and y by -scale and z by +scale converts layout units to world units and flips
        // the two layout axes.
        poseStack.method_22905(-scale, -scale, scale);

        // Stack above the vanilla nameplate (+ the below-name score line + deadmau5 ears) against overlap.
        boolean hasScore = hasNameTag && player.method_5858(mc.field_1724) < 100.0
                && player.method_7327().method_1189(2) != null; // 2: below-name display slot
        boolean hasEars = hasNameTag
                && "deadmau5".equals(player.method_5477().getString());
        // With a name tag, the card moves 22 units if the score line shows and 12 if not, plus 10
        // more when the name matches. Both flags require hasNameTag, so with no tag the shift is
        // 0. Because y is scaled by -scale, these negative shifts move the card upward.
        float yShift = (hasNameTag ? (hasScore ? -22f : -12f) : 0f) + (hasEars ? -10f : 0f);
        poseStack.method_22904(0f, yShift, 0f);

        // Taken once, so the card, the hologram and every event age below share one time.
        long now = System.currentTimeMillis();
        // Each quad steps the depth slightly so the stamps stay ordered.
        net.minecraft.class_1159 mat = poseStack.method_23760().method_23761();
        net.minecraft.class_4588 vc =
                bufferSource.getBuffer(net.minecraft.class_1921.method_23028(WHITE_TEXTURE));
        // A mutable counter the lambda can capture while the variable itself stays effectively
        // final.
        java.util.concurrent.atomic.AtomicInteger idx = new java.util.concurrent.atomic.AtomicInteger();
        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            // Depth starts at 0.05 and drops 0.00015 per rectangle: the third rectangle, at idx 2,
            // sits at 0.0497.
            float z = 0.05f - idx.getAndIncrement() * 0.00015f;
            // Splits the packed ARGB value into 0 to 255 channels for the vertex colour.
            int a = (argb >>> 24) & 0xff, r = (argb >>> 16) & 0xff,
                    g = (argb >>> 8) & 0xff, b = argb & 0xff;
            // The corners are emitted (x0,y1), (x1,y1), (x1,y0), (x0,y0), each with its matching
            // UV corner, so the texture spans the whole rectangle and the world light applies.
            vc.method_22918(mat, x0, y1, z).method_1336(r, g, b, a).method_22913(0f, 1f).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x1, y1, z).method_1336(r, g, b, a).method_22913(1f, 1f).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x1, y0, z).method_1336(r, g, b, a).method_22913(1f, 0f).method_22916(packedLight).method_1344();
            vc.method_22918(mat, x0, y0, z).method_1336(r, g, b, a).method_22913(0f, 0f).method_22916(packedLight).method_1344();
        }, status, textWidth, opacityPct, now);
        // An empty label has width 0, and then no text is queued.
        if (textWidth > 0) {
            // Not see-through.
            font.method_30882(label, layout.textX(), layout.textY(), layout.textArgb(),
                    false, mat, bufferSource, false, 0, packedLight);
        }

        // Popped before the hologram, which therefore starts from the entity's original frame and
        // not from the card's raised, scaled frame.
        poseStack.method_22909();
        ClientSide.markOverheadDrawn();
        // The projection is resolved from the same status and time as the card.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) renderHologram(mc, client, player, partialTick, status, proj,
                scalePct, opacityPct, now, poseStack, bufferSource, font);
    }

    private static void renderHologram(net.minecraft.class_310 mc, StatusClient client,
                                       net.minecraft.class_1657 player, float partialTick,
                                       PlayerStatus status, HoloState.Projection proj,
                                       int scalePct, int opacityPct, long now,
                                       net.minecraft.class_4587 poseStack, net.minecraft.class_4597 bufferSource,
                                           net.minecraft.class_327 font) {
        UUID playerId = player.method_5667();
        boolean sneaking = player.method_21751();
        // The unfold factor is computed from how long this player's projection has been shown.
        // Below 0.01 the sheet is too small to draw, so nothing is pushed or drawn.
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01f) return;
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);

        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 marks that there is no recent world event; otherwise the age is clamped at 0 like the
        // pings.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());
        // Yaw is interpolated by partialTick between the two yaw fields, so the sheet turns
        // smoothly between ticks.
        float bodyYaw = net.minecraft.class_3532.method_17821(
                partialTick, player.field_6220, player.field_6283);

        // Interpolated player position; the side of the sheet facing the camera decides which face is drawn.
        double px = net.minecraft.class_3532.method_16436(partialTick,
                player.field_6014, player.method_23317());
        double py = net.minecraft.class_3532.method_16436(partialTick,
                player.field_6036, player.method_23318());
        double pz = net.minecraft.class_3532.method_16436(partialTick,
                player.field_5969, player.method_23321());
        net.minecraft.class_243 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // Dot product of the camera's offset from the sheet centre with the sheet normal. A result
        // of 0 or more, including a camera exactly in the plane, counts as the front.
        boolean front = (cam.field_1352 - basis.cx) * basis.nx
                + (cam.field_1351 - basis.cy) * basis.ny
                + (cam.field_1350 - basis.cz) * basis.nz >= 0.0;
        float baseOpacity = opacityPct / 100f;
        // Dimmer when seen from behind.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68f;
        // Slot hover is only shown on the live front face; -1 means no slot.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward direction from the yaw: yaw 0 gives (0, 1), and yaw 90 degrees gives (-1, 0).
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        // In front of the player, lower while sneaking, tilted a touch toward the viewer.
        float height = sneaking ? 0.92f : 1.14f;
        float tiltRad = (float) Math.toRadians(12.0);
        // Later, unfold multiplies x by 0.25 + 0.75·unfold and y by at least 0.05. At an unfold of
        // 0.5 the sheet is 0.625 wide and 0.5 tall relative to full size.
        float holoScale = 0.0046f * (scalePct / 100f);
        poseStack.method_22903();
        // The sheet is placed 0.56 along the forward direction at the chosen height, then turned
        // by the yaw and tilted 12 degrees.
        poseStack.method_22904(fx * 0.56f, height, fz * 0.56f);
        poseStack.method_22907(net.minecraft.class_1160.field_20705.method_23626(-yawRad));
        poseStack.method_22907(net.minecraft.class_1160.field_20703.method_23626(-tiltRad));
        // Roll around the view axis.
        if (wobbleRad != 0f) {
            poseStack.method_22907(net.minecraft.class_1160.field_20707.method_23626(wobbleRad));
        }
        // A half turn lets the back face be seen; the sink below compensates in x.
        if (!front) poseStack.method_22907(net.minecraft.class_1160.field_20705.method_23626(3.1415927f)); // view the face from the other side
        // Unfold: scale grows with the unfold factor.
        poseStack.method_22905(holoScale * (0.25f + 0.75f * unfold),
                -holoScale * Math.max(0.05f, unfold), holoScale);

        int holoLight = 0xF000F0; // the hologram is its own light source
        // Same per-quad depth step as the card.
        net.minecraft.class_1159 mat = poseStack.method_23760().method_23761();
        net.minecraft.class_4588 vc =
                bufferSource.getBuffer(net.minecraft.class_1921.method_23028(WHITE_TEXTURE));
        java.util.concurrent.atomic.AtomicInteger idx = new java.util.concurrent.atomic.AtomicInteger();
        HoloGeometry.drawHologram((rx0, ry0, rx1, ry1, argb) -> {
            // On the back face the x range is negated and its ends swapped, so x0 stays below x1:
            // rx0 of -10 and rx1 of 30 become -30 and 10.
            float x0 = front ? rx0 : -rx1;
            float x1 = front ? rx1 : -rx0;
            // Depth starts at -0.08 and rises 0.00012 per rectangle, the opposite direction from
            // the card.
            float z = -0.08f + idx.getAndIncrement() * 0.00012f;
            int a = (argb >>> 24) & 0xff, r = (argb >>> 16) & 0xff,
                    g = (argb >>> 8) & 0xff, b = argb & 0xff;
            vc.method_22918(mat, x0, ry1, z).method_1336(r, g, b, a).method_22913(0f, 1f).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x1, ry1, z).method_1336(r, g, b, a).method_22913(1f, 1f).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x1, ry0, z).method_1336(r, g, b, a).method_22913(1f, 0f).method_22916(holoLight).method_1344();
            vc.method_22918(mat, x0, ry0, z).method_1336(r, g, b, a).method_22913(0f, 0f).method_22916(holoLight).method_1344();
        }, status, proj, effOpacity, hoveredSlot, activeEvent, now,
           client.projectionPulseAtMs(playerId), eventAge);

        // Hint text on the face once it has opened enough to read (live face only).
        if (front && unfold > 0.6f) {
            // Only two layouts carry a hint; any other layout leaves hint null and draws no text.
            net.minecraft.class_2561 hint = null;
            float hx = 0f, hy = 0f;
            // The idle card gets the call label, centred horizontally at y 17.
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                hint = StatusText.holoCallLabel();
                hx = -font.method_27525(hint) / 2f;
                hy = 17f;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                // A book shows a page label made from progress and aux, at y 30, only when aux is
                // positive.
                hint = StatusText.holoPageLabel(proj.progress(), proj.aux());
                hx = -font.method_27525(hint) / 2f;
                hy = 30f;
            }
            if (hint != null) {
                // The text alpha follows effOpacity but is clamped to 8 through 255. For example,
                // 0.02 gives round(5.1) = 5, which is raised to 8.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255f)));
                int textArgb = (textAlpha << 24) | 0xFFFFFF;
                font.method_30882(hint, hx, hy, textArgb,
                        false, mat, bufferSource, false, 0, holoLight);
            }
        }

        // Balances the push at the start of the hologram, so the caller's poseStack is unchanged
        // afterwards.
        poseStack.method_22909();
        ClientSide.markHoloDrawn();
    }
}
