/*
 * For each rendered player with a visible status, this builds an overhead status card and, when
 * one is active, a hologram in front of the body, then submits them to the frame's node collector.
 * StatusIcon.drawCard and HoloGeometry.drawHologram produce the rect geometry through callbacks
 * that fill parallel lists of coordinates and colours; this code only sets up the pose space
 * around them. Rects are sent through a reflectively resolved submitTextBackground when present,
 * or otherwise as custom quads with a legacy text-background render type; if neither resolves,
 * only text is drawn. ClientSide is told after each part has been submitted.
 */
package com.peltatix.playerstatuses.b.neoforge_26.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Submits the overhead status card and the player's hologram as flat rects, through
 * {@code submitTextBackground} when available or a legacy text-background {@link RenderType}.
 */
public final class OverheadRenderer {

  /**
   * {@code OrderedSubmitNodeCollector.submitTextBackground}, resolved reflectively; {@code null}
   * where absent.
   */
  private static final Method SUBMIT_TEXT_BG = findSubmitTextBg();

  /**
   * The legacy text-background {@link RenderType} (fallback only).
   */
  private static final RenderType LEGACY_TEXT_BG_TYPE = findLegacyTextBgType();

  private OverheadRenderer() {
  }

  // ── overhead: status card and the matching hologram ──

