/*
 * Builds the chat components used to show player statuses: the overhead label, the bracketed
 * tab-list suffix, and short messages for projection calls, pages, pings and knocks. The tab
 * suffix embeds the overhead label, so both show the same wording, and it adds colour from
 * StatusIcon accents. The message builders replace a missing name with "?", so callers may pass
 * null.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.client;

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

/** Client-side builders for status text components. */
public final class StatusText {

    private StatusText() {}

    /** Overhead label text only; the icon glyph is not included. */
    public static Component overheadLabel(PlayerStatus status) {
        // Both null and a none status produce an empty component, so callers need no null check.
        if (status == null || status.isNone()) return Component.empty();
        // The duration is worked out only for AFK and may come back empty, in which case the plain
        // text "AFK" stands in.
        String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        if (status.activity() != Activity.NONE) {
            MutableComponent label = Component.translatable(status.activity().translationKey());
            // With an activity, AFK becomes a gold " · " continuation, such as activity label then
            // " · " and the duration.
            if (status.has(StatusFlag.AFK))
                label.append(Component.literal(" \u00b7 " + (dur.isEmpty() ? "AFK" : dur)).withStyle(ChatFormatting.GOLD));
            return label;
        }
        // With no activity, the label comes from the primary flag alone; a null flag yields empty
        // text.
        StatusFlag flag = StatusIcon.primaryFlag(status);
        if (flag == StatusFlag.AFK)
            return dur.isEmpty() ? Component.translatable(StatusFlag.AFK.translationKey())
                    : Component.translatable("gui.playerstatuses.afk_time", dur);
        return flag != null ? Component.translatable(flag.translationKey()) : Component.empty();
    }

    /** Bracketed tab-list suffix: symbol, label, then symbols of secondary flags. */
    public static Component tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) return Component.empty();
        // The symbol and label share the status accent colour, while the brackets stay gray.
        Style accent = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(status)));
        MutableComponent out = Component.literal(" [").withStyle(ChatFormatting.GRAY);
        out.append(Component.literal(StatusIcon.symbol(status) + " ").setStyle(accent));
        // Copied before restyling so the accent does not touch the component returned by
        // overheadLabel.
        out.append(overheadLabel(status).copy().setStyle(accent));
        for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
            // AFK is already shown as the activity continuation in the label.
            if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) continue;
            Style extraStyle = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.sprite(extra).accentRgb()));
            // Each extra flag's symbol is looked up as a flag-only status and coloured with that
            // flag's own accent.
            out.append(Component.literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra)))
                    .setStyle(extraStyle));
        }
        out.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        return out;
    }

    /** Projection call label ({@code gui.playerstatuses.holo.call}). */
    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    /** Projection page label; both numbers are at least 1. */
    public static Component holoPageLabel(int page, int totalPages) {
        return Component.translatable("gui.playerstatuses.holo.page",
                Math.max(1, page), Math.max(1, totalPages));
    }

    /** Incoming ping banner; falls back when sender/hint are missing. */
    public static Component holoPingBanner(String senderName, String hintDescId) {
        String safeSender = senderName == null || senderName.isEmpty() ? "?" : senderName;
        // The hint is used only after sanitizeDescId; when that gives empty text, the banner
        // without an item is used.
        String cleanHint = HoloState.sanitizeDescId(hintDescId);
        if (!cleanHint.isEmpty()) {
            return Component.translatable("gui.playerstatuses.holo.ping_banner_item",
                    safeSender, Component.translatable(cleanHint));
        }
        return Component.translatable("gui.playerstatuses.holo.ping_banner", safeSender);
    }

    /** Text for a sent ping ({@code ping_sent}). */
    public static Component holoPingSent(String targetName) {
        String safeTarget = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.ping_sent", safeTarget);
    }

    /** Text for an incoming knock ({@code knock_received}). */
    public static Component holoKnockReceived(String senderName) {
        String safeSender = senderName == null || senderName.isEmpty() ? "?" : senderName;
        return Component.translatable("gui.playerstatuses.holo.knock_received", safeSender);
    }

    /** Text for an outgoing knock ({@code knock_sent}). */
    public static Component holoKnockSent(String targetName) {
        String safeTarget = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.knock_sent", safeTarget);
    }
}
