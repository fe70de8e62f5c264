/*
 * Turns a PlayerStatus or a player name into chat components built from translation keys, so the
 * wording comes from the language files. tabSuffix wraps the same text overheadLabel returns, so
 * the overhead badge and the tab list always show the same phrase. The holo helpers replace a null
 * or empty name with "?" before it becomes a translation argument.
 */
package com.peltatix.playerstatuses.b.forge_1_19.client;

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
 * Client-side text composition for the overhead label, the tab-list suffix and the holo UI.
 */
public final class StatusText {

    private StatusText() {}

    /**
     * Overhead label text for a player's status: the activity phrase as a translatable key, followed by
     * the AFK elapsed time (or "AFK") if flagged AFK. Without an activity it falls back to the primary
     * flag's phrase; a null or NONE status returns an empty component.
     */
    public static Component overheadLabel(PlayerStatus status) {
        if(status == null || status.isNone()) return Component.m_237119_();
        // dur is only worked out when the AFK flag is set; otherwise it stays empty and is never
        // read.
        String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        if(status.activity() != Activity.NONE) {
            MutableComponent label = Component.m_237115_(status.activity().translationKey());
            // With an activity set, AFK becomes a gold suffix after the activity phrase: " · " and
            // the duration, or " · AFK" when IdleText.duration returned an empty string.
            if(status.has(StatusFlag.AFK))
                label.m_7220_(Component.m_237113_(" · " + (dur.isEmpty() ? "AFK" : dur))
                        .m_130940_(ChatFormatting.GOLD));
            return label;
        }
        StatusFlag flag = StatusIcon.primaryFlag(status);
        // Without an activity, an AFK primary flag with a non-empty duration uses the afk_time key
        // with the duration as its argument, instead of the plain flag phrase.
        if(flag == StatusFlag.AFK)
            return dur.isEmpty() ? Component.m_237115_(StatusFlag.AFK.translationKey())
                    : Component.m_237110_("gui.playerstatuses.afk_time", dur);
        return flag == null ? Component.m_237119_() : Component.m_237115_(flag.translationKey());
    }

    /**
     * The suffix appended to a player's tab-list entry: " [symbol label]" plus a symbol for every
     * secondary flag. Empty for a null or NONE status.
     */
    public static Component tabSuffix(PlayerStatus status) {
        if(status == null || status.isNone()) return Component.m_237119_();
        // One accent colour shared by the main symbol and the label; the brackets stay gray.
        Style accent = Style.f_131099_.m_131148_(TextColor.m_131266_(StatusIcon.accentRgb(status)));
        // With one secondary flag the result reads, in order: gray " [", main symbol and a space,
        // the label, a space and the secondary symbol, then gray "]".
        MutableComponent out = Component.m_237113_(" [").m_130940_(ChatFormatting.GRAY);
        out.m_7220_(Component.m_237113_(StatusIcon.symbol(status) + " ").m_6270_(accent));
        // The label goes through m_6881_ before m_6270_ applies the accent style, so it takes the
        // same colour as the main symbol.
        out.m_7220_(overheadLabel(status).m_6881_().m_6270_(accent));
        for(StatusFlag s : StatusIcon.secondaryFlags(status)) {
            // AFK is already shown in the label when an activity is set.
            if(s == StatusFlag.AFK && status.activity() != Activity.NONE) continue;
            // Symbol only, coloured by the flag's own sprite accent.
            Style secondaryStyle = Style.f_131099_.m_131148_(TextColor.m_131266_(StatusIcon.sprite(s).accentRgb()));
            // A status with no activity and only flag s is built, so StatusIcon.symbol yields the
            // symbol for that single flag.
            out.m_7220_(Component.m_237113_(" " + StatusIcon.symbol(PlayerStatus.of(com.peltatix.playerstatuses.Activity.NONE, s))).m_6270_(secondaryStyle));
        }
        out.m_7220_(Component.m_237113_("]").m_130940_(ChatFormatting.GRAY));
        return out;
    }

    /** The holo call label. */
    public static Component holoCallLabel() {
        return Component.m_237115_("gui.playerstatuses.holo.call");
    }

    /** The page indicator for the paged holo; both values are clamped to at least 1. */
    public static Component holoPageLabel(int page, int totalPages) {
        // A page of 0 or below is shown as 1, and so is a total of 0, so the indicator never reads
        // a page out of zero.
        return Component.m_237110_("gui.playerstatuses.holo.page", Math.max(1, page), Math.max(1, totalPages));
    }

    /**
     * Ping banner shown when someone pings you, naming the sender ("?" if unknown). A sanitized,
     * non-empty item hint switches to the variant that also shows the item as a translatable.
     */
    public static Component holoPingBanner(String senderName, String hintDescId) {
        String safeSender = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        // Only the sanitized string, never hintDescId itself, becomes the item's translation key.
        String cleanHint = HoloState.sanitizeDescId(hintDescId);
        if(!cleanHint.isEmpty()) return Component.m_237110_("gui.playerstatuses.holo.ping_banner_item", safeSender, Component.m_237115_(cleanHint));
        return Component.m_237110_("gui.playerstatuses.holo.ping_banner", safeSender);
    }

    /** The ping-feedback line shown to the sender, naming the target. */
    public static Component holoPingSent(String targetName) {
        String safeTarget = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return Component.m_237110_("gui.playerstatuses.holo.ping_sent", safeTarget);
    }

    /** The knock line shown to the target, naming the sender. */
    public static Component holoKnockReceived(String senderName) {
        String safeSender = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        return Component.m_237110_("gui.playerstatuses.holo.knock_received", safeSender);
    }

    /** The knock-feedback line shown to the sender, naming the target. */
    public static Component holoKnockSent(String targetName) {
        String safeTarget = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return Component.m_237110_("gui.playerstatuses.holo.knock_sent", safeTarget);
    }
}
