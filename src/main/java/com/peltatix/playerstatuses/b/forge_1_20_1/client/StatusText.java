/*
 * Turns a PlayerStatus into chat Components. overheadLabel yields the activity or primary-flag
 * text with an optional AFK duration. tabSuffix wraps that same label, plus the status symbol and
 * secondary-flag symbols, in grey brackets for the tab list. The holo helpers build translated
 * messages and put "?" in place of a null or empty name. Everything is static and holds no state.
 */
package com.peltatix.playerstatuses.b.forge_1_20_1.client;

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

/** Status-to-text helpers used for nametags, the tab list and the settings screen's preview. */
public final class StatusText {
    private StatusText() {}

    /** Tab-list suffix: grey brackets around the accent-coloured symbol and label, followed by the
     *  symbols of the secondary flags. */
    public static Component tabSuffix(PlayerStatus status) {
        // Null and NONE both give an empty component, so callers can append the result without
        // checking.
        if (status == null || status.isNone()) return Component.m_237119_();
        Style accent = Style.f_131099_.m_131148_(TextColor.m_131266_(StatusIcon.accentRgb(status)));
        MutableComponent mc = Component.m_237113_(" [").m_130940_(ChatFormatting.GRAY);
        // The trailing space separates the symbol from the label that follows.
        mc.m_7220_(Component.m_237113_(StatusIcon.symbol(status) + " ").m_6270_(accent));
        mc.m_7220_(overheadLabel(status).m_6881_().m_6270_(accent));
        // Secondary flags get their own accent colours; AFK is skipped when the activity label already shows it.
        for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
            // For example, a status with an activity and AFK already reads "activity · duration"
            // in the label, so a separate AFK symbol would repeat it.
            if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) continue;
            Style ex = Style.f_131099_.m_131148_(TextColor.m_131266_(StatusIcon.sprite(extra).accentRgb()));
            // Each extra flag is drawn with the symbol of a status holding only that flag and no
            // activity.
            mc.m_7220_(Component.m_237113_(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra))).m_6270_(ex));
        }
        mc.m_7220_(Component.m_237113_("]").m_130940_(ChatFormatting.GRAY));
        return mc;
    }

    /** The text drawn above a player’s head: activity first (with an AFK time suffix when both), or
     *  the primary flag, or nothing when the status is NONE. */
    public static Component overheadLabel(PlayerStatus status) {
        if (status == null || status.isNone()) return Component.m_237119_();
        // Empty both when the status is not AFK and when IdleText.duration returns an empty
        // string; the branches below fall back to plain AFK wording in the second case.
        String afkDuration = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        if (status.activity() != Activity.NONE) {
            MutableComponent out = Component.m_237115_(status.activity().translationKey());
            // Appends a gold " · " and the duration, or " · AFK" when no duration text is
            // available.
            if (status.has(StatusFlag.AFK))
                out.m_7220_(Component.m_237113_(" · " + (afkDuration.isEmpty() ? "AFK" : afkDuration)).m_130940_(ChatFormatting.GOLD));
            return out;
        }
        // primaryFlag may be null, which leads to an empty component at the end.
        StatusFlag f = StatusIcon.primaryFlag(status);
        if (f == StatusFlag.AFK) {
            // With a duration the afk_time key takes it as an argument; without one, the flag's
            // own translation is used.
            return afkDuration.isEmpty()
                    ? Component.m_237115_(StatusFlag.AFK.translationKey())
                    : Component.m_237110_("gui.playerstatuses.afk_time", afkDuration);
        }
        return f != null ? Component.m_237115_(f.translationKey()) : Component.m_237119_();
    }

    /** Label for a holo call. */
    public static Component holoCallLabel() {
        return Component.m_237115_("gui.playerstatuses.holo.call");
    }

    /** Page marker; both numbers are clamped to at least 1. */
    public static Component holoPageLabel(int page, int pageCount) {
        return Component.m_237110_("gui.playerstatuses.holo.page", Math.max(1, page), Math.max(1, pageCount));
    }

    /** Banner for a coop ping from {@code senderName}. With a non-empty sanitized {@code hintDescId}
     *  the banner also names that item; otherwise the plain banner is used. */
    public static Component holoPingBanner(String senderName, String hintDescId) {
        String name = senderName == null || senderName.isEmpty() ? "?" : senderName;
        String desc = HoloState.sanitizeDescId(hintDescId);
        if (!desc.isEmpty())
            return Component.m_237110_("gui.playerstatuses.holo.ping_banner_item",
                    name, Component.m_237115_(desc));
        return Component.m_237110_("gui.playerstatuses.holo.ping_banner", name);
    }

    /**
     * Confirmation naming the ping's target, with "?" for a null or empty name.
     */
    public static Component holoPingSent(String target) {
        String name = target == null || target.isEmpty() ? "?" : target;
        return Component.m_237110_("gui.playerstatuses.holo.ping_sent", name);
    }

    /** Message on the receiver side of a knock, naming the sender. */
    public static Component holoKnockReceived(String crafter) {
        // A null or empty sender becomes "?".
        String name = crafter == null || crafter.isEmpty() ? "?" : crafter;
        return Component.m_237110_("gui.playerstatuses.holo.knock_received", name);
    }

    /** Confirmation on the knocker's side, naming the target. */
    public static Component holoKnockSent(String target) {
        String name = target == null || target.isEmpty() ? "?" : target;
        return Component.m_237110_("gui.playerstatuses.holo.knock_sent", name);
    }
}
