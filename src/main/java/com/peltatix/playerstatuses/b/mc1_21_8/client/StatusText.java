/*
 * Formats a PlayerStatus as display text for the head badge, the tab list and the settings
 * preview, plus translated messages for holo calls, pages, pings and knocks. tabSuffix builds on
 * overheadLabel, so the badge and the tab-list suffix always carry the same label. All methods are
 * static and keep no state; missing names become "?".
 */
package com.peltatix.playerstatuses.b.mc1_21_8.client;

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
 * Shared status-text formatting used by every surface that renders a
 * {@link PlayerStatus}: the head badge, the tab-list suffix, and the settings
 * preview.
 */
public final class StatusText {
    private StatusText() {}

    /**
     * The text drawn on the head badge and in the settings preview:
     * <ul>
     *   <li><b>Activity set:</b> the activity name, followed by the AFK
     *       duration (or "AFK") when the player is idle.</li>
     *   <li><b>AFK only:</b> the timed AFK label when a duration is known,
     *       otherwise plain AFK.</li>
     *   <li><b>Other flags:</b> the primary flag's name.</li>
     *   <li><b>Nothing set:</b> empty.</li>
     * </ul>
     */
    public static class_2561 overheadLabel(PlayerStatus status) {
        // Null and none both give empty text, so callers need no null check before drawing.
        if (status == null || status.isNone()) return class_2561.method_43473();
        // Idle duration, only for AFK statuses.
        String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        // An activity is the label; AFK is appended after it.
        if (status.activity() != Activity.NONE) {
            // An activity takes precedence over flags: activity plus AFK reads as the activity
            // name, " · ", and then the IdleText duration, or "AFK" when that duration is empty.
            class_5250 label = class_2561.method_43471(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                String tail = dur.isEmpty() ? "AFK" : dur;
                label.method_10852(class_2561.method_43470(" · " + tail).method_27692(class_124.field_1065));
            }
            return label;
        }
        // Without an activity only the flag StatusIcon.primaryFlag picks is named; secondary flags
        // are left to tabSuffix.
        StatusFlag f = StatusIcon.primaryFlag(status);
        if (f == StatusFlag.AFK) {
            // With a known idle duration use the timed label, otherwise plain AFK.
            if (!dur.isEmpty()) {
                // The timed label receives the duration string as its argument.
                return class_2561.method_43469("gui.playerstatuses.afk_time", dur);
            }
            return class_2561.method_43471(StatusFlag.AFK.translationKey());
        }
        // No primary flag gives empty text, the same result as a status with nothing set.
        if (f != null) return class_2561.method_43471(f.translationKey());
        return class_2561.method_43473();
    }

    /**
     * The text appended to a player's tab-list name: the status symbol and
     * {@link #overheadLabel} in the status accent colour, plus a symbol for each
     * secondary flag, all inside brackets.
     */
    public static class_2561 tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) return class_2561.method_43473();
        // One accent style from StatusIcon.accentRgb colours both the symbol and the label, while
        // the brackets use a fixed class_124 colour.
        class_2583 accent = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.accentRgb(status)));
        class_5250 body = class_2561.method_43470(" [").method_27692(class_124.field_1080);
        body.method_10852(class_2561.method_43470(StatusIcon.symbol(status) + " ").method_10862(accent));
        // The label is the same text the head badge shows, restyled with the accent.
        body.method_10852(overheadLabel(status).method_27661().method_10862(accent));
        // Secondary flags get their own symbol; AFK is skipped when an activity
        // is set, since the label already carries it.
        for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
            // An AFK symbol would repeat what overheadLabel already appended after the activity,
            // so it is skipped only in that case.
            if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) continue;
            class_2583 flagStyle = class_2583.field_24360.method_27703(class_5251.method_27717(
                StatusIcon.sprite(extra).accentRgb()));
            // The symbol for each extra flag comes from a status holding only that flag, and its
            // colour from that flag's sprite.
            body.method_10852(class_2561.method_43470(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra)))
                .method_10862(flagStyle));
        }
        body.method_10852(class_2561.method_43470("]").method_27692(class_124.field_1080));
        return body;
    }

    // ----- Holo projection labels -----

    /** Label for a holo call. */
    public static class_2561 holoCallLabel() {
        return class_2561.method_43471("gui.playerstatuses.holo.call");
    }

    /** Page indicator; page and total are clamped to at least 1. */
    public static class_2561 holoPageLabel(int page, int totalPages) {
        // Clamping means page 0 of 0 renders as page 1 of 1.
        return class_2561.method_43469("gui.playerstatuses.holo.page", Math.max(1, page), Math.max(1, totalPages));
    }

    /**
     * Banner shown on the receiving end of a holo ping. Empty sender names
     * render as "?". When {@code hintDescId} sanitizes to a non-empty
     * translation key, the pointed-at thing is named as well.
     */
    public static class_2561 holoPingBanner(String senderName, String hintDescId) {
        String who = senderName == null || senderName.isEmpty() ? "?" : senderName;
        // HoloState.sanitizeDescId decides whether the hint is usable; an empty result selects the
        // shorter banner that names only the sender.
        String clean = HoloState.sanitizeDescId(hintDescId);
        if (!clean.isEmpty()) {
            return class_2561.method_43469("gui.playerstatuses.holo.ping_banner_item",
                who, class_2561.method_43471(clean));
        }
        return class_2561.method_43469("gui.playerstatuses.holo.ping_banner", who);
    }

    /** Confirmation for a ping sent to {@code targetName} ("?" when unknown). */
    public static class_2561 holoPingSent(String targetName) {
        String who = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return class_2561.method_43469("gui.playerstatuses.holo.ping_sent", who);
    }

    /** Message for a knock received from {@code senderName} ("?" when unknown). */
    public static class_2561 holoKnockReceived(String senderName) {
        String who = senderName == null || senderName.isEmpty() ? "?" : senderName;
        return class_2561.method_43469("gui.playerstatuses.holo.knock_received", who);
    }

    /** Message for a knock sent to {@code targetName} ("?" when unknown). */
    public static class_2561 holoKnockSent(String targetName) {
        String who = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return class_2561.method_43469("gui.playerstatuses.holo.knock_sent", who);
    }
}
