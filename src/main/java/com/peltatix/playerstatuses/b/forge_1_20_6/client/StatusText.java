/*
 * Turns a player's status into the chat components shown over the player and in the tab list, plus
 * the fixed messages of holographic projections. overheadLabel holds the main rules: an activity
 * takes priority over flags, and AFK is shown as a gold suffix or as its own label. tabSuffix
 * wraps that same label in a colored bracket group, so a change to the label wording shows in both
 * places. The projection helpers only fill translation keys, putting "?" in place of a missing
 * name. All methods are static and keep no state.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.client;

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
 * Builds the display {@link Component}s for a status - the overhead label, the tab-list suffix and
 * the holographic projection texts - using the translation keys.
 */
public final class StatusText {

    /**
     * Never instantiated.
     */
    private StatusText() { /* utility */ }

    /**
     * The label drawn over a player. An absent status is empty; a known activity is its label, plus
     * the away duration (or "AFK") in gold when the player is away; otherwise the primary flag's
     * label, with the duration for an away player when there is one.
     */
    public static Component overheadLabel(PlayerStatus status) {
        // A null status is treated the same as an empty one.
        if (status == null || status.isNone()) return Component.empty();
        // The duration is computed only for AFK players; an empty string means IdleText gave
        // nothing, and the checks below then fall back to a plain AFK text.
        String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        if (status.activity() != Activity.NONE) {
            MutableComponent label = Component.translatable(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                // With an activity set, AFK rides as a gold suffix.
                String afkPart = dur.isEmpty() ? "AFK" : dur;
                label.append(Component.literal(" · " + afkPart).withStyle(net.minecraft.ChatFormatting.GOLD));
            }
            return label;
        }
        // no activity: fall back to the primary flag, else nothing
        StatusFlag flag = StatusIcon.primaryFlag(status);
        if (flag == StatusFlag.AFK) {
            // The duration becomes the argument of the afk_time translation.
            if (!dur.isEmpty()) return Component.translatable("gui.playerstatuses.afk_time", dur);
            return Component.translatable(StatusFlag.AFK.translationKey());
        }
        return flag != null ? Component.translatable(flag.translationKey()) : Component.empty();
    }

    /**
     * A bracket group appended to the tab-list name: the status symbol and overhead label, followed
     * by a symbol per secondary flag, each in its own accent color, with grey brackets. An absent
     * status yields nothing.
     */
    public static Component tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) return Component.empty();
        // One accent color from the whole status is used for both the symbol and the label.
        Style accent = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(status)));
        // The leading space separates the group from the player's name, and both brackets are
        // grey.
        MutableComponent out = Component.literal(" [").withStyle(net.minecraft.ChatFormatting.GRAY);
        out.append(Component.literal(StatusIcon.symbol(status) + " ").setStyle(accent));
        // The label is copied before restyling, and only its root takes the accent; siblings with
        // their own color, such as the gold AFK suffix, keep it.
        out.append(overheadLabel(status).copy().setStyle(accent));
        for (StatusFlag f : StatusIcon.secondaryFlags(status)) {
            // With an activity set, AFK is already part of the label.
            if (f == StatusFlag.AFK && status.activity() != Activity.NONE) continue;
            Style s = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.sprite(f).accentRgb()));
            // A one-flag status with no activity is built just to look up that flag's own symbol.
            out.append(Component.literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, f))).setStyle(s));
        }
        out.append(Component.literal("]").withStyle(net.minecraft.ChatFormatting.GRAY));
        return out;
    }

    // ---- holographic projections ----

    /** The "Call" label of a projection. */
    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    /** A projection's page readout; both numbers are at least 1. */
    public static Component holoPageLabel(int page, int totalPages) {
        // A page of 0 or a negative total is shown as 1.
        return Component.translatable("gui.playerstatuses.holo.page",
                Math.max(1, page), Math.max(1, totalPages));
    }

    /** The incoming-ping banner - the sender's name, plus the pinged item's name when there is one. */
    public static Component holoPingBanner(String senderName, String hintDescId) {
        // A null or empty sender is shown as "?".
        String safeSender = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        // The item variant is used only when the cleaned id is non-empty, and that id is then used
        // as a translation key.
        String cleanHint = HoloState.sanitizeDescId(hintDescId);
        if (!cleanHint.isEmpty()) {
            return Component.translatable("gui.playerstatuses.holo.ping_banner_item",
                    safeSender, Component.translatable(cleanHint));
        }
        return Component.translatable("gui.playerstatuses.holo.ping_banner", safeSender);
    }

    /** The confirmation shown to the pinger. */
    public static Component holoPingSent(String targetName) {
        String safeTarget = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.ping_sent", safeTarget);
    }

    /** The message shown to a player who received a knock. */
    public static Component holoKnockReceived(String senderName) {
        String safeSender = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        return Component.translatable("gui.playerstatuses.holo.knock_received", safeSender);
    }

    /** The confirmation shown to the knocker. */
    public static Component holoKnockSent(String targetName) {
        String safeTarget = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.knock_sent", safeTarget);
    }
}
