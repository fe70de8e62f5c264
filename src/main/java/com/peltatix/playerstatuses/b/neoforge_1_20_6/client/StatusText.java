/*
 * Builds the chat Components that describe a PlayerStatus and hologram events. overheadLabel is
 * the shared core, and tabSuffix embeds it inside the bracketed tab-list suffix so the two texts
 * always agree. All wording comes from translation keys with arguments. Name arguments fall back
 * to "?" when they are null or empty.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.client;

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
 * Resolves the player-facing text for a status.
 * Centralized so the overhead label and the tab-list suffix never diverge.
 */
public final class StatusText {
    private StatusText() {}

    /** The overhead label (activity or primary flag, with idle time when AFK). */
    public static Component overheadLabel(PlayerStatus s) {
        // Null and "none" statuses both give empty text, which callers can append with no effect.
        if (s == null || s.isNone()) return Component.empty();
        // The duration is computed only for AFK statuses and may still be empty.
        String time = s.has(StatusFlag.AFK) ? IdleText.duration(s.idleSeconds()) : "";
        if (s.activity() != Activity.NONE) {
            // AFK during an activity is a gold suffix on the same label, not a replacement.
            MutableComponent c = Component.translatable(s.activity().translationKey());
            if (s.has(StatusFlag.AFK)) {
                // When no duration string is available, the literal AFK is shown instead.
                String idle = time.isEmpty() ? "AFK" : time;
                c.append(Component.literal(" · " + idle).withStyle(ChatFormatting.GOLD));
            }
            return c;
        }
        // With no activity, the label comes from the primary flag, and AFK uses the timed form
        // when a duration exists.
        StatusFlag primary = StatusIcon.primaryFlag(s);
        if (primary == StatusFlag.AFK) {
            if (!time.isEmpty()) {
                return Component.translatable("gui.playerstatuses.afk_time", time);
            }
            return Component.translatable(StatusFlag.AFK.translationKey());
        }
        if (primary != null) {
            return Component.translatable(primary.translationKey());
        }
        // A status with neither an activity nor a primary flag falls through to empty text.
        return Component.empty();
    }

    /** The tab-list suffix: symbol and label, plus symbols for secondary flags. */
    public static Component tabSuffix(PlayerStatus s) {
        if (s == null || s.isNone()) return Component.empty();
        // One accent colour for the whole status, used for both the symbol and the label.
        Style accent = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(s)));
        MutableComponent suffix = Component.literal(" [").withStyle(ChatFormatting.GRAY);
        suffix.append(Component.literal(StatusIcon.symbol(s) + " ").setStyle(accent));
        // setStyle replaces only the copied label's root style; a sibling with its own colour,
        // such as the gold idle part, keeps it.
        suffix.append(overheadLabel(s).copy().setStyle(accent));
        for (StatusFlag secondary : StatusIcon.secondaryFlags(s)) {
            // An activity's idle time is already part of its label, so the
            // secondary AFK marker is suppressed here.
            if (secondary == StatusFlag.AFK && s.activity() != Activity.NONE) continue;
            Style flagAccent = Style.EMPTY.withColor(
                    TextColor.fromRgb(StatusIcon.sprite(secondary).accentRgb()));
            // Each secondary flag is shown as the symbol of a status holding only that flag,
            // coloured by that flag's sprite accent.
            suffix.append(Component
                    .literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, secondary)))
                    .setStyle(flagAccent));
        }
        suffix.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        return suffix;
    }

    /** The hologram call label. */
    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    /** "Page N/M" label for a multi-page hologram projection. */
    public static Component holoPageLabel(int page, int totalPages) {
        // Both numbers are raised to at least 1. Example: page 0 of 0 shows as 1/1.
        return Component.translatable("gui.playerstatuses.holo.page",
                Math.max(1, page), Math.max(1, totalPages));
    }

    /**
     * Banner text for a received hologram ping; names the hint item when a
     * valid one is given.
     */
    public static Component holoPingBanner(String senderName, String hintDescId) {
        String who = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        // HoloState.sanitizeDescId decides whether the hint is usable; an empty result selects the
        // banner without an item.
        String desc = HoloState.sanitizeDescId(hintDescId);
        if (!desc.isEmpty()) {
            return Component.translatable("gui.playerstatuses.holo.ping_banner_item",
                    who, Component.translatable(desc));
        }
        return Component.translatable("gui.playerstatuses.holo.ping_banner", who);
    }

    /** Ping confirmation for the sender. */
    public static Component holoPingSent(String targetName) {
        String who = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.ping_sent", who);
    }

    /** Knock notice for the player who was knocked. */
    public static Component holoKnockReceived(String senderName) {
        String who = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        return Component.translatable("gui.playerstatuses.holo.knock_received", who);
    }

    /** Knock confirmation for the knocking player. */
    public static Component holoKnockSent(String targetName) {
        String who = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.knock_sent", who);
    }
}
