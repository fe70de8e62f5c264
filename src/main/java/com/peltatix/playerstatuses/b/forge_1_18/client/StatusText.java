/*
 * Turns a PlayerStatus into the chat components shown above players and in the tab list, and
 * builds the fixed messages for hologram calls, pages, pings and knocks. overheadLabel gives the
 * base text; tabSuffix wraps the same label with symbols and colors from StatusIcon, and both
 * TabListDecorator and the settings preview append that suffix after a name. The holo methods are
 * independent: each fills one translation key with a name or number, putting "?" in place of a
 * null or empty name.
 */
package com.peltatix.playerstatuses.b.forge_1_18.client;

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

/**
 * The texts a status produces, in one place.
 */
public final class StatusText {

    private StatusText() {}

    /**
     * The label shown above a player: the activity name (with the AFK part
     * appended), the AFK duration, or a flag's own translation.
     */
    public static Component overheadLabel(PlayerStatus status) {
        // Null and no-status both return the shared empty component, so callers can append the
        // result without checking.
        if (status == null || status.isNone()) {
            return TextComponent.f_131282_;
        }
        // The duration is worked out once for both branches below; without the AFK flag it stays
        // empty and is never read.
        String idle = status.has(StatusFlag.AFK)
                ? IdleText.duration(status.idleSeconds()) : "";
        if (status.activity() != Activity.NONE) {
            TranslatableComponent label = new TranslatableComponent(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                // IdleText.duration may give an empty string, in which case the separator is
                // followed by the plain word AFK.
                String frame = idle.isEmpty() ? "AFK" : idle;
                label.m_7220_(new TextComponent(" \u00b7 " + frame).m_130940_(ChatFormatting.GOLD));
            }
            return label;
        }
        // With no activity the label comes from StatusIcon.primaryFlag; AFK is the only flag that
        // can carry a time, passed as the argument of its own key.
        StatusFlag flag = StatusIcon.primaryFlag(status);
        if (flag == StatusFlag.AFK) {
            return idle.isEmpty()
                    ? new TranslatableComponent(StatusFlag.AFK.translationKey())
                    : new TranslatableComponent("gui.playerstatuses.afk_time", idle);
        }
        if (flag != null) {
            return new TranslatableComponent(flag.translationKey());
        }
        // Reached when primaryFlag yields null.
        return TextComponent.f_131282_;
    }

    /**
     * The tab-list suffix for this status: the status symbol and label in
     * gray brackets, followed by the symbols of the secondary flags.
     *
     * @return the suffix, or empty
     */
    public static Component tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) {
            return TextComponent.f_131282_;
        }
        // The symbol and label share one accent color taken from the whole status, while each
        // extra flag below is colored from its own sprite.
        Style accent = Style.f_131099_.m_131148_(TextColor.m_131266_(StatusIcon.accentRgb(status)));
        MutableComponent out = new TextComponent(" [").m_130940_(ChatFormatting.GRAY);
        out.m_7220_(new TextComponent(StatusIcon.symbol(status) + " ").m_6270_(accent));
        // The label is the same text overheadLabel gives, so the tab row and the overhead badge
        // always agree.
        out.m_7220_(overheadLabel(status).m_6881_().m_6270_(accent));
        for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
            // AFK already shows in the label next to the activity
            if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) {
                continue;
            }
            Style extraStyle = Style.f_131099_.m_131148_(TextColor.m_131266_(StatusIcon.sprite(extra).accentRgb()));
            // A flag's symbol is looked up by wrapping that flag alone in a status with no
            // activity.
            out.m_7220_(new TextComponent(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra)))
                    .m_6270_(extraStyle));
        }
        out.m_7220_(new TextComponent("]").m_130940_(ChatFormatting.GRAY));
        return out;
    }

    // === hologram projections ===================================================

    /** The call label on a projection. */
    public static Component holoCallLabel() {
        return new TranslatableComponent("gui.playerstatuses.holo.call");
    }

    /** The page counter text; both numbers are at least 1. */
    public static Component holoPageLabel(int page, int totalPages) {
        // Values below 1 are raised to 1, so page 0 of 0 reads as page 1 of 1.
        return new TranslatableComponent("gui.playerstatuses.holo.page",
                Math.max(1, page), Math.max(1, totalPages));
    }

    /**
     * The ping banner, optionally naming an item.
     *
     * @param hintDescId an item descriptionId or null
     */
    public static Component holoPingBanner(String senderName, String hintDescId) {
        // A null or empty sender name becomes "?" so the banner never shows a blank name.
        String from = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        // the hint is sanitized before it is used as a translation key
        String key = HoloState.sanitizeDescId(hintDescId);
        // An empty sanitized key gives the banner without an item name.
        if (!key.isEmpty()) {
            return new TranslatableComponent("gui.playerstatuses.holo.ping_banner_item",
                    from, new TranslatableComponent(key));
        }
        return new TranslatableComponent("gui.playerstatuses.holo.ping_banner", from);
    }

    /** The sender's confirmation that a ping was sent. */
    public static Component holoPingSent(String targetName) {
        String to = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return new TranslatableComponent("gui.playerstatuses.holo.ping_sent", to);
    }

    /** A knock received on your own projection. */
    public static Component holoKnockReceived(String fromName) {
        String from = (fromName == null || fromName.isEmpty()) ? "?" : fromName;
        return new TranslatableComponent("gui.playerstatuses.holo.knock_received", from);
    }

    /** The knocker's own confirmation. */
    public static Component holoKnockSent(String targetName) {
        String to = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return new TranslatableComponent("gui.playerstatuses.holo.knock_sent", to);
    }
}
