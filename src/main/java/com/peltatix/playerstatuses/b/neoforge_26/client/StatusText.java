/*
 * Static helpers that turn a PlayerStatus into chat Components. overheadLabel builds the activity
 * or flag label, and tabSuffix wraps that same label in brackets with coloured symbols, so the two
 * always agree. The hologram helpers fill translation keys and replace a null or empty player name
 * with "?".
 */
package com.peltatix.playerstatuses.b.neoforge_26.client;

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
 * Status → display text: the overhead label, the tab-list suffix and the
 * hologram messages.
 */
public final class StatusText {

    private StatusText() {
    }

    /** The overhead label: the activity (with AFK time), or the primary flag's label. */
    public static Component overheadLabel(PlayerStatus status) {
        // A null status is treated like an empty one and yields an empty component.
        if (status == null || status.isNone()) {
            return Component.empty();
        }
        // The idle duration is only computed when the AFK flag is set; the empty-string checks
        // below handle the case where IdleText returns nothing.
        String dur = status.has(StatusFlag.AFK)
                ? IdleText.duration(status.idleSeconds()) : "";
        if (status.activity() != Activity.NONE) {
            MutableComponent label = Component.translatable(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                // The result is the activity name followed by " · " and either the duration or the
                // literal AFK, all in gold.
                label.append(Component.literal(" · " + (dur.isEmpty() ? "AFK" : dur))
                        .withStyle(ChatFormatting.GOLD));
            }
            return label;
        }
        // No activity: label by the primary flag.
        StatusFlag flag = StatusIcon.primaryFlag(status);
        if (flag == StatusFlag.AFK) {
            // With a duration, the timed AFK key receives it as its argument; otherwise the plain
            // AFK label is used.
            return !dur.isEmpty()
                    ? Component.translatable("gui.playerstatuses.afk_time", dur)
                    : Component.translatable(StatusFlag.AFK.translationKey());
        }
        return flag != null ? Component.translatable(flag.translationKey()) : Component.empty();
    }

    /** The tab-list suffix: {@code " [symbol label extras]"}, styled in the accent color, the brackets grey. */
    public static Component tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) {
            return Component.empty();
        }
        // One accent colour is shared by the main symbol and the label.
        Style accent = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(status)));
        MutableComponent out = Component.literal(" [").withStyle(ChatFormatting.GRAY);
        out.append(Component.literal(StatusIcon.symbol(status) + " ").setStyle(accent));
        // setStyle sets only the root style of the copied label, so the gold AFK sibling that
        // overheadLabel may append keeps its own colour.
        out.append(overheadLabel(status).copy().setStyle(accent));
        // Extra flags as symbols in their own colors. AFK is skipped when an
        // activity is present, since the label already carries it.
        for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
            if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) {
                continue;
            }
            // Each extra flag is coloured by its own sprite accent, not by the status accent.
            Style extraStyle = Style.EMPTY.withColor(
                    TextColor.fromRgb(StatusIcon.sprite(extra).accentRgb()));
            // The symbol is taken from a status that holds only this flag, so it matches that flag
            // on its own.
            out.append(Component.literal(" "
                    + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra)))
                    .setStyle(extraStyle));
        }
        out.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        return out;
    }

    /** Hologram call label. */
    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    /** Hologram page indicator; both numbers are at least 1. */
    public static Component holoPageLabel(int page, int totalPages) {
        // Both numbers are raised to at least 1, so page 0 of 0 shows as page 1 of 1; nothing
        // checks that page is at most totalPages.
        return Component.translatable("gui.playerstatuses.holo.page",
                Math.max(1, page), Math.max(1, totalPages));
    }

    /** Banner for a holo ping -- the sender's name; an item hint names the item. */
    public static Component holoPingBanner(String senderName, String hintDescId) {
        String safeSender = senderName == null || senderName.isEmpty() ? "?" : senderName;
        // An empty sanitized id selects the banner without an item; otherwise the id is used as a
        // translation key for the item's name.
        String clean = HoloState.sanitizeDescId(hintDescId);
        if (!clean.isEmpty()) {
            return Component.translatable("gui.playerstatuses.holo.ping_banner_item",
                    safeSender, Component.translatable(clean));
        }
        return Component.translatable("gui.playerstatuses.holo.ping_banner", safeSender);
    }

    /** Confirmation that a holo ping was sent to a target. */
    public static Component holoPingSent(String targetName) {
        // The same "?" substitution is applied to every name passed to a holo message.
        String safeTarget = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.ping_sent", safeTarget);
    }

    /** Notice that a player knocked. */
    public static Component holoKnockReceived(String senderName) {
        String safeSender = senderName == null || senderName.isEmpty() ? "?" : senderName;
        return Component.translatable("gui.playerstatuses.holo.knock_received", safeSender);
    }

    /** Confirmation that you knocked at a player. */
    public static Component holoKnockSent(String targetName) {
        String safeTarget = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.knock_sent", safeTarget);
    }
}
