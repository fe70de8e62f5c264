/*
 * Turns a PlayerStatus into chat Components for the overhead badge and the tab-list suffix, and
 * builds the holo message components. tabSuffix wraps overheadLabel in brackets with symbols and
 * accent colours, and both return an empty component for null or none status. The holo helpers put
 * "?" in place of a missing name and clamp page numbers to at least 1.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.client;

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

public final class StatusText {
    private StatusText() {
    }

    /**
     * An activity takes precedence: its label is shown, with AFK appended in gold; otherwise the
     * primary flag decides, and AFK shows the idle time when IdleText gives one.
     */
    public static Component overheadLabel(PlayerStatus status) {
        if (status == null || status.isNone()) {
            return Component.empty();
        }
        // The duration is computed only for AFK statuses; an empty result makes the labels fall
        // back to the plain AFK text.
        String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        if (status.activity() != Activity.NONE) {
            MutableComponent label = Component.translatable(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                String afk = dur.isEmpty() ? "AFK" : dur;
                label.append(Component.literal(" \u00b7 " + afk).withStyle(ChatFormatting.GOLD));
            }
            return label;
        }
        StatusFlag flag = StatusIcon.primaryFlag(status);
        if (flag == StatusFlag.AFK) {
            // Show the idle time when there is one.
            return dur.isEmpty() ? Component.translatable(StatusFlag.AFK.translationKey()) : Component.translatable("gui.playerstatuses.afk_time", dur);
        }
        // StatusIcon.primaryFlag may give null, which yields an empty label.
        return flag != null ? Component.translatable(flag.translationKey()) : Component.empty();
    }

    public static Component tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) {
            return Component.empty();
        }
        // One accent colour, taken from the whole status, tints both the leading symbol and the
        // label.
        Style accent = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(status)));
        MutableComponent out = Component.literal(" [").withStyle(ChatFormatting.GRAY);
        out.append(Component.literal(StatusIcon.symbol(status) + " ").setStyle(accent));
        // label in the accent colour
        out.append(overheadLabel(status).copy().setStyle(accent));
        for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
            // AFK is skipped next to an activity because overheadLabel has already appended the
            // AFK part there.
            if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) {
                continue;
            }
            Style es = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.sprite(extra).accentRgb()));
            // Each extra flag's symbol is looked up through a status holding only that flag,
            // coloured with that flag's own sprite accent.
            out.append(Component.literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra))).setStyle(es));
        }
        out.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        return out;
    }

    /** Translatable label for the holo call button. */
    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    /** Pagination label for the holographic projection; both numbers are at least 1. */
    public static Component holoPageLabel(int page, int totalPages) {
        // Zero or negative inputs are shown as 1, so page 0 of 0 reads as page 1 of 1.
        int shownPage = Math.max(1, page);
        int shownTotal = Math.max(1, totalPages);
        return Component.translatable(
            "gui.playerstatuses.holo.page",
            shownPage, shownTotal
        );
    }

    /** Banner shown when someone pings you, naming the hinted item if there is one. */
    public static Component holoPingBanner(String senderName, String hintDescId) {
        String sender = senderName == null || senderName.isEmpty() ? "?" : senderName;
        // The hint id passes through HoloState.sanitizeDescId, and an empty result chooses the
        // banner without an item.
        String hint = HoloState.sanitizeDescId(hintDescId);
        if (!hint.isEmpty()) {
            return Component.translatable("gui.playerstatuses.holo.ping_banner_item", sender, Component.translatable(hint));
        }
        return Component.translatable("gui.playerstatuses.holo.ping_banner", sender);
    }

    /** Confirmation shown after sending a ping. */
    public static Component holoPingSent(String targetName) {
        // Like the other holo messages, a null or empty name becomes "?" so the message always has
        // an argument.
        String target = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.ping_sent", target);
    }

    /** Message shown when someone knocks. */
    public static Component holoKnockReceived(String senderName) {
        String sender = senderName == null || senderName.isEmpty() ? "?" : senderName;
        return Component.translatable("gui.playerstatuses.holo.knock_received", sender);
    }

    /** Confirmation shown after sending a knock. */
    public static Component holoKnockSent(String targetName) {
        String target = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.knock_sent", target);
    }
}
