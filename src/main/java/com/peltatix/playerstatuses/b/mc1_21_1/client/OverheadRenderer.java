/*
 * Renders a status card above another player's head for each player with a status. When ClientSide
 * reports an active projection, it then renders a tilted hologram panel beside that player. render
 * saves the pose, moves it to the head attachment point, makes it face the camera, and emits quads
 * through the callback that StatusIcon.drawCard invokes. The pose is restored before
 * renderHologram runs, so the hologram is placed from the entity's origin rather than from the
 * card. Both paths stamp ClientSide with markOverheadDrawn and markHoloDrawn after drawing.
 */
package com.peltatix.playerstatuses.b.mc1_21_1.client;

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
 * Draws a status card above a player's head and, when one is shown, the player's hologram
 * projection beside them.
 */
public final class OverheadRenderer {

  private OverheadRenderer() {
  }

  /**
   * Expected to be called with the pose stack at the entity's render origin. The stack is left as
   * it was found.
   */
  public static void render(
      class_1297 entity,
      boolean hasNameTag,
      class_4587 poseStack,
      class_4597 bufferSource,
      int packedLight,
      float partialTick) {
    // Non-player entities and players whose status is none draw nothing, not even the hologram.
    if (!(entity instanceof class_1657 player)) return;
    PlayerStatus status = ClientSide.statusToRender(player);
    if (status.isNone()) return;

    class_310 mc = class_310.method_1551();
    StatusClient client = ClientSide.core();
    int scalePct = client.settings().get(ClientSettings.ICON_SCALE).intValue();
    int opacityPct = client.settings().get(ClientSettings.OPACITY).intValue();
    // At 100% the card scale is 0.025 world units per GUI unit. At 50% it becomes 0.0125.
    float scale = 0.025F * (scalePct / 100.0F);
    class_327 font = mc.field_1772;
    class_2561 label = StatusText.overheadLabel(status);
    int textWidth = font.method_27525(label);

    // Pushed here and popped before the hologram is drawn, so the camera rotation and flip below
    // do not leak into it.
    poseStack.method_22903();

    // When there is no attachment point, the card goes at the entity's height instead. In both
    // cases it is raised a further 0.5.
    class_243 att = player.method_56072().method_55675(class_9064.field_47745, 0, player.method_5705(partialTick));
    double ax = att != null ? att.field_1352 : 0.0;
    double ay = (att != null ? att.field_1351 : player.method_17682()) + 0.5;
    double az = att != null ? att.field_1350 : 0.0;
    poseStack.method_22904(ax, ay, az);
    poseStack.method_22907(mc.method_1561().method_24197());
    // The negative y scale flips the axis, so GUI-style coordinates, where y grows downward,
    // render upright.
    poseStack.method_22905(scale, -scale, scale);

    // A score line is assumed when the player is within squared distance 100 (10 blocks) and the
    // scoreboard has an objective in display slot field_45158.
    boolean hasScore =
        hasNameTag
            && player.method_5858(mc.field_1724) < 100.0
            && player.method_7327().method_1189(class_8646.field_45158) != null;
    boolean hasEars = hasNameTag && "deadmau5".equals(player.method_5477().getString());
    // A name tag with a score shifts the card by -22 units and a name tag alone by -12. The name
    // match adds another -10. Because y is flipped, negative values move the card upward, above
    // those lines.
    float yShift = (hasNameTag ? (hasScore ? -22.0F : -12.0F) : 0.0F) + (hasEars ? -10.0F : 0.0F);
    poseStack.method_46416(0.0F, yShift, 0.0F);

    long now = System.currentTimeMillis();
    Matrix4f mat = poseStack.method_23760().method_23761();
    class_4588 vc = bufferSource.getBuffer(class_1921.method_49045());
    // A mutable counter the lambda can increment, since a captured local cannot be reassigned.
    AtomicInteger idx = new AtomicInteger();
    StatusIcon.CardLayout layout =
        StatusIcon.drawCard(
            (x0, y0, x1, y1, argb) -> {
              // idx staggers z so later quads sit in front of earlier ones
              float z = -0.05F + idx.getAndIncrement() * 0.00015F;
              // The quad's four corners are emitted bottom-left, bottom-right, top-right, top-left
              // in card space. The later z stagger works because the third quad sits at -0.0497,
              // in front of the first at -0.05.
              vc.method_22918(mat, x0, y1, z).method_39415(argb).method_60803(packedLight);
              vc.method_22918(mat, x1, y1, z).method_39415(argb).method_60803(packedLight);
              vc.method_22918(mat, x1, y0, z).method_39415(argb).method_60803(packedLight);
              vc.method_22918(mat, x0, y0, z).method_39415(argb).method_60803(packedLight);
            },
            status,
            textWidth,
            opacityPct,
            now);
    // An empty label skips the text call, and only the card quads are drawn.
    if (textWidth > 0) {
      font.method_30882(
          label, layout.textX(), layout.textY(), layout.textArgb(), false, mat, bufferSource,
          class_327.class_6415.field_33993, 0, packedLight);
    }

    poseStack.method_22909();

    ClientSide.markOverheadDrawn();
    // Only looked up after the card was drawn. A player with a none status never reaches this
    // point, so the hologram always comes with a card.
    HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
    if (!proj.isNone()) {
      renderHologram(
          mc, client, player, partialTick, status, proj, scalePct, opacityPct, now,
          poseStack, bufferSource, font);
    }
  }

