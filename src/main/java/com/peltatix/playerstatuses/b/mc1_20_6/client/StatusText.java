/*
 * Builds player-facing text components for statuses and holo messages from PlayerStatus data and
 * translation keys. overheadLabel produces the core label. tabSuffix wraps that label in a
 * bracketed, accent-coloured suffix with extra flag symbols, which TabListDecorator appends to tab
 * names and the settings preview shows. The holo helpers fill translation keys with a player name
 * and substitute "?" when the name is null or empty.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.IdleText;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

/**
 * Player-facing status text.
 */
public final class StatusText {

    private StatusText() {
    }

    /**
     * Overhead label text for a status. Empty if there is nothing worth showing.
     * AFK shows the elapsed idle time when there is one.
     */
    public static class_2561 overheadLabel(PlayerStatus status) {
        // Null and empty statuses both return empty text, so callers can append the result
        // unconditionally.
        if (status == null || status.isNone()) {
            return class_2561.method_43473();
        }
        // Idle time is formatted only when the AFK flag is set; otherwise dur stays empty and is
        // never shown.
        String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        // Activity with idle shown alongside: "<activity> · <time>".
        if (status.activity() != Activity.NONE) {
            // An activity takes precedence over flags: its key leads, and AFK is appended as " · "
            // plus the time, or the word AFK when the duration is empty.
            class_5250 out = class_2561.method_43471(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                String afkPart = dur.isEmpty() ? "AFK" : dur;
                out.method_10852(class_2561.method_43470(" \u00B7 " + afkPart).method_27692(class_124.field_1065));
            }
            return out;
        }
        // Without an activity the primary flag decides. AFK uses the afk_time key with the
        // duration as its argument, or the plain AFK key if there is none, and any other flag uses
        // its own key.
        StatusFlag flag = StatusIcon.primaryFlag(status);
        if (flag == StatusFlag.AFK) {
            return dur.isEmpty() ? class_2561.method_43471(StatusFlag.AFK.translationKey())
                    : class_2561.method_43469("gui.playerstatuses.afk_time", dur);
        }
        if (flag != null) {
            return class_2561.method_43471(flag.translationKey());
        }
        // Reached when StatusIcon.primaryFlag returns null.
        return class_2561.method_43473();
    }

    /** Tab-list suffix: " [symbol label]" plus the symbols of any extra flags. */
    public static class_2561 tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) {
            return class_2561.method_43473();
        }
        // The accent of the whole status colours the main symbol and the label, while the brackets
        // use a fixed formatting colour.
        class_2583 accent = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.accentRgb(status)));
        class_5250 out = class_2561.method_43470(" [").method_27692(class_124.field_1080);
        out.method_10852(class_2561.method_43470(StatusIcon.symbol(status) + " ").method_10862(accent));
        out.method_10852(overheadLabel(status).method_27661().method_10862(accent));
        // Extra status symbols after the main one.
        for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
            // AFK is skipped only when an activity exists, because the label then already carries
            // the idle time.
            if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) {
                continue; // the time is already shown with the activity
            }
            // Each extra flag uses its own sprite's accent, and its symbol is taken from a status
            // that holds only that flag.
            var spr = StatusIcon.sprite(extra);
            class_2583 extraAccent = class_2583.field_24360.method_27703(class_5251.method_27717(spr.accentRgb()));
            out.method_10852(class_2561.method_43470(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra))).method_10862(extraAccent));
        }
        return out.method_10852(class_2561.method_43470("]").method_27692(class_124.field_1080));
    }

    /** Label for a holo call. */
    public static class_2561 holoCallLabel() {
        return class_2561.method_43471("gui.playerstatuses.holo.call");
    }

    /** Page indicator; both numbers are at least 1. */
    public static class_2561 holoPageLabel(int page, int totalPages) {
        // Only the lower bound is clamped: page 0 of 0 shows 1 of 1, while page 5 of 3 passes
        // through unchanged.
        return class_2561.method_43469("gui.playerstatuses.holo.page",
                Math.max(1, page), Math.max(1, totalPages));
    }

    /** Banner text for an incoming ping. {@code descId} may be empty/null when none was given. */
    public static class_2561 holoPingBanner(String senderName, String descId) {
        String who = senderName == null || senderName.isEmpty() ? "?" : senderName;
        // The description id is used as a translation key only if something is left after
        // HoloState.sanitizeDescId; otherwise the banner without an item is used.
        String clean = HoloState.sanitizeDescId(descId);
        if (!clean.isEmpty()) {
            return class_2561.method_43469("gui.playerstatuses.holo.ping_banner_item",
                    who, class_2561.method_43471(clean));
        }
        return class_2561.method_43469("gui.playerstatuses.holo.ping_banner", who);
    }

    /** Confirmation for a ping we just sent. */
    public static class_2561 holoPingSent(String targetName) {
        String who = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return class_2561.method_43469("gui.playerstatuses.holo.ping_sent", who);
    }

    /** Message for a knock we received. */
    public static class_2561 holoKnockReceived(String senderName) {
        String who = senderName == null || senderName.isEmpty() ? "?" : senderName;
        return class_2561.method_43469("gui.playerstatuses.holo.knock_received", who);
    }

    /** Confirmation for a knock we just sent. */
    public static class_2561 holoKnockSent(String targetName) {
        String who = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return class_2561.method_43469("gui.playerstatuses.holo.knock_sent", who);
    }
}
