/*
 * Turns a player status into chat components: the overhead label, the tab-list suffix, and the
 * hologram prompt, page caption and ping/knock messages. tabSuffix builds on overheadLabel and
 * skips the AFK secondary symbol whenever the label already carries the idle part. The messages
 * replace a null or empty player name with "?" before it goes into a translation.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11.client;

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
 * Renders {@link PlayerStatus} to user-facing {@link net.minecraft.network.chat.Component}s:
 * the overhead label, the tab-list suffix and the hologram messages.
 *
 * <p>An AFK status may carry an activity alongside the {@code AFK} flag; in that case the
 * label shows the activity followed by the idle duration.</p>
 */
public final class StatusText {
    private StatusText() {}

    /** Overhead label — the text shown next to the status sprite. */
    public static Component overheadLabel(PlayerStatus s) {
        if (s == null || s.isNone()) return Component.empty();
        // dur is empty unless the AFK flag is set. Any empty duration falls back to the plain AFK
        // wording in the branches below.
        String dur = s.has(StatusFlag.AFK) ? IdleText.duration(s.idleSeconds()) : "";
        // Activity present → "<activity> · <dur>" (or "· AFK" without a duration) when idle,
        // plain "<activity>" when not.
        if (s.activity() != Activity.NONE) {
            MutableComponent label = Component.translatable(s.activity().translationKey());
            if (s.has(StatusFlag.AFK)) {
                String afkPart = dur.isEmpty() ? "AFK" : dur;
                label.append(Component.literal(" \u00b7 " + afkPart).withStyle(ChatFormatting.GOLD));
            }
            return label;
        }
        // Without an activity the primary flag decides the label.
        StatusFlag primary = StatusIcon.primaryFlag(s);
        // AFK without an activity shows the bare AFK label when there is no duration text, and
        // otherwise the afk_time key with the duration as its argument.
        if (primary == StatusFlag.AFK) {
            return dur.isEmpty()
                    ? Component.translatable(StatusFlag.AFK.translationKey())
                    : Component.translatable("gui.playerstatuses.afk_time", dur);
        }
        // A non-none status whose primaryFlag is null yields an empty label.
        if (primary != null) return Component.translatable(primary.translationKey());
        return Component.empty();
    }

    /**
     * Tab-list suffix appended to the player's name: {@code [<symbol> <label>]} in the
     * status accent colour, followed by the symbols of any secondary flags in their own
     * colours, with grey brackets.
     */
    public static Component tabSuffix(PlayerStatus s) {
        if (s == null || s.isNone()) return Component.empty();
        Style accent = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(s)));
        MutableComponent out = Component.literal(" [").withStyle(ChatFormatting.GRAY);
        // Primary symbol + label, tinted to the accent.
        out.append(Component.literal(StatusIcon.symbol(s) + " ").setStyle(accent));
        // The label is copied and only its top-level style is replaced with the accent. The gold
        // AFK part appended as a sibling in overheadLabel keeps its own colour.
        out.append(overheadLabel(s).copy().setStyle(accent));
        // Secondary flags, each in its own colour. When an activity is set, AFK is already
        // part of the label (see overheadLabel), so it is not repeated here.
        for (StatusFlag extra : StatusIcon.secondaryFlags(s)) {
            if (extra == StatusFlag.AFK && s.activity() != Activity.NONE) continue;
            Style extraStyle = Style.EMPTY.withColor(TextColor.fromRgb(
                    StatusIcon.sprite(extra).accentRgb()));
            // Each secondary symbol is looked up by wrapping the flag in a one-flag status with no
            // activity.
            out.append(Component.literal(" " + StatusIcon.symbol(
                    PlayerStatus.of(Activity.NONE, extra))).setStyle(extraStyle));
        }
        out.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        return out;
    }

    /** Hologram "Call" prompt. */
    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    /** Hologram page caption; both numbers are at least 1. */
    public static Component holoPageLabel(int page, int total) {
        // Values below 1 are raised to 1, so page 0 of 0 reads as 1 of 1. A page above the total
        // is not lowered.
        return Component.translatable("gui.playerstatuses.holo.page",
                Integer.valueOf(Math.max(1, page)), Integer.valueOf(Math.max(1, total)));
    }

    /**
     * Banner shown to a player who just received a hologram ping. A valid hint
     * descriptionId is resolved client-side and included in the banner.
     */
    public static Component holoPingBanner(String senderName, String hintDescriptionId) {
        String safeSender = senderName == null || senderName.isEmpty() ? "?" : senderName;
        // The hint id is passed through sanitizeDescId and used as a translation key only when the
        // result is non-empty; otherwise the banner without an item is built.
        String safeHint = HoloState.sanitizeDescId(hintDescriptionId);
        if (!safeHint.isEmpty()) {
            return Component.translatable("gui.playerstatuses.holo.ping_banner_item",
                    safeSender, Component.translatable(safeHint));
        }
        return Component.translatable("gui.playerstatuses.holo.ping_banner", safeSender);
    }

    /** Confirmation on the sender's side. */
    public static Component holoPingSent(String targetName) {
        // A null or empty name becomes "?" so the translation always gets an argument.
        String safe = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.ping_sent", safe);
    }

    /** Banner shown to a target who just received a holo-knock. */
    public static Component holoKnockReceived(String senderName) {
        String safeSender = senderName == null || senderName.isEmpty() ? "?" : senderName;
        return Component.translatable("gui.playerstatuses.holo.knock_received", safeSender);
    }

    /** Confirmation on the sender's side. */
    public static Component holoKnockSent(String targetName) {
        String safeTarget = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.knock_sent", safeTarget);
    }
}