  /**
   * The 3D projection beside the player: aligned to the body yaw, tilted, rolled by the wobble,
   * and mirrored when seen from behind.
   */
  private static void renderHologram(
      class_310 mc,
      StatusClient client,
      class_1657 player,
      float partialTick,
      PlayerStatus status,
      HoloState.Projection proj,
      int scalePct,
      int opacityPct,
      long now,
      class_4587 poseStack,
      class_4597 bufferSource,
      class_327 font) {
    UUID playerId = player.method_5667();
    boolean sneaking = player.method_21751();

    // unfold animation: eased from when this projection became the shown one
    long shownSince = ClientSide.projectionShownSince(playerId, now);
    // The unfold factor is measured from when this projection became the shown one, so replacing a
    // projection restarts the animation.
    float unfold =
        HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
    if (unfold <= 0.01F) {
      return; // freshly replaced projection still waiting to unfold
    }

    float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
    HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
    // age of the latest world event, -1 when there is none
    long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

    // Yaw and position are blended between the previous and current tick by partialTick, so the
    // panel moves smoothly between ticks.
    float bodyYaw = class_3532.method_17821(partialTick, player.field_6220, player.field_6283);
    double px = class_3532.method_16436(partialTick, player.field_6014, player.method_23317());
    double py = class_3532.method_16436(partialTick, player.field_6036, player.method_23318());
    double pz = class_3532.method_16436(partialTick, player.field_5969, player.method_23321());
    class_243 cam = ClientAccess.cameraPosition(mc);

    // The basis gives the panel's centre and normal. The dot product of the camera offset with
    // that normal is non-negative when the camera is on the normal's side, which is treated as the
    // front.
    HoloGeometry.Basis basis =
        HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
    // front or back as seen from the local camera
    boolean front =
        (cam.field_1352 - basis.cx) * basis.nx
                + (cam.field_1351 - basis.cy) * basis.ny
                + (cam.field_1350 - basis.cz) * basis.nz
            >= 0.0;
    float baseOpacity = opacityPct / 100.0F;
    // Seen from behind, the panel keeps 68% of its opacity. For example, 80% opacity becomes
    // 0.544.
    float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
    // hover highlight only from the front
    int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

    float yawRad = (float) Math.toRadians(bodyYaw);
    // The facing vector is yaw 0 to (0, 1) and yaw 90 to (-1, 0). The panel is offset 0.56 along
    // it.
    float fx = -(float) Math.sin(yawRad);
    float fz = (float) Math.cos(yawRad);
    float height = sneaking ? 0.92F : 1.14F; // lower while sneaking
    float tiltRad = (float) Math.toRadians(12.0);
    // The base scale is 0.0046 at 100%. The unfold step below scales x by 0.25 + 0.75·unfold and y
    // by unfold with a floor of 0.05. At unfold 0.5, x becomes 0.625·s and y becomes -0.5·s.
    float s = 0.0046F * (scalePct / 100.0F);

    poseStack.method_22903();
    poseStack.method_46416(fx * 0.56F, height, fz * 0.56F); // offset along the body's facing
    // aligned to the body yaw, tilted back, rolled by the wobble
    poseStack.method_22907(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
    // From behind, the panel turns 180° about y. Together with the x flip in the quad callback,
    // this shows the mirrored face.
    if (!front) {
      poseStack.method_22907(new Quaternionf().rotationY((float) Math.PI));
    }
    // unfold: grows from a thin sheet to full size
    poseStack.method_22905(s * (0.25F + 0.75F * unfold), -s * Math.max(0.05F, unfold), s);

    int holoLight = 0x00F000F0; // full brightness: the projection glows
    // Taken after every transform. The callback and the label calls all use this same matrix.
    Matrix4f mat = poseStack.method_23760().method_23761();
    class_4588 vc = bufferSource.getBuffer(class_1921.method_49045());
    AtomicInteger idx = new AtomicInteger();
    HoloGeometry.drawHologram(
        (rx0, ry0, rx1, ry1, argb) -> {
          // back view mirrors by flipping x
          float x0 = front ? rx0 : -rx1;
          // Negating and swapping the bounds keeps x0 below x1. For example, rx0 2 and rx1 5
          // become -5 and -2.
          float x1 = front ? rx1 : -rx0;
          // A smaller z step than the card's, starting further back at -0.08, so the panel's quads
          // stay ordered among themselves.
          float z = -0.08F + idx.getAndIncrement() * 0.00012F;
          vc.method_22918(mat, x0, ry1, z).method_39415(argb).method_60803(holoLight);
          vc.method_22918(mat, x1, ry1, z).method_39415(argb).method_60803(holoLight);
          vc.method_22918(mat, x1, ry0, z).method_39415(argb).method_60803(holoLight);
          vc.method_22918(mat, x0, ry0, z).method_39415(argb).method_60803(holoLight);
        },
        status,
        proj,
        effOpacity,
        hoveredSlot,
        activeEvent,
        now,
        client.projectionPulseAtMs(playerId),
        eventAge);

    // layout labels, front view only once mostly unfolded: the card's call label,
    // the book's page label
    if (front && unfold > 0.6F) {
      // Labels are drawn only from the front after 60% unfold, so they do not appear on a thin or
      // mirrored sheet.
      class_2561 holoLabel = null;
      float labelX = 0.0F;
      float labelY = 0.0F;
      if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
        holoLabel = StatusText.holoCallLabel();
        labelX = 0.0F - font.method_27525(holoLabel) / 2.0F;
        labelY = 17.0F;
      } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
        // A book only gets a page label when aux is positive, which keeps a zero or negative count
        // out of the label.
        holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
        labelX = 0.0F - font.method_27525(holoLabel) / 2.0F;
        labelY = 30.0F;
      }
      if (holoLabel != null) {
        // Text alpha follows the effective opacity but never drops below 8. For example, 0.34
        // gives round(86.7) = 87, and 0.0 gives 8.
        int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
        int textArgb = (textAlpha << 24) | 0x00FFFFFF;
        font.method_30882(
            holoLabel, labelX, labelY, textArgb, false, mat, bufferSource,
            class_327.class_6415.field_33993, 0, holoLight);
      }
    }

    poseStack.method_22909();

    // Reached only when the unfold step did not return early.
    ClientSide.markHoloDrawn();
  }
}
