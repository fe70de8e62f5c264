/*
 * Draws a player's status card above the head, then the player's hologram projection in front of
 * the body, both as coloured quads plus text into the entity render buffers. render recovers the
 * Player from the render state and builds a camera-facing billboard for the card. It pops that
 * transform before renderHologram builds its own body-aligned frame. Both paths feed quads through
 * a callback that steps z per quad, and both report to ClientSide once drawn.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.client;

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

/**
 * 머리 위 상태 카드와 홀로그램 투영을 그린다.
 */
public final class OverheadRenderer {

    private OverheadRenderer() {
    }

    public static void render(PlayerRenderState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null) {
            return;
        }

        /* PlayerRenderState의 엔티티 id로 Player를 다시 얻는다. */
        Entity entity = mc.level.getEntity(state.id);
        // A missing entity or a non-player id ends rendering, since every status lookup below
        // needs the Player.
        if (!(entity instanceof Player player)) {
            return;
        }

        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) {
            return;
        }

        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // ICON_SCALE is a percentage; at 150 the card scale is 0.025 × 1.5 = 0.0375.
        float scale = 0.025F * (scalePct / 100.0F);

        Font font = mc.font;

        Component label = StatusText.overheadLabel(status);
        int textWidth = font.width(label);

        poseStack.pushPose();

        /* 이름표 부착점(없으면 바운딩 박스 높이) 위에 카메라를 향하도록 배치한다. */
        Vec3 att = state.nameTagAttachment != null
                ? state.nameTagAttachment
                : new Vec3(0.0, state.boundingBoxHeight, 0.0);
        // The card anchor sits half a block above the attachment point.
        poseStack.translate(att.x, att.y + 0.5D, att.z);
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative y scale flips the axis so card and text coordinates grow downward, as in
        // GUI drawing.
        poseStack.scale(scale, -scale, scale);

        boolean hasName = state.nameTag != null;
        boolean hasScore = state.scoreText != null;
        /* 이름표·점수·deadmau5 귀와 겹치지 않도록 카드를 그만큼 위로 올린다. */
        boolean hasEars = hasName && "deadmau5".equals(state.nameTag.getString());
        // Because y is flipped, negative shifts move the card up. A name with a score gives -22
        // and a name alone gives -12. The name deadmau5 without a score gives -12 - 10 = -22.
        float yShift = (hasName ? (hasScore ? -22.0F : -12.0F) : 0.0F) + (hasEars ? -10.0F : 0.0F);
        poseStack.translate(0.0F, yShift, 0.0F);

        long now = System.currentTimeMillis();

        Matrix4f mat = poseStack.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());
        /* 같은 z에서 도형끼리 깊이가 겹치지 않도록 그리는 순서대로 z를 미세하게 올린다. */
        AtomicInteger idx = new AtomicInteger();
        StatusIcon.CardLayout layout = StatusIcon.drawCard(
                (x0, y0, x1, y1, argb) -> {
                    // Worked example: the first quad sits at z -0.05 and the third at -0.05 + 2 ×
                    // 0.00015 = -0.0497, so each later layer is offset from everything drawn
                    // before it.
                    float z = -0.05F + idx.getAndIncrement() * 0.00015F;
                    vc.addVertex(mat, x0, y1, z).setColor(argb).setLight(packedLight);
                    vc.addVertex(mat, x1, y1, z).setColor(argb).setLight(packedLight);
                    vc.addVertex(mat, x1, y0, z).setColor(argb).setLight(packedLight);
                    vc.addVertex(mat, x0, y0, z).setColor(argb).setLight(packedLight);
                },
                status, textWidth, opacityPct, now);

        // An empty label draws no text; drawCard still laid out the card using a text width of
        // zero.
        if (textWidth > 0) {
            font.drawInBatch(label, layout.textX(), layout.textY(), layout.textArgb(),
                    false, mat, bufferSource, Font.DisplayMode.NORMAL, 0, packedLight);
        }

        // Popped before the hologram so its transform starts from the entity-local frame rather
        // than the rotated, flipped billboard.
        poseStack.popPose();
        ClientSide.markOverheadDrawn();

        /* 카드와 별도로 홀로그램 투영을 그린다. */
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (proj.isNone()) {
            return;
        }
        renderHologram(mc, client, player, state.bodyRot, status, proj, scalePct, opacityPct, now, poseStack, bufferSource, font);
    }

    private static void renderHologram(Minecraft mc, StatusClient client, Player player, float bodyYaw, PlayerStatus status,
                                       HoloState.Projection proj, int scalePct, int opacityPct, long now, PoseStack poseStack,
                                       MultiBufferSource bufferSource, Font font) {
        UUID playerId = player.getUUID();
        boolean sneaking = player.isDiscrete();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        // Unfold is derived from how long the projection has been shown. At or below 0.01 the
        // panel counts as collapsed, and nothing is drawn or marked.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) {
            return;
        }

        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);

        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 tells drawHologram there is no active event.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        /* 앞면 판정: 카메라가 홀로그램 평면 법선 쪽에 있는지 본다. */
        Vec3 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(player.getX(), player.getY(), player.getZ(), bodyYaw, sneaking);
        // A camera exactly on the plane gives a dot product of zero and counts as the front.
        boolean front = (cam.x - basis.cx) * basis.nx + (cam.y - basis.cy) * basis.ny + (cam.z - basis.cz) * basis.nz >= 0.0D;
        /* 뒷면에서 볼 때는 불투명도를 낮춘다. */
        float baseOpacity = opacityPct / 100.0F;
        // At 80% opacity the back view uses 0.8 × 0.68 = 0.544.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
        /* hover 슬롯 강조는 앞면에서만. */
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        /* 몸 앞쪽에 놓고 몸의 Y 회전, 고정 기울기, wobble을 적용한다. 뒷면에서 보면 Y축으로 180° 돌린다. */
        float yawRad = (float) Math.toRadians(bodyYaw);
        // fx and fz give the body's facing direction on the ground: yaw 0 gives (0, 1) along +z,
        // and yaw 90 gives (-1, 0).
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92F : 1.14F;
        /* X축 기준 12° 기울기. */
        float tiltRad = (float) Math.toRadians(12.0D);
        float baseScale = 0.0046F * (scalePct / 100.0F);

        poseStack.pushPose();
        // The panel centre sits 0.56 blocks ahead of the player position, at a height of 0.92
        // blocks when sneaking and 1.14 otherwise.
        poseStack.translate(fx * 0.56F, height, fz * 0.56F);
        // The rotations compose in order: turn with the body, tilt about the turned X axis, then
        // wobble about the panel's own Z axis.
        poseStack.mulPose(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
        if (!front) {
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
        }
        // Width keeps a quarter of its size when collapsed, while height follows unfold with a
        // 0.05 floor; at unfold 0.5 the factors are 0.625 and 0.5.
        poseStack.scale(baseScale * (0.25F + 0.75F * unfold), -baseScale * Math.max(0.05F, unfold), baseScale);

        /* 최대 밝기 조명. */
        int holoLight = 15728880;
        Matrix4f mat = poseStack.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.textBackground());
        AtomicInteger idx = new AtomicInteger();
        HoloGeometry.drawHologram(
                (rx0, ry0, rx1, ry1, argb) -> {
                    // Negating and swapping the x ends keeps x0 below x1. Combined with the 180°
                    // turn, each quad lands at the same world x as in the front view, so from
                    // behind the panel reads like the back of a pane.
                    float x0 = front ? rx0 : -rx1;
                    float x1 = front ? rx1 : -rx0;
                    float z = -0.08F + idx.getAndIncrement() * 0.00012F;
                    vc.addVertex(mat, x0, ry1, z).setColor(argb).setLight(holoLight);
                    vc.addVertex(mat, x1, ry1, z).setColor(argb).setLight(holoLight);
                    vc.addVertex(mat, x1, ry0, z).setColor(argb).setLight(holoLight);
                    vc.addVertex(mat, x0, ry0, z).setColor(argb).setLight(holoLight);
                },
                status, proj, effOpacity, hoveredSlot, activeEvent, now,
                client.projectionPulseAtMs(playerId), eventAge);

        /* 안내/페이지 텍스트: 앞면에서 충분히 펼쳐진 뒤에만. IDLE_CARD=호출 안내, BOOK=페이지 카운터. */
        if (front && unfold > 0.6F) {
            Component holoLabel = null;
            float labelX = 0.0F;
            float labelY = 0.0F;
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                labelX = -font.width(holoLabel) / 2.0F;
                labelY = 17.0F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = -font.width(holoLabel) / 2.0F;
                labelY = 30.0F;
            }
            if (holoLabel != null) {
                // Alpha follows the effective opacity clamped to 8..255; at 0.8 it is round(204.0)
                // = 204, placed in the top byte.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                font.drawInBatch(holoLabel, labelX, labelY, textArgb, false, mat, bufferSource,
                        Font.DisplayMode.NORMAL, 0, holoLight);
            }
        }

        poseStack.popPose();
        // Marked only after the whole panel and its label were emitted.
        ClientSide.markHoloDrawn();
    }
}
