/*
 * Draws, in world space, a status card above each player that has a status, and optionally a
 * hologram projection in front of that player. render positions and scales the pose. It lets
 * StatusIcon.drawCard lay out the card and emits each rectangle it produces as a coloured quad on
 * a plain white texture. It then draws the label, restores the pose and hands off to
 * renderHologram, which does the same through HoloGeometry.drawHologram with its own placement.
 * Each stage reports to ClientSide once it has drawn.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.text.ITextComponent;

public final class OverheadRenderer {

    
    /**
     * Every quad samples this one texture, so vertex colour alone decides what appears.
     */
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("playerstatuses", "textures/gui/white.png");

    private OverheadRenderer() {}

    
    /**
     * Forwards a partialTick of 1.0. That value is only used when the hologram interpolates the
     * player's position and yaw.
     */
    public static void render(Entity entity, boolean hasNameTag, MatrixStack poseStack, IRenderTypeBuffer bufferSource, int packedLight) {
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1.0F);
    }

    
    public static void render(Entity entity, boolean hasNameTag, MatrixStack poseStack, IRenderTypeBuffer bufferSource,
            int packedLight, float partialTick) {
        // Non-players, and players whose status is none, return before anything is drawn,
        // including the hologram.
        if (!(entity instanceof PlayerEntity)) {
            return;
        }
        PlayerEntity player = (PlayerEntity) entity;
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE).intValue();
        int opacityPct = client.settings().get(ClientSettings.OPACITY).intValue();
        // The setting is a percentage of a base of 0.025. For example, ICON_SCALE 150 gives 0.0375
        // and 50 gives 0.0125.
        float scale = 0.025F * (scalePct / 100.0F);
        FontRenderer font = mc.field_71466_p;
        ITextComponent label = StatusText.overheadLabel(status);
        int textWidth = font.func_238414_a_(label);

        poseStack.func_227860_a_();
        
        poseStack.func_227861_a_(0.0D, player.func_213302_cg() + 0.5F, 0.0D);
        poseStack.func_227863_a_(mc.func_175598_ae().func_229098_b_());
        poseStack.func_227862_a_(-scale, -scale, scale);

        // Shift above the name tag, its score line and the deadmau5 ears when present.
        boolean hasScore = hasNameTag && player.func_70068_e(mc.field_71439_g) < 100.0D && player.func_96123_co().func_96539_a(2) != null;
        boolean hasEars = hasNameTag && "deadmau5".equals(player.func_200200_C_().getString());
        // A name tag gives -12, or -22 with a score line. The extra condition adds -10, but only
        // together with a name tag. So tag plus score plus that condition gives -32, and no name
        // tag gives 0.
        float yShift = (hasNameTag ? (hasScore ? -22.0F : -12.0F) : 0.0F) + (hasEars ? -10.0F : 0.0F);
        poseStack.func_227861_a_(0.0D, yShift, 0.0D);

        long now = System.currentTimeMillis();
        Matrix4f mat = poseStack.func_227866_c_().func_227870_a_();
        IVertexBuilder vc = bufferSource.getBuffer(RenderType.func_228658_l_(WHITE_TEXTURE));
        // Each rectangle takes the next index, so its depth is 0.05 - n * 0.00015. The first is at
        // 0.05 and the third at 0.0497, which keeps rectangles drawn later separated in depth. An
        // AtomicInteger gives the lambda a counter it can change.
        java.util.concurrent.atomic.AtomicInteger idx = new java.util.concurrent.atomic.AtomicInteger();

        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            float z = 0.05F - idx.getAndIncrement() * 0.00015F;
            // Unpacks ARGB; for example, 0x80FF0000 gives a=128, r=255, g=0, b=0.
            int a = (argb >>> 24) & 0xFF;
            int r = (argb >>> 16) & 0xFF;
            int g = (argb >>> 8) & 0xFF;
            int b = argb & 0xFF;
            // Emits four vertices per rectangle. Their UVs cover the whole white texture, in the
            // order (x0,y1), (x1,y1), (x1,y0), (x0,y0).
            vc.func_227888_a_(mat, x0, y1, z).func_225586_a_(r, g, b, a).func_225583_a_(0.0F, 1.0F).func_227886_a_(packedLight).func_181675_d();
            vc.func_227888_a_(mat, x1, y1, z).func_225586_a_(r, g, b, a).func_225583_a_(1.0F, 1.0F).func_227886_a_(packedLight).func_181675_d();
            vc.func_227888_a_(mat, x1, y0, z).func_225586_a_(r, g, b, a).func_225583_a_(1.0F, 0.0F).func_227886_a_(packedLight).func_181675_d();
            vc.func_227888_a_(mat, x0, y0, z).func_225586_a_(r, g, b, a).func_225583_a_(0.0F, 0.0F).func_227886_a_(packedLight).func_181675_d();
        }, status, textWidth, opacityPct, now);
        // The label's position and colour come from the layout drawCard returned. Nothing is drawn
        // when the label's width is zero.
        if (textWidth > 0) {
            font.func_243247_a(label, layout.textX(), layout.textY(),
                    layout.textArgb(), false, mat, bufferSource, false, 0, packedLight);
        }

        // Restoring here means renderHologram starts from the pose it had before the card's
        // transforms.
        poseStack.func_227865_b_();

        ClientSide.markOverheadDrawn();

        
        
        
        
        
        // The hologram is looked up only after the card has been drawn, so it never appears
        // without a card.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct, now,
                poseStack, bufferSource, font);
        }
    }

    
    
    
    
    
    /**
     * Fades the hologram open from the time the projection was first shown. Below an unfold of
     * 0.01 it draws nothing and does not mark itself as drawn. eventAge is -1 when there is no
     * active world event.
     */
    private static void renderHologram(Minecraft mc, StatusClient client,
            PlayerEntity player, float partialTick, PlayerStatus status, HoloState.Projection proj,
            int scalePct, int opacityPct, long now, MatrixStack poseStack,
            IRenderTypeBuffer bufferSource, FontRenderer font) {
        UUID playerId = player.func_110124_au();
        boolean sneaking = player.func_226273_bm_();

        long shownSince = ClientSide.projectionShownSince(playerId, now);
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) {
            return;
        }
        
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        
        float bodyYaw = MathHelper.func_219805_h(partialTick, player.field_70760_ar, player.field_70761_aq);
        double px = MathHelper.func_219803_d(partialTick, player.field_70169_q, player.func_226277_ct_());
        double py = MathHelper.func_219803_d(partialTick, player.field_70167_r, player.func_226278_cu_());
        double pz = MathHelper.func_219803_d(partialTick, player.field_70166_s, player.func_226281_cx_());
        Vector3d cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // The camera is in front when it lies on the side the projection's normal points to.
        boolean front = (cam.field_72450_a - basis.cx) * basis.nx + (cam.field_72448_b - basis.cy) * basis.ny
                + (cam.field_72449_c - basis.cz) * basis.nz >= 0.0;
        float baseOpacity = opacityPct / 100.0F;
        // Seen from behind, opacity drops to 68%; for example, an 80% setting becomes 0.544.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;

        
        
        // Slot hover is passed on only when viewed from the front, and -1 means none.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward direction from yaw: yaw 0 gives (0, 1), and yaw 90 gives (-1, about 0). The
        // projection sits 0.56 along it, at height 1.14, or 0.92 while sneaking.
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92F : 1.14F;
        float tiltRad = (float) Math.toRadians(12.0);
        // The same scale percentage applies to a base of 0.0046; for example, 200 gives 0.0092.
        float s = 0.0046F * (scalePct / 100.0F);

        poseStack.func_227860_a_();
        
        
        
        poseStack.func_227861_a_(fx * 0.56F, height, fz * 0.56F);
        poseStack.func_227863_a_(Vector3f.field_229181_d_.func_229193_c_(-yawRad));
        poseStack.func_227863_a_(Vector3f.field_229179_b_.func_229193_c_(-tiltRad));
        if (wobbleRad != 0.0F) {
            poseStack.func_227863_a_(Vector3f.field_229183_f_.func_229193_c_(wobbleRad));
        }
        if (!front) {
            // Turn the projection around when seen from behind.
            poseStack.func_227863_a_(Vector3f.field_229181_d_.func_229193_c_((float) Math.PI));
        }
        // unfold: minimal vertical extent early on (near-flat band), scales to full card.
        poseStack.func_227862_a_(s * (0.25F + 0.75F * unfold), -s * Math.max(0.05F, unfold), s);

        int holoLight = 0x00F000F0; // fullbright
        Matrix4f mat = poseStack.func_227866_c_().func_227870_a_();
        IVertexBuilder vc = bufferSource.getBuffer(RenderType.func_228658_l_(WHITE_TEXTURE));
        java.util.concurrent.atomic.AtomicInteger idx = new java.util.concurrent.atomic.AtomicInteger();

        HoloGeometry.drawHologram((rx0, ry0, rx1, ry1, argb) -> {
            // Back face: mirror x to undo the turn above.
            float x0 = front ? rx0 : -rx1;
            float x1 = front ? rx1 : -rx0;
            // Here depth grows with index from -0.08 in steps of 0.00012, so the fifth rectangle
            // (n=4) sits at -0.07952.
            float z = -0.08F + idx.getAndIncrement() * 0.00012F;
            int a = (argb >>> 24) & 0xFF;
            int r = (argb >>> 16) & 0xFF;
            int g = (argb >>> 8) & 0xFF;
            int b = argb & 0xFF;
            vc.func_227888_a_(mat, x0, ry1, z).func_225586_a_(r, g, b, a).func_225583_a_(0.0F, 1.0F).func_227886_a_(holoLight).func_181675_d();
            vc.func_227888_a_(mat, x1, ry1, z).func_225586_a_(r, g, b, a).func_225583_a_(1.0F, 1.0F).func_227886_a_(holoLight).func_181675_d();
            vc.func_227888_a_(mat, x1, ry0, z).func_225586_a_(r, g, b, a).func_225583_a_(1.0F, 0.0F).func_227886_a_(holoLight).func_181675_d();
            vc.func_227888_a_(mat, x0, ry0, z).func_225586_a_(r, g, b, a).func_225583_a_(0.0F, 0.0F).func_227886_a_(holoLight).func_181675_d();
        }, status, proj, effOpacity, hoveredSlot, activeEvent, now,
           client.projectionPulseAtMs(playerId), eventAge);

        
        // Text labels: front side only, once the projection has mostly unfolded.
        if (front && unfold > 0.6F) {
            ITextComponent holoLabel = null;
            float labelX = 0.0F;
            float labelY = 0.0F;
            // IDLE_CARD shows the call label at y 17. BOOK shows a page label built from progress
            // and aux at y 30, but only when aux is positive. Both are centred by starting at
            // minus half the width, so a width of 40 starts at -20.
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                labelX = -font.func_238414_a_(holoLabel) / 2.0F;
                labelY = 17.0F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = -font.func_238414_a_(holoLabel) / 2.0F;
                labelY = 30.0F;
            }
            if (holoLabel != null) {
                // Alpha is clamped to 8..255. For example, opacity 0.544 gives round(138.72) =
                // 139, and opacity 0 still gives 8.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                font.func_243247_a(holoLabel, labelX, labelY,
                        textArgb, false, mat, bufferSource, false, 0, holoLight);
            }
        }

        poseStack.func_227865_b_();
        // Reached only after a full draw. The early unfold return skips this call.
        ClientSide.markHoloDrawn();
    }

}