  /**
   * Draws the status card above a player (anchored at {@code state.nameTagAttachment}, or the top of
   * the bounding box, lifted 0.5 blocks) and, when one is active, the player's hologram.
   */
  public static void submit(
      final AvatarRenderState state,
      final PoseStack poseStack,
      final SubmitNodeCollector nodeCollector,
      final Quaternionf cameraRotation) {
    final Minecraft mc = Minecraft.getInstance();
    if (mc.level == null || state == null || cameraRotation == null) {
      return;
    }
    // Only players get a status; resolve by the render-state entity id.
    final Entity entity = mc.level.getEntity(state.id);
    // An id that resolves to no entity, or to a non-player, draws nothing.
    if (!(entity instanceof Player player)) {
      return;
    }
    final PlayerStatus overheadStatus = ClientSide.statusToRender(player);
    // A "none" status ends both the card and the hologram, since the hologram needs the overhead
    // status.
    if (overheadStatus.isNone()) {
      return;
    }

    final StatusClient sc = ClientSide.core();
    // Both settings are read as whole percentages.
    final int pct = sc.settings().get(ClientSettings.ICON_SCALE).intValue();
    final int opacity = sc.settings().get(ClientSettings.OPACITY).intValue();
    // At 100% this gives 0.025 world units per pixel; at 150% it gives 0.0375.
    final float scale = 0.025f * (pct / 100f);
    final Font font = mc.font;
    final Component line = StatusText.overheadLabel(overheadStatus);
    final int textWidth = font.width(line);
    // One timestamp is shared by the card animation and the hologram below.
    final long renderNow = System.currentTimeMillis();

    // Collect the card's rects and colours first, then submit them below.
    final List<float[]> cardRects = new ArrayList<>(32); // X0,Y0,X1,Y1
    // Parallel to cardRects: colour i belongs to rect i. Both submission paths read them by the
    // same index, so the two lists must stay aligned.
    final List<Integer> cardColors = new ArrayList<>(32);
    // Buffering the callback output lets the same rects feed either submission path. The returned
    // layout places the label later.
    final StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, color) -> {
      cardRects.add(new float[]{x0, y0, x1, y1});
      cardColors.add(color);
    }, overheadStatus, textWidth, opacity, renderNow);

    poseStack.pushPose();
    // Without a nametag attachment, the card anchors at the top of the bounding box, directly
    // above the origin.
    final Vec3 att = state.nameTagAttachment != null ? state.nameTagAttachment
        : new Vec3(0.0, state.boundingBoxHeight, 0.0);
    poseStack.translate(att.x, att.y + 0.5, att.z);
    poseStack.rotateAround(cameraRotation, 0.0f, 0.0f, 0.0f); // face the camera
    // The negative Y scale flips the axis, so the card's pixel coordinates (y growing downward)
    // map upward in the world.
    poseStack.scale(scale, -scale, scale);
    // Shift up past the nametag (and the score line / extra ears) so the card doesn't overlap them.
    final boolean hasName = state.nameTag != null;
    final boolean hasScore = state.scoreText != null;
    final float earsShift = hasName && state.showExtraEars ? -10.0f : 0.0f;
    // In pixels before the flip, so negative values move the card up. Name plus score plus extra
    // ears gives −22 − 10 = −32, name alone gives −12, and no name gives 0 (ears are ignored
    // without a name).
    final float yShift = (hasName ? (hasScore ? -22.0f : -12.0f) : 0.0f) + earsShift;
    poseStack.translate(0.0f, yShift, 0.0f);

    final int light = state.lightCoords;
    // Layer 1 holds the card's background rects and layer 2 holds the label, so the text sits
    // above the card.
    final OrderedSubmitNodeCollector cardLayer = nodeCollector.order(1);
    if (SUBMIT_TEXT_BG != null) {
      // Step each rect slightly along +Z so later rects draw over earlier ones.
      poseStack.pushPose();
      // The translations add up, so rect i ends up at z = −0.04 + i × 0.00015; for example, rect
      // 10 is at −0.0385.
      poseStack.translate(0.0f, 0.0f, -0.04f);
      for (int i = 0; i < cardRects.size(); i++) {
        final float[] r = cardRects.get(i);
        final int c = cardColors.get(i);
        // A failed reflective call is swallowed inside the helper, so only that rect is lost.
        invokeSubmitTextBg(cardLayer, poseStack, r[0], r[1], r[2], r[3], c, light);
        poseStack.translate(0.0f, 0.0f, 0.00015f);
      }
      poseStack.popPose();
    } else if (LEGACY_TEXT_BG_TYPE != null) {
      // The legacy path makes one custom-geometry submission for all rects and computes each
      // rect's z from its index with the same spacing, starting at −0.05.
      cardLayer.submitCustomGeometry(poseStack, LEGACY_TEXT_BG_TYPE, (pose, vc) -> {
        final Matrix4f mat = pose.pose();
        for (int i = 0; i < cardRects.size(); i++) {
          final float[] r = cardRects.get(i);
          final int c = cardColors.get(i);
          final float z = -0.05f + i * 0.00015f;
          // Four corners per rect, in the order (x0,y1), (x1,y1), (x1,y0), (x0,y0), make one quad.
          vc.addVertex(mat, r[0], r[3], z).setColor(c).setLight(light);
          vc.addVertex(mat, r[2], r[3], z).setColor(c).setLight(light);
          vc.addVertex(mat, r[2], r[1], z).setColor(c).setLight(light);
          vc.addVertex(mat, r[0], r[1], z).setColor(c).setLight(light);
        }
      });
    }
    // Status label, positioned by drawCard's `layout`, on the layer above the card.
    if (textWidth > 0) {
      // Skipped when the label measures zero width.
      nodeCollector.order(2).submitText(poseStack, layout.textX(), layout.textY(), line.getVisualOrderText(),
          false, Font.DisplayMode.NORMAL, light, layout.textArgb(), 0, 0);
    }
    // Pops the pose pushed for the card, so the hologram below is placed relative to the
    // render-state origin, not the card.
    poseStack.popPose();
    ClientSide.markOverheadDrawn();

    // The projection is looked up only after the card has been submitted and uses the same
    // timestamp.
    final HoloState.Projection proj = ClientSide.holoToRender(player, overheadStatus, renderNow);
    if (!proj.isNone()) {
      submitHologram(mc, sc, player, state.bodyRot, overheadStatus, proj, pct, opacity, renderNow, poseStack, nodeCollector, font);
    }
  }

  /**
   * The player-anchored hologram, placed in front of the body along its facing axis
   * (see {@link HoloGeometry#basisFor}).
   */
  private static void submitHologram(
      final Minecraft mc,
      final StatusClient sc,
      final Player player,
      final float yaw,
      final PlayerStatus overheadStatus,
      final HoloState.Projection proj,
      final int pct,
      final int opacity,
      final long renderNow,
      final PoseStack poseStack,
      final SubmitNodeCollector nodeCollector,
      final Font font) {
    final UUID sender = player.getUUID();
    final boolean crouched = player.isDiscrete();
    // Clamped at zero so a shown-since time later than renderNow doesn't give a negative unfold
    // time.
    final long fadeElapsed = Math.max(0L, renderNow - ClientSide.projectionShownSince(sender, renderNow));
    final float unfold = HoloGeometry.unfoldFactor(fadeElapsed);
    // A nearly closed hologram submits nothing, and markHoloDrawn is not called for it.
    if (unfold <= 0.01f) {
      return;
    }
    final float wobbleRad = ClientSide.holoWobbleRad(sender, renderNow);
    final HoloState.Event lastEvent = ClientSide.latestWorldEvent(sender, renderNow);
    // −1 marks "no event" for drawHologram; a real event's age is never negative.
    final long lastEventAge = lastEvent == null ? -1L : Math.max(0L, renderNow - lastEvent.createdAtMs());

    // Camera side of the hologram plane → front (full) or back (faded).
    final Vec3 cam = ClientAccess.cameraPosition(mc);
    final HoloGeometry.Basis basis = HoloGeometry.basisFor(player.getX(), player.getY(), player.getZ(), yaw, crouched);
    // This is the dot product of the camera offset with the plane normal; zero or more means the
    // camera is on the front side, and a camera exactly on the plane counts as front.
    final boolean front = (cam.x - basis.cx) * basis.nx + (cam.y - basis.cy) * basis.ny
        + (cam.z - basis.cz) * basis.nz >= 0.0;
    final float op = opacity / 100f;
    // The back side is drawn at 68% of the setting; for example, opacity 80 gives 0.8 from the
    // front and 0.544 from behind.
    final float effOpacity = front ? op : op * 0.68f;

    // −1 turns off the hovered-slot highlight when the hologram is seen from behind.
    final int slotIdle = front ? ClientSide.hoveredSlotFor(sender) : -1;
    final List<float[]> hRects = new ArrayList<>(128); // X0,Y0,X1,Y1
    final List<Integer> hColors = new ArrayList<>(128);
    HoloGeometry.drawHologram((x0, y0, x1, y1, color) -> {
      hRects.add(new float[]{x0, y0, x1, y1});
      hColors.add(color);
    }, overheadStatus, proj, effOpacity, slotIdle, lastEvent, renderNow, sc.projectionPulseAtMs(sender), lastEventAge);

    // The hologram pose: 0.56 blocks along the facing axis at chest height, facing back along −yaw,
    // tilted 12° about the local X axis, with the wobble about Z.
    final float yawRad = (float) Math.toRadians(yaw);
    // Yaw 0 gives a forward vector of (0, +1) along Z; yaw 90 gives (−1, 0).
    final float fx = -(float) Math.sin(yawRad); // facing axis (forward)
    final float fz = (float) Math.cos(yawRad);
    final float height = crouched ? 0.92f : 1.14f;
    final float tilt = (float) Math.toRadians(12.0);
    // At 100% this gives 0.0046 units per pixel, a much finer scale than the card's 0.025.
    final float s = 0.0046f * (pct / 100f);
    poseStack.pushPose();
    poseStack.translate(fx * 0.56f, height, fz * 0.56f);
    // The rotations apply in this order: yaw about Y, then tilt about X, then wobble about Z, so
    // tilt and wobble act in the turned frame.
    poseStack.rotateAround(new Quaternionf().rotationY(-yawRad).rotateX(-tilt).rotateZ(wobbleRad),
        0.0f, 0.0f, 0.0f);
    // Back side: turn 180° so it doesn't read mirrored from behind.
    if (!front) {
      // A half turn about Y (π radians).
      poseStack.rotateAround(new Quaternionf().rotationY(3.1415927f), 0.0f, 0.0f, 0.0f);
    }
    // Unfold: grows from a thin strip to full size.
    poseStack.scale(s * (0.25f + 0.75f * unfold), -s * Math.max(0.05f, unfold), s);

    final int holoLight = 0x00F000F0; // LightTexture.FULL_BRIGHT
    final OrderedSubmitNodeCollector holoLayer = nodeCollector.order(1);
    if (SUBMIT_TEXT_BG != null) {
      // Same stepping as the card: each rect slightly in front of the previous one.
      poseStack.pushPose();
      // Rect i sits at z = −0.08 + i × 0.00012, further forward than the card's layers.
      poseStack.translate(0.0f, 0.0f, -0.08f);
      for (int i = 0; i < hRects.size(); i++) {
        final float[] r = hRects.get(i);
        final int c = hColors.get(i);
        // The back face is rotated 180°, so mirror the x range to keep the art front-correct.
        final float x0 = front ? r[0] : -r[2];
        final float x1 = front ? r[2] : -r[0];
        invokeSubmitTextBg(holoLayer, poseStack, x0, r[1], x1, r[3], c, holoLight);
        poseStack.translate(0.0f, 0.0f, 0.00012f);
      }
      poseStack.popPose();
    } else if (LEGACY_TEXT_BG_TYPE != null) {
      holoLayer.submitCustomGeometry(poseStack, LEGACY_TEXT_BG_TYPE, (pose, vc) -> {
        final Matrix4f mat = pose.pose();
        for (int i = 0; i < hRects.size(); i++) {
          final float[] r = hRects.get(i);
          final int c = hColors.get(i);
          // Same mirroring as the other path: on the back face the range [x0, x1] becomes [−x1,
          // −x0].
          final float x0 = front ? r[0] : -r[2];
          final float x1 = front ? r[2] : -r[0];
          final float z = -0.08f + i * 0.00012f;
          vc.addVertex(mat, x0, r[3], z).setColor(c).setLight(holoLight);
          vc.addVertex(mat, x1, r[3], z).setColor(c).setLight(holoLight);
          vc.addVertex(mat, x1, r[1], z).setColor(c).setLight(holoLight);
          vc.addVertex(mat, x0, r[1], z).setColor(c).setLight(holoLight);
        }
      });
    }

    // Caption once the hologram is mostly unfolded, seen from the front; same fade opacity.
    if (front && unfold > 0.6f) {
      Component caption = null;
      float cx = 0.0f;
      float cy = 0.0f;
      // Captions are centred by shifting left half their width. The idle-card caption goes 17
      // pixels down and the book caption 30 pixels down.
      if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
        caption = StatusText.holoCallLabel();
        cx = -font.width(caption) / 2.0f;
        cy = 17.0f;
      } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
        caption = StatusText.holoPageLabel(proj.progress(), proj.aux());
        cx = -font.width(caption) / 2.0f;
        cy = 30.0f;
      }
      if (caption != null) {
        // The alpha is clamped to 8–255. Only the front reaches here, so effOpacity equals the
        // setting; for example, 0.8 gives 204 and 0.01 gives round(2.55) = 3, raised to 8.
        final int a = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0f)));
        // The alpha goes into the top byte over white RGB.
        nodeCollector.order(2).submitText(poseStack, cx, cy, caption.getVisualOrderText(), false,
            Font.DisplayMode.NORMAL, holoLight, (a << 24) | 0x00FFFFFF, 0, 0);
      }
    }
    // Closes the hologram pose before ClientSide is told it was drawn.
    poseStack.popPose();
    ClientSide.markHoloDrawn();
  }

  /**
   * Submits one text-background rect through {@link #SUBMIT_TEXT_BG}.
   */
  private static void invokeSubmitTextBg(
      final OrderedSubmitNodeCollector layer, final PoseStack poseStack,
      final float x0, final float y0, final float x1, final float y1, final int color, final int light) {
    try {
      // The argument order matches the signature resolved in findSubmitTextBg, with the display
      // mode fixed to NORMAL.
      SUBMIT_TEXT_BG.invoke(layer, poseStack, x0, y0, x1, y1, color, Font.DisplayMode.NORMAL, light);
    } catch (final ReflectiveOperationException ignored) {
      // Best-effort — never break rendering.
    }
  }

  /**
   * Resolves {@code submitTextBackground}; {@code null} if absent.
   */
  private static Method findSubmitTextBg() {
    try {
      // getMethod finds only public methods (inherited ones included), and the parameter list must
      // match exactly.
      return OrderedSubmitNodeCollector.class.getMethod("submitTextBackground", PoseStack.class,
          float.class, float.class, float.class, float.class, int.class, Font.DisplayMode.class, int.class);
    } catch (final ReflectiveOperationException ignored) {
      return null;
    }
  }

  /**
   * {@code RenderTypes.textBackground()} via reflection (fallback only); {@code null} if absent.
   */
  private static RenderType findLegacyTextBgType() {
    try {
      final Method m = RenderTypes.class.getMethod("textBackground");
      // A static method, so it is invoked with a null receiver.
      return (RenderType) m.invoke(null);
    } catch (final ReflectiveOperationException ignored) {
      return null;
    }
  }
}
