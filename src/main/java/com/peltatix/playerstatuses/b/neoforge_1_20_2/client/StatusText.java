/*
 * Static helpers that turn a PlayerStatus into chat Components. overheadLabel is the core
 * rendering, and tabSuffix wraps it with glyphs and colours for the tab list. The holo* methods
 * fill translation keys and put "?" in place of a null or empty player name.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.IdleText;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Word renderings of a {@link PlayerStatus} as {@link Component}s, used by the
 * overhead label, the tab-list suffix and the hologram messages.
 * <p>
 * The overhead label shows the activity by full word when one is active ("Driving"),
 * with an AFK part appended when the player is also idle ("Driving · 12m"), and
 * otherwise falls back to the primary flag from {@link StatusIcon#primaryFlag}.
 */
public final class StatusText {
    /**
     * Only static helpers; no instances.
     */
    private StatusText() {}

    /**
     * The overhead label. Flag precedence comes from {@link StatusIcon#primaryFlag},
     * the same rule that picks the glyph.
     */
    public static Component overheadLabel(PlayerStatus status) {
        // Null and NONE both give an empty component, so callers can append the result without
        // checking.
        if (status == null || status.isNone()) return Component.empty();
        // The idle duration is only worked out when the AFK flag is set; otherwise idle stays
        // empty.
        String idle = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        // An activity takes precedence over every flag; flags are only considered when the
        // activity is NONE.
        if (status.activity() != Activity.NONE) {
            MutableComponent out = Component.translatable(status.activity().translationKey());
            // Append the AFK time when the player is both active AND idle.
            if (status.has(StatusFlag.AFK)) {
                // When IdleText gives an empty duration, the literal "AFK" is shown after the
                // separator instead.
                String afkPart = idle.isEmpty() ? "AFK" : idle;
                out.append(Component.literal(" · " + afkPart).withStyle(ChatFormatting.GOLD));
            }
            return out;
        }
        // With no activity, the label falls back to the single flag that StatusIcon ranks first.
        StatusFlag leaf = StatusIcon.primaryFlag(status);
        if (leaf == StatusFlag.AFK) {
            // AFK with a known duration uses the afk_time key with the duration as its argument;
            // without one it uses the plain AFK name.
            return idle.isEmpty()
                ? Component.translatable(StatusFlag.AFK.translationKey())
                : Component.translatable("gui.playerstatuses.afk_time", idle);
        }
        // No primary flag gives an empty label.
        return leaf != null ? Component.translatable(leaf.translationKey()) : Component.empty();
    }

    /** " [<glyph> <label> <extra glyphs>]" suffix appended to a tab-list entry. Empty for {@link PlayerStatus#NONE}. */
    public static Component tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) return Component.empty();
        // One tint taken from the status accent colour is shared by the main glyph and the label.
        Style tint = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(status)));
        MutableComponent out = Component.literal(" [").withStyle(ChatFormatting.GRAY);
        out.append(Component.literal(StatusIcon.symbol(status) + " ").setStyle(tint));
        // setStyle on the copy replaces only the root style, so appended parts such as the gold
        // AFK time keep their own style.
        out.append(overheadLabel(status).copy().setStyle(tint));
        for (StatusFlag f : StatusIcon.secondaryFlags(status)) {
            // While an activity is present, AFK is skipped here because overheadLabel has already
            // appended the AFK time.
            if (f == StatusFlag.AFK && status.activity() != Activity.NONE) continue; // already in the label
            Style flagTint = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.sprite(f).accentRgb()));
            // Each extra flag is drawn by wrapping it in a single-flag status with no activity and
            // coloured with that flag's own sprite accent.
            out.append(Component.literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, f)))
                .setStyle(flagTint));
        }
        out.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        return out;
    }

    // --- Holographic projections --------------------------------------------------

    /** Label of the hologram call button. */
    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    /** Page indicator; both numbers are at least 1. */
    public static Component holoPageLabel(int page, int total) {
        // Both numbers are clamped to at least 1, so a page of 0 of 0 shows as 1 of 1.
        return Component.translatable("gui.playerstatuses.holo.page",
            Math.max(1, page), Math.max(1, total));
    }

    /**
     * Banner shown when a ping arrives. {@code icon} is an item description id;
     * when it is blank after sanitizing, the banner without an item is used.
     */
    public static Component holoPingBanner(String sender, String icon) {
        String who = sender != null && !sender.isEmpty() ? sender : "?";
        // The item id is sanitized first; an empty result chooses the banner without an item.
        String id = HoloState.sanitizeDescId(icon);
        return !id.isEmpty()
            ? Component.translatable("gui.playerstatuses.holo.ping_banner_item",
                who, Component.translatable(id))
            : Component.translatable("gui.playerstatuses.holo.ping_banner", who);
    }

    /** Confirmation that a ping was sent. */
    public static Component holoPingSent(String receiver) {
        String to = receiver != null && !receiver.isEmpty() ? receiver : "?";
        return Component.translatable("gui.playerstatuses.holo.ping_sent", to);
    }

    /** Message shown to the receiver of a knock. */
    public static Component holoKnockReceived(String sender) {
        String who = sender != null && !sender.isEmpty() ? sender : "?";
        return Component.translatable("gui.playerstatuses.holo.knock_received", who);
    }

    /** Confirmation shown to the sender of a knock. */
    public static Component holoKnockSent(String receiver) {
        String to = receiver != null && !receiver.isEmpty() ? receiver : "?";
        return Component.translatable("gui.playerstatuses.holo.knock_sent", to);
    }
}
