/*
 * Draws a status card above a player's head in world space and, when a projection is active, a
 * hologram panel in front of their chest. Both parts emit coloured rectangles through callbacks
 * that StatusIcon.drawCard and HoloGeometry.drawHologram call with corners and ARGB values. Each
 * callback writes one four-vertex quad into the buffer and moves a per-quad depth step so
 * overlapping rectangles separate. The card's pose push and pop complete before the hologram
 * pushes its own transform. ClientSide is notified after each part is actually drawn.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.client;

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

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Draws the overhead status card and, when active, the hologram projection. */
public final class OverheadRenderer {
	private OverheadRenderer() {}

	/**
	 * Overload for callers without a partial tick; it passes 1f.
	 */
	public static void render(class_1297 entity, boolean hasNameTag, class_4587 poseStack,
			class_4597 bufferSource, int packedLight) {
		render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1f);
	}

	public static void render(class_1297 entity, boolean hasNameTag, class_4587 poseStack,
			class_4597 bufferSource, int packedLight,
			float partialTick) {
		// Non-players and players whose status is none get neither the card nor a hologram.
		if (!(entity instanceof class_1657 player)) return;
		PlayerStatus status = ClientSide.statusToRender(player);
		if (status.isNone()) return;

		class_310 mc = class_310.method_1551();
		StatusClient client = ClientSide.core();
		int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
		int opacityPct = client.settings().get(ClientSettings.OPACITY);
		// At ICON_SCALE 100 a card pixel is 0.025 blocks; at 150 it is 0.0375.
		float scale = 0.025f * (scalePct / 100f);

		class_327 font = mc.field_1772;
		class_2561 label = StatusText.overheadLabel(status);
		int textWidth = font.method_27525(label);

		// Balanced by the pop after the label, so the hologram starts again from the caller's
		// entity-level pose.
		poseStack.method_22903();
		poseStack.method_22904(0.0, player.method_51152(), 0.0);
		poseStack.method_22907(mc.method_1561().method_24197());
		// Negative X and Y let the card use pixel coordinates with Y growing downward, matching
		// font drawing.
		poseStack.method_22905(-scale, -scale, scale);

		// Sit just above the native name plate.
		boolean hasScore = hasNameTag && player.method_5858(mc.field_1724) < 100.0
				&& player.method_7327().method_1189(class_8646.field_45158) != null;
		// One specific player name adds extra lift when a name tag is shown.
		boolean hasEars = hasNameTag && "deadmau5".equals(player.method_5477().getString());
		// Because Y was flipped, negative moves up: name tag plus score gives -22, name tag alone
		// -12, and the name case adds -10 (for example -32).
		float yShift = (hasNameTag ? (hasScore ? -22f : -12f) : 0f) + (hasEars ? -10f : 0f);
		poseStack.method_46416(0f, yShift, 0f);

		long now = System.currentTimeMillis();
		Matrix4f mat = poseStack.method_23760().method_23761();
		// Card quads and the label share one buffer source and matrix, so the text lines up with
		// the card layout.
		class_4588 vc = bufferSource.getBuffer(class_1921.method_49045());
		// Each rectangle takes the next index, so its z is 0.05 - i * 0.00015; the tenth lands at
		// 0.04865, giving overlapping rectangles distinct depths.
		AtomicInteger idx = new AtomicInteger();

		StatusIcon.CardLayout layout = StatusIcon.drawCard(
				(x0, y0, x1, y1, argb) -> {
					float z = 0.05f - idx.getAndIncrement() * 0.00015f;
					// Unpacks the ARGB int into the 0-255 channels the vertex colour call takes.
					int a = (argb >>> 24) & 0xFF;
					int r = (argb >>> 16) & 0xFF;
					int g = (argb >>> 8) & 0xFF;
					int b = argb & 0xFF;
					// Corners go (x0,y1), (x1,y1), (x1,y0), (x0,y0) to form one quad; each vertex
					// carries the entity's packedLight.
					vc.method_22918(mat, x0, y1, z).method_1336(r, g, b, a).method_22916(packedLight).method_1344();
					vc.method_22918(mat, x1, y1, z).method_1336(r, g, b, a).method_22916(packedLight).method_1344();
					vc.method_22918(mat, x1, y0, z).method_1336(r, g, b, a).method_22916(packedLight).method_1344();
					vc.method_22918(mat, x0, y0, z).method_1336(r, g, b, a).method_22916(packedLight).method_1344();
				},
				status, textWidth, opacityPct, now);

		// An empty label skips font drawing; the layout from drawCard already accounted for its
		// width.
		if (textWidth > 0) {
			font.method_30882(label, layout.textX(), layout.textY(), layout.textArgb(), false,
					mat, bufferSource, class_327.class_6415.field_33993,
					0, packedLight);
		}

		poseStack.method_22909();
		// Reported only after the card was really drawn, since earlier returns skip it.
		ClientSide.markOverheadDrawn();

		// Hologram projection beside the body, if one is active.
		HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
		// Uses the same now as the card, so both parts animate from one timestamp.
		if (!proj.isNone()) {
			renderHologram(mc, client, player, partialTick, status, proj,
					scalePct, opacityPct, now, poseStack, bufferSource, font);
		}
	}

	private static void renderHologram(class_310 mc, StatusClient client,
			class_1657 player, float partialTick, PlayerStatus status, HoloState.Projection proj,
			int scalePct, int opacityPct, long now,
			class_4587 poseStack, class_4597 bufferSource,
			class_327 font) {
		UUID playerId = player.method_5667();
		boolean sneaking = player.method_21751();
		// How long the projection has been visible drives the unfold animation; below 0.01 nothing
		// is drawn and markHoloDrawn is never reached.
		long shownSince = ClientSide.projectionShownSince(playerId, now);
		float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
		if (unfold <= 0.01f) return;
		float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
		HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
		// -1 tells drawHologram there is no active event.
		long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

		// Yaw and position are interpolated by partialTick between the previous and current tick
		// values, so the panel follows the body smoothly between ticks.
		float bodyYaw = class_3532.method_17821(partialTick, player.field_6220, player.field_6283);
		double px = class_3532.method_16436(partialTick, player.field_6014, player.method_23317());
		double py = class_3532.method_16436(partialTick, player.field_6036, player.method_23318());
		double pz = class_3532.method_16436(partialTick, player.field_5969, player.method_23321());
		class_243 cam = ClientAccess.cameraPosition(mc);
		HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
		// The sign of the camera offset from the basis centre dotted with the basis normal picks
		// the side; exactly zero counts as front.
		boolean front = (cam.field_1352 - basis.cx) * basis.nx + (cam.field_1351 - basis.cy) * basis.ny
				+ (cam.field_1350 - basis.cz) * basis.nz >= 0.0;
		// Dim rather than vanish once the face turns away.
		float baseOpacity = opacityPct / 100f;
		// At OPACITY 80 the front is drawn at 0.8 and the back at 0.544.
		float effOpacity = front ? baseOpacity : baseOpacity * 0.68f;
		// Slot hover highlighting is only offered from the front; -1 means none.
		int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

		float yawRad = (float) Math.toRadians(bodyYaw);
		// Yaw 0 gives the facing vector (0, 1), so the panel sits 0.56 blocks along +Z at chest
		// height.
		float fx = -(float) Math.sin(yawRad); // body facing
		float fz = (float) Math.cos(yawRad);
		float height = sneaking ? 0.92f : 1.14f; // chest height
		float tiltRad = (float) Math.toRadians(12.0); // faces up at the viewer
		// At ICON_SCALE 100 one hologram pixel is 0.0046 blocks.
		float s = 0.0046f * (scalePct / 100f); // pixel size in blocks

		poseStack.method_22903();
		poseStack.method_46416(fx * 0.56f, height, fz * 0.56f);
		poseStack.method_22907((new Quaternionf()).rotationY(-yawRad)); // align with the torso
		poseStack.method_22907((new Quaternionf()).rotateX(-tiltRad)); // tilt to the viewer
		poseStack.method_22907((new Quaternionf()).rotateZ(wobbleRad)); // wobble around facing axis
		// From behind, the panel turns 180 degrees about Y and the callback mirrors X, so its
		// contents still read the right way round.
		if (!front) poseStack.method_22907((new Quaternionf()).rotationY((float) Math.PI));
		// Scale X/Y from tiny centre to full size as it unfolds.
		poseStack.method_22905(s * (0.25f + 0.75f * unfold), -s * Math.max(0.05f, unfold), s);

		// A constant light value replaces the entity's packedLight, so hologram brightness does
		// not follow the player's surroundings.
		int holoLight = 0xf000f0;
		// Taken after the unfold scale: at unfold 0.5, X is 0.625 and Y 0.5 of full size; near
		// zero, Y is held at 5%.
		Matrix4f mat = poseStack.method_23760().method_23761();
		class_4588 vc = bufferSource.getBuffer(class_1921.method_49045());
		AtomicInteger idx = new AtomicInteger();
		HoloGeometry.drawHologram(
				(rx0, ry0, rx1, ry1, argb) -> {
					// Negating and swapping the endpoints mirrors the rectangle while keeping x0
					// less than x1.
					float x0 = front ? rx0 : -rx1; // mirror X for the back view
					float x1 = front ? rx1 : -rx0;
					// Depth starts at -0.08 and rises 0.00012 per quad.
					float z = -0.08f + idx.getAndIncrement() * 0.00012f;
					int a = (argb >>> 24) & 0xFF;
					int r = (argb >>> 16) & 0xFF;
					int g = (argb >>> 8) & 0xFF;
					int b = argb & 0xFF;
					vc.method_22918(mat, x0, ry1, z).method_1336(r, g, b, a).method_22916(holoLight).method_1344();
					vc.method_22918(mat, x1, ry1, z).method_1336(r, g, b, a).method_22916(holoLight).method_1344();
					vc.method_22918(mat, x1, ry0, z).method_1336(r, g, b, a).method_22916(holoLight).method_1344();
					vc.method_22918(mat, x0, ry0, z).method_1336(r, g, b, a).method_22916(holoLight).method_1344();
				},
				status, proj, effOpacity, hoveredSlot, activeEvent, now, client.projectionPulseAtMs(playerId), eventAge);

		// Short labels only once the hologram is mostly open.
		if (front && unfold > 0.6f) {
			class_2561 holoLabel = null;
			float labelX = 0f;
			float labelY = 0f;
			// IDLE_CARD centres the call label at y 17; BOOK with a positive aux centres a page
			// label built from progress and aux at y 30; other layouts get no label.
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
				// Alpha is clamped to 8..255, so a 0.544 opacity gives round(138.72) = 139.
				int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255f)));
				int textArgb = (textAlpha << 24) | 0xFFFFFF;
				font.method_30882(holoLabel, labelX, labelY, textArgb, false, mat, bufferSource,
						class_327.class_6415.field_33993, 0, holoLight);
			}
		}

		poseStack.method_22909();
		// Only reached after the unfold threshold passed and the panel was actually emitted.
		ClientSide.markHoloDrawn();
	}
}
