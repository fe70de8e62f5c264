/*
 * Draws two things in world space while a player is rendered: a camera-facing status card above
 * the name tag and, when a projection is active, a hologram card in front of the player's body.
 * render looks up the live Player, scales the card and lifts it past the vanilla name lines.
 * StatusIcon.drawCard then emits coloured quads through a lambda that writes into the
 * text-background buffer, and the label is drawn at the layout's position. renderHologram builds
 * its card the same way through HoloGeometry.drawHologram, adding an unfold animation, sway and a
 * front/back view. Each part reports itself drawn to ClientSide after popping its pose.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.state.PlayerRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Renders the overhead status card above player name tags, and the player's hologram. */
public final class OverheadRenderer {
    private OverheadRenderer() {}

    public static void render(PlayerRenderState state, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null) return;
        // The render state only carries an entity id. The live Player is needed for ClientSide's
        // status lookup and for the UUID used by the hologram.
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player player)) return;
        PlayerStatus status = ClientSide.statusToRender(player);
        // A player without a status gets neither the card nor the hologram.
        if (status.isNone()) return;
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // ICON_SCALE is a percentage applied to a 0.025 base. For example, 100 gives 0.025 and 150
        // gives 0.0375 per text unit.
        float scale = 0.025F * (scalePct / 100.0F);
        Font font = mc.font;
        Component text = StatusText.overheadLabel(status);
        int textWidth = font.width(text);

        pose.pushPose();
        // Falls back to the top of the bounding box when the state has no name-tag attachment
        // point.
        Vec3 attachment = state.nameTagAttachment != null
                ? state.nameTagAttachment
                : new Vec3(0.0D, state.boundingBoxHeight, 0.0D);
        pose.translate(attachment.x, attachment.y + 0.5D, attachment.z);
        // The camera orientation turns the card so it always faces the viewer.
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative Y scale switches to text coordinates, where y grows downward. That is why
        // the negative offsets below move the card up.
        pose.scale(scale, -scale, scale);
        boolean hasVanillaName = state.nameTag != null;
        boolean hasVanillaScoreboard = state.scoreText != null;
        boolean hasDeadmau5Ears = hasVanillaName && "deadmau5".equals(state.nameTag.getString());
        // Lift the card above the vanilla name tag, the scoreboard line and deadmau5's ears.
        float y = (hasVanillaName ? (hasVanillaScoreboard ? -22.0F : -12.0F) : 0.0F)
                + (hasDeadmau5Ears ? -10.0F : 0.0F);
        // Example: a name with a score line and the ears gives -22 + -10 = -32 units, which is
        // upward after the flipped Y scale.
        pose.translate(0.0F, y, 0.0F);
        long now = System.currentTimeMillis();
        Matrix4f matrix = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(RenderType.textBackground());
        // Give each backdrop quad an increasing z offset so later quads draw over earlier ones.
        AtomicInteger order = new AtomicInteger();
        // The lambda is called once per rectangle, in draw order. Each quad gets its own z, so the
        // third quad sits at -0.05 + 2 * 0.00015 = -0.0497. All four vertices use the same corner
        // order.
        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            float z = -0.05F + order.getAndIncrement() * 0.00015F;
            vc.addVertex(matrix, x0, y1, z).setColor(argb).setLight(packedLight);
            vc.addVertex(matrix, x1, y1, z).setColor(argb).setLight(packedLight);
            vc.addVertex(matrix, x1, y0, z).setColor(argb).setLight(packedLight);
            vc.addVertex(matrix, x0, y0, z).setColor(argb).setLight(packedLight);
        }, status, textWidth, opacityPct, now);
        // The text is skipped for an empty label, but the card backdrop is still drawn.
        if (textWidth > 0) {
            font.drawInBatch(text, layout.textX(), layout.textY(), layout.textArgb(), false,
                    matrix, buffers, Font.DisplayMode.NORMAL, 0, packedLight);
        }
        pose.popPose();
        // Reported after the pose is popped, so the hologram below starts from the entity's base
        // pose and not from the lifted, billboarded one.
        ClientSide.markOverheadDrawn();

        // Uses the same now value as the card, so both animations sample the same instant.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, state.bodyRot, status, proj, scalePct, opacityPct, now, pose, buffers, font);
        }
    }

    /** Renders the floating hologram card in front of the player along their body yaw, unfolding in,
     * swaying, and mirrored and dimmed when seen from behind. */
    private static void renderHologram(Minecraft mc, StatusClient client, Player player, float bodyRot,
                                       PlayerStatus status, HoloState.Projection proj, int scalePct, int opacityPct, long now,
                                       PoseStack pose, MultiBufferSource buffers, Font font) {
        UUID uuid = player.getUUID();
        boolean crouching = player.isDiscrete();
        // Unfold progress depends only on how long the projection has been shown. The clamped age
        // keeps it from going negative.
        long shownAt = ClientSide.projectionShownSince(uuid, now);
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownAt));
        // Below this threshold nothing is pushed or drawn, and markHoloDrawn is not called.
        if (unfold <= 0.01F) return;
        float sway = ClientSide.holoWobbleRad(uuid, now);
        HoloState.Event event = ClientSide.latestWorldEvent(uuid, now);
        // -1 means there is no recent world event. Otherwise this is the event's age, clamped at
        // zero.
        long eventMs = event == null ? -1L : Math.max(0L, now - event.createdAtMs());

        // Front vs back: the sign of the camera offset along the card's normal.
        Vec3 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(player.getX(), player.getY(), player.getZ(), bodyRot, crouching);
        // Dot product of the camera's offset from the basis centre with the card normal. Exactly
        // zero counts as front.
        double camDot = (cam.x - basis.cx) * basis.nx + (cam.y - basis.cy) * basis.ny
                + (cam.z - basis.cz) * basis.nz;
        boolean front = camDot >= 0.0D;
        float baseOpacity = opacityPct / 100.0F;
        // For example, OPACITY 80 gives 0.8 from the front and 0.8 * 0.68 = 0.544 from behind.
        float opacity = front ? baseOpacity : baseOpacity * 0.68F;
        // Hover highlighting only applies to the front face.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(uuid) : -1;

        float yawToFacing = (float) Math.toRadians(bodyRot);
        // Facing vector from the body yaw: bodyRot 0 gives (0, 1), along +Z, and 90 gives (-1, 0).
        float facingX = -(float) Math.sin(yawToFacing);
        float facingZ = (float) Math.cos(yawToFacing);
        float baseHeight = crouching ? 0.92f : 1.14f;
        float forward = 0.56f;
        float back = (float) Math.toRadians(12.0D);
        float userScale = scalePct / 100.0f;
        float scale = 0.0046f * userScale;
        float mountY = baseHeight;
        pose.pushPose();
        // Offset in front of the body, face along body yaw, tilt back and sway on Z.
        pose.translate(facingX * forward, mountY, facingZ * forward);
        // The rotations apply in this order: yaw first, then the backward tilt, then the sway
        // about the card's own Z axis.
        pose.mulPose(new Quaternionf().rotationY(-yawToFacing).rotateX(-back).rotateZ(sway));
        if (!front) {
            pose.mulPose(new Quaternionf().rotationY((float) Math.PI)); // turn the card around toward the viewer
        }
        // Width grows from 25% to 100% as the card unfolds, and height from a 5% floor. For
        // example, unfold 0.5 gives an X factor of 0.625 and a Y factor of 0.5.
        pose.scale(scale * (0.25f + 0.75f * unfold), -scale * Math.max(0.05f, unfold), scale);
        // Full packed light keeps the hologram bright regardless of surroundings.
        int fullLight = 0x00F000F0;
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(RenderType.textBackground());
        // Z offset steps so later quads draw over earlier ones; the back face is mirrored on X.
        AtomicInteger order = new AtomicInteger();
        HoloGeometry.drawHologram((rx0, ry0, rx1, ry1, argb) -> {
            // The back view is rotated 180 degrees, so edges are negated and swapped to keep x0
            // below x1. A rect from -10 to 30 becomes -30 to 10.
            float x0 = front ? rx0 : -rx1;
            float x1 = front ? rx1 : -rx0;
            float z = -0.08f + order.getAndIncrement() * 0.00012f;
            vc.addVertex(m, x0, ry1, z).setColor(argb).setLight(fullLight);
            vc.addVertex(m, x1, ry1, z).setColor(argb).setLight(fullLight);
            vc.addVertex(m, x1, ry0, z).setColor(argb).setLight(fullLight);
            vc.addVertex(m, x0, ry0, z).setColor(argb).setLight(fullLight);
        }, status, proj, opacity, hoveredSlot, event, now, client.projectionPulseAtMs(uuid), eventMs);
        // Footer label on the front face only: the call label under the idle card, the page
        // indicator under the book.
        if (front && unfold > 0.6f) {
            Component label = null;
            float labelX = 0.0f;
            float labelY = 0.0f;
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                label = StatusText.holoCallLabel();
                // Centred horizontally on the card's origin by shifting left half the text width.
                labelX = 0.0f - font.width(label) / 2.0f;
                labelY = 17.0f;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                label = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0.0f - font.width(label) / 2.0f;
                labelY = 30.0f;
            }
            if (label != null) {
                // Alpha follows the card opacity, clamped to 8..255. For example, 0.544 gives
                // round(138.72) = 139, and 0 gives 8.
                int alpha = Math.max(8, Math.min(255, java.lang.Math.round(opacity * 255.0f)));
                int argb = (alpha << 24) | 0x00FFFFFF;
                font.drawInBatch(label, labelX, labelY, argb, false, m, buffers,
                        Font.DisplayMode.NORMAL, 0, fullLight);
            }
        }
        pose.popPose();
        ClientSide.markHoloDrawn();
    }
}
