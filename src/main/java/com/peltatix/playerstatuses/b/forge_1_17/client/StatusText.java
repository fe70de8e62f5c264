/*
 * Builds the chat components that show a player status: a nameplate label, a bracketed tab-list
 * suffix that embeds that label, and localized holo messages. overheadLabel picks its text by
 * priority. tabSuffix reuses that text, colours it with the status accent, and adds symbols for
 * the remaining flags. The holo helpers all replace a null or empty player name with "?" before
 * filling a translation.
 */
package com.peltatix.playerstatuses.b.forge_1_17.client;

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
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;

public final class StatusText {
    private StatusText() {}

    /** Overhead nameplate label. */
    public static Component overheadLabel(PlayerStatus st) {
        // A null or empty status gives the shared empty component, so callers can append the
        // result without a null check.
        if (st == null || st.isNone()) return TextComponent.f_131282_;
        // Idle time is only formatted for AFK statuses; for all others idle stays empty.
        String idle = st.has(StatusFlag.AFK) ? IdleText.duration(st.idleSeconds()) : "";
        // An activity outranks every flag and becomes the label. For an AFK player it is followed,
        // in gold, by " · " and the idle time, or by "AFK" when no time was formatted.
        if (st.activity() != Activity.NONE) {
            MutableComponent base = new TranslatableComponent(st.activity().translationKey());
            if (st.has(StatusFlag.AFK)) {
                String s = idle.isEmpty() ? "AFK" : idle;
                base.m_7220_(new TextComponent(" \u00b7 " + s).m_130940_(ChatFormatting.GOLD));
            }
            return base;
        }
        // Without an activity, the primary flag decides the label. For AFK, the afk_time text is
        // used when there is an idle time, and the plain AFK name otherwise.
        StatusFlag p = StatusIcon.primaryFlag(st);
        if (p == StatusFlag.AFK) {
            if (!idle.isEmpty()) return new TranslatableComponent("gui.playerstatuses.afk_time", idle);
            return new TranslatableComponent(StatusFlag.AFK.translationKey());
        }
        if (p != null) return new TranslatableComponent(p.translationKey());
        // Reached when the status is not none but primaryFlag returns null.
        return TextComponent.f_131282_;
    }

    /** Tab-list suffix. Activity leads; flags follow as compact symbols. */
    public static Component tabSuffix(PlayerStatus st) {
        if (st == null || st.isNone()) return TextComponent.f_131282_;
        // The leading symbol and the label share the status accent colour; the brackets are gray.
        Style accent = Style.f_131099_.m_131148_(TextColor.m_131266_(StatusIcon.accentRgb(st)));
        MutableComponent out = new net.minecraft.network.chat.TextComponent(" [").m_130940_(ChatFormatting.GRAY);
        out.m_7220_(new net.minecraft.network.chat.TextComponent(StatusIcon.symbol(st) + " ").m_6270_(accent));
        out.m_7220_(overheadLabel(st).m_6881_().m_6270_(accent));
        for (StatusFlag f : StatusIcon.secondaryFlags(st)) {
            // AFK is skipped when an activity is set, because overheadLabel has already appended
            // the AFK part to the activity name.
            if (f == StatusFlag.AFK && st.activity() != Activity.NONE) continue;
            Style fs = Style.f_131099_.m_131148_(TextColor.m_131266_(StatusIcon.sprite(f).accentRgb()));
            // Each other flag is shown by the symbol of a status holding only that flag, coloured
            // with that flag's sprite accent.
            out.m_7220_(new net.minecraft.network.chat.TextComponent(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, f))).m_6270_(fs));
        }
        out.m_7220_(new net.minecraft.network.chat.TextComponent("]").m_130940_(ChatFormatting.GRAY));
        return out;
    }

    public static Component holoCallLabel() {
        return new TranslatableComponent("gui.playerstatuses.holo.call");
    }

    /** Page indicator; both numbers are clamped to at least 1. */
    public static Component holoPageLabel(int page, int total) {
        // For example, page 0 of total 0 reads as 1 of 1.
        return new TranslatableComponent("gui.playerstatuses.holo.page", Math.max(1, page), Math.max(1, total));
    }

    /** Banner for a received holo ping. Names the hinted item when {@code hintDescId}
     *  is a valid description id after sanitizing. */
    public static Component holoPingBanner(String senderName, String hintDescId) {
        String who = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        // Only the sanitized id is used. When sanitizing leaves nothing, the banner omits the
        // item; otherwise the item name is a nested translation of that id.
        String descId = HoloState.sanitizeDescId(hintDescId);
        return descId.isEmpty()
                ? new TranslatableComponent("gui.playerstatuses.holo.ping_banner", who)
                : new TranslatableComponent("gui.playerstatuses.holo.ping_banner_item",
                        who, new TranslatableComponent(descId));
    }

    /** Text for an outgoing holo ping. */
    public static Component holoPingSent(String targetName) {
        String who = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return new TranslatableComponent("gui.playerstatuses.holo.ping_sent", who);
    }

    /** Text for a received knock. */
    public static Component holoKnockReceived(String senderName) {
        String who = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        return new TranslatableComponent("gui.playerstatuses.holo.knock_received", who);
    }

    /** Text for a sent knock. */
    public static Component holoKnockSent(String targetName) {
        String who = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return new TranslatableComponent("gui.playerstatuses.holo.knock_sent", who);
    }
}
