/*
 * Builds the chat components shown for a player's status. overheadLabel turns the activity, the
 * AFK flag and the idle time into nametag text, and tabSuffix wraps that same label with symbols
 * and accent colors for the tab list. The holo helpers fill translation keys, showing "?" for a
 * missing name and raising page numbers to at least 1.
 */
package com.peltatix.playerstatuses.b.forge_26.client;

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

/** The loader-native wording + the tab-list marker. */
public final class StatusText {

    private StatusText() {
    }

    /**
     * The overhead nametag label:
     *   activity              its localized label (+ " · AFK" or the idle time when AFK)
     *   AFK only              the idle time, or the plain AFK label
     *   single non-AFK flag   its localized label
     */
    public static Component overheadLabel(PlayerStatus st) {
        // A null or empty status yields an empty component, which callers can append without
        // checking.
        if (st == null || st.isNone()) return Component.empty();
        // Idle text is computed only for AFK; an empty string means there is no duration to show.
        String dur = st.has(StatusFlag.AFK) ? IdleText.duration(st.idleSeconds()) : "";
        if (st.activity() != Activity.NONE) {
            MutableComponent out = Component.translatable(st.activity().translationKey());
            if (st.has(StatusFlag.AFK)) {
                // An activity with AFK appends " · " and the duration in gold, or the literal AFK
                // when no duration is available.
                String afkPart = dur.isEmpty() ? "AFK" : dur;
                out.append(Component.literal(" · " + afkPart).withStyle(ChatFormatting.GOLD));
            }
            return out;
        }
        // Without an activity, the primary flag chosen by StatusIcon sets the label; if there is
        // no primary flag, the result is empty.
        StatusFlag primary = StatusIcon.primaryFlag(st);
        if (primary == StatusFlag.AFK) {
            return dur.isEmpty()
                ? Component.translatable(StatusFlag.AFK.translationKey())
                : Component.translatable("gui.playerstatuses.afk_time", dur);
        }
        return primary != null
            ? Component.translatable(primary.translationKey())
            : Component.empty();
    }

    /**
     * The tab-list suffix appended after the name: symbol and label in the status accent,
     * followed by the symbols of secondary flags, each in its own accent.
     */
    public static Component tabSuffix(PlayerStatus st) {
        if (st == null || st.isNone()) return Component.empty();
        // One accent color for the whole status, shared by the symbol and the label, while the
        // brackets stay gray.
        Style base = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(st)));
        MutableComponent out = Component.literal(" [").withStyle(ChatFormatting.GRAY);
        out.append(Component.literal(StatusIcon.symbol(st) + " ").setStyle(base));
        // Copied so the label itself is not restyled; setStyle sets only the root style, so
        // appended parts such as the gold AFK text keep their own.
        out.append(overheadLabel(st).copy().setStyle(base));
        for (StatusFlag flag : StatusIcon.secondaryFlags(st)) {
            // with an activity, AFK already appears in the main label
            if (flag == StatusFlag.AFK && st.activity() != Activity.NONE) continue;
            Style printedStyle = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.sprite(flag).accentRgb()));
            // Each secondary flag is shown as the symbol of a status holding only that flag,
            // colored with that flag's sprite accent.
            out.append(Component.literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, flag)))
                    .setStyle(printedStyle));
        }
        out.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        return out;
    }

    /** The holo call header label. */
    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    /** "page/total" label; both numbers are at least 1. */
    public static Component holoPageLabel(int page, int totalPages) {
        // Both numbers are raised to at least 1, so page 0 of 0 reads as 1/1.
        return Component.translatable("gui.playerstatuses.holo.page", Math.max(1, page), Math.max(1, totalPages));
    }

    /** Ping banner naming the sender (+ the wanted item's translated name when a valid
     *  description id is given). */
    public static Component holoPingBanner(String senderName, String hintDescId) {
        // A null or empty sender shows as "?".
        String who = senderName == null || senderName.isEmpty() ? "?" : senderName;
        String hint = HoloState.sanitizeDescId(hintDescId);
        // An empty result from sanitizeDescId means there is no usable item id, so the plain
        // banner is used.
        if (!hint.isEmpty()) {
            return Component.translatable("gui.playerstatuses.holo.ping_banner_item", who, Component.translatable(hint));
        }
        return Component.translatable("gui.playerstatuses.holo.ping_banner", who);
    }

    /** The sender's confirmation line for a ping. */
    public static Component holoPingSent(String targetName) {
        String who = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.ping_sent", who);
    }

    /** The receiver's line for a knock. */
    public static Component holoKnockReceived(String senderName) {
        String who = senderName == null || senderName.isEmpty() ? "?" : senderName;
        return Component.translatable("gui.playerstatuses.holo.knock_received", who);
    }

    public static Component holoKnockSent(String targetName) {
        String who = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.knock_sent", who);
    }
}
