/*
 * Builds the status texts shown to the player as translatable components. overheadLabel turns a
 * PlayerStatus into an activity or flag phrase, adding the AFK duration where IdleText gives one.
 * tabSuffix wraps that same label in gray brackets with the status symbol and the accent colors of
 * the primary and secondary flags. The holo helpers fill fixed translation keys and put "?" in
 * place of a null or empty player name.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.client;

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
 * Text composition for the overhead label, the TAB-list suffix and the holo
 * messages. All phrases are translatable components, localized client-side.
 */
public final class StatusText {

    private StatusText() {
    }

    /** Overhead label: the activity or flag phrase, with the AFK duration where known. */
    public static Component overheadLabel(PlayerStatus status) {
        // A null or none status gives an empty component, so callers can append the result without
        // checking.
        if (status == null || status.isNone()) return Component.empty();
        // dur stays empty unless the AFK flag is set, and IdleText may also return empty. Both
        // branches below treat an empty dur as an unknown duration.
        String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        if (status.activity() != Activity.NONE) {
            // AFK trails the activity phrase, tinted gold.
            MutableComponent label = Component.translatable(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                // With an activity the AFK part follows it, as in "<activity> · 5m", or as the
                // literal "AFK" when no duration is known.
                String afkPart = dur.isEmpty() ? "AFK" : dur;
                label.append(Component.literal(" · " + afkPart).withStyle(ChatFormatting.GOLD));
            }
            return label;
        }
        // With no activity, the text comes from the primary flag. AFK uses the afk_time key with
        // the duration when dur is not empty, and otherwise its plain flag phrase.
        StatusFlag flag = StatusIcon.primaryFlag(status);
        if (flag == StatusFlag.AFK) {
            return !dur.isEmpty()
                    ? Component.translatable("gui.playerstatuses.afk_time", dur)
                    : Component.translatable(StatusFlag.AFK.translationKey());
        }
        // No primary flag gives an empty component.
        return flag != null ? Component.translatable(flag.translationKey()) : Component.empty();
    }

    /**
     * TAB-list suffix: {@code " [" + <primary symbol + label> +
     * <" " + secondary symbol>… + "]"}. The primary part uses the status'
     * accent color; each secondary flag symbol uses its own accent.
     */
    public static Component tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) return Component.empty();
        // One accent, taken from the whole status, colors both the symbol and the label.
        Style accent = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(status)));
        MutableComponent out = Component.literal(" [").withStyle(ChatFormatting.GRAY);
        out.append(Component.literal(StatusIcon.symbol(status) + " ").setStyle(accent));
        // setStyle on the copy only replaces the root style. An appended part with its own color,
        // such as the gold AFK part, keeps that color.
        out.append(overheadLabel(status).copy().setStyle(accent));
        for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
            // The activity label already carries the AFK part — show it once.
            if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) continue;
            Style extraStyle = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.sprite(extra).accentRgb()));
            // Each secondary flag's symbol is looked up through a status that carries only that
            // flag and no activity.
            out.append(Component.literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra))).setStyle(extraStyle));
        }
        out.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        return out;
    }

    // --- Holo messages ------------------------------------------------------

    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    /** "page i/n"; both numbers are at least 1. */
    public static Component holoPageLabel(int page, int totalPages) {
        // Both values are clamped, so page 0 of 0 is shown as 1/1.
        return Component.translatable("gui.playerstatuses.holo.page",
                Math.max(1, page), Math.max(1, totalPages));
    }

    /**
     * The banner a received ping shows: with the hinted item's name when the
     * ping carried a valid one, else the bare sender line.
     */
    public static Component holoPingBanner(String senderName, String hintDescId) {
        String safeSender = (senderName != null && !senderName.isEmpty()) ? senderName : "?";
        // A sanitized hint that comes back empty picks the banner without an item. Otherwise the
        // cleaned id is shown as its own translatable name.
        String cleanHint = HoloState.sanitizeDescId(hintDescId);
        return cleanHint.isEmpty()
                ? Component.translatable("gui.playerstatuses.holo.ping_banner", safeSender)
                : Component.translatable("gui.playerstatuses.holo.ping_banner_item", safeSender,
                        Component.translatable(cleanHint));
    }

    public static Component holoPingSent(String targetName) {
        String safeTarget = (targetName != null && !targetName.isEmpty()) ? targetName : "?";
        return Component.translatable("gui.playerstatuses.holo.ping_sent", safeTarget);
    }

    public static Component holoKnockReceived(String senderName) {
        String safeSender = (senderName != null && !senderName.isEmpty()) ? senderName : "?";
        return Component.translatable("gui.playerstatuses.holo.knock_received", safeSender);
    }

    public static Component holoKnockSent(String targetName) {
        String safeTarget = (targetName != null && !targetName.isEmpty()) ? targetName : "?";
        return Component.translatable("gui.playerstatuses.holo.knock_sent", safeTarget);
    }
}
