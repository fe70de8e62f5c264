/*
 * Turns a PlayerStatus into text components. overheadLabel picks a single label: an activity wins
 * and carries AFK as an appended note, otherwise the primary flag is used, with the idle time for
 * AFK. tabSuffix wraps that label, the status symbol and the secondary flags' symbols in a
 * bracketed, accent-coloured suffix, which the settings preview and TabListDecorator append to a
 * name. The holo helpers build translatable banners and put "?" in place of a missing or empty
 * name.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.client;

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

/** Tag / chat / tab-list components for a status, built from pure-core labels. */
public final class StatusText {
    private StatusText() {}

    /** Text shown in the overhead label. */
    public static class_2561 overheadLabel(PlayerStatus status) {
        // Null or empty status yields an empty component, so callers can append the result
        // unconditionally.
        if (status == null || status.isNone()) return class_2561.method_43473();
        // The idle duration is computed only when AFK is set and is otherwise an empty string.
        String idle = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";

        // An activity combos with (and overrides) AFK; the idle timer rides the same label.
        if (status.activity() != Activity.NONE) {
            class_5250 label = class_2561.method_43471(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                // Example: an activity with AFK and a non-empty duration reads as the activity
                // label, then " · ", then the duration; with an empty duration the literal "AFK"
                // is appended instead.
                label.method_10852(class_2561.method_43470(" · " + (idle.isEmpty() ? "AFK" : idle))
                        .method_27692(class_124.field_1065));
            }
            return label;
        }
        // Without an activity, StatusIcon.primaryFlag decides; AFK with a known duration uses the
        // afk_time key, and a null primary gives empty text.
        StatusFlag primary = StatusIcon.primaryFlag(status);
        if (primary == StatusFlag.AFK && !idle.isEmpty()) {
            return class_2561.method_43469("gui.playerstatuses.afk_time", idle);
        }
        return primary != null ? class_2561.method_43471(primary.translationKey()) : class_2561.method_43473();
    }

    /** Styled bracketed icon row for the tab list. */
    public static class_2561 tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) return class_2561.method_43473();
        // The icon and label share the status accent colour, while the brackets keep a fixed
        // formatting.
        class_2583 style = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.accentRgb(status)));
        class_5250 out = class_2561.method_43470(" [").method_27692(class_124.field_1080);

        out.method_10852(class_2561.method_43470(StatusIcon.symbol(status) + " ").method_10862(style));
        // The label is a copy restyled with the accent, so tab entries match the overhead colour.
        out.method_10852(overheadLabel(status).method_27661().method_10862(style));

        // AFK folded into an activity is already in the label; only show it alone as a flag.
        for (StatusFlag s : StatusIcon.secondaryFlags(status)) {
            // The check uses activity() instead of a flag test because overheadLabel already
            // appended AFK whenever there is an activity.
            if (s == StatusFlag.AFK && status.activity() != Activity.NONE) continue;
            class_2583 secondaryStyle = class_2583.field_24360
                    .method_27703(class_5251.method_27717(StatusIcon.sprite(s).accentRgb()));
            // Wrapping the flag alone in PlayerStatus.of(Activity.NONE, s) makes StatusIcon.symbol
            // return that flag's own symbol, coloured by its sprite's accent.
            out.method_10852(class_2561.method_43470(" " + StatusIcon.symbol(
                    PlayerStatus.of(Activity.NONE, s)))
                    .method_10862(secondaryStyle));
        }
        out.method_10852(class_2561.method_43470("]").method_27692(class_124.field_1080));
        return out;
    }

    /** "HOLO-CALL" label above a hologram's head. */
    public static class_2561 holoCallLabel() {
        return class_2561.method_43471("gui.playerstatuses.holo.call");
    }

    /** Page indicator under the hologram ("Page 2/3"). */
    public static class_2561 holoPageLabel(int page, int totalPages) {
        // Both numbers are raised to at least 1: page 0 of 0 becomes 1/1. There is no upper clamp,
        // so page may exceed totalPages.
        return class_2561.method_43469("gui.playerstatuses.holo.page", Math.max(1, page), Math.max(1, totalPages));
    }

    /** Banner shown to a receiver when a card ping arrives; names the item when a hint is given. */
    public static class_2561 holoPingBanner(String senderName, String hintDescId) {
        String n = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        // An empty result after sanitizeDescId selects the plain banner; otherwise the sanitized
        // key is shown as a translated item name.
        String key = HoloState.sanitizeDescId(hintDescId);
        if (!key.isEmpty()) {
            return class_2561.method_43469("gui.playerstatuses.holo.ping_banner_item",
                    n, class_2561.method_43471(key));
        }
        return class_2561.method_43469("gui.playerstatuses.holo.ping_banner", n);
    }

    /** Confirmation banner for the sender of a card ping. */
    public static class_2561 holoPingSent(String targetName) {
        String n = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return class_2561.method_43469("gui.playerstatuses.holo.ping_sent", n);
    }

    /**
     * Same "?" fallback as the ping banners.
     */
    public static class_2561 holoKnockReceived(String senderName) {
        String n = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        return class_2561.method_43469("gui.playerstatuses.holo.knock_received", n);
    }

    /**
     * Same "?" fallback as the ping banners.
     */
    public static class_2561 holoKnockSent(String targetName) {
        String n = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return class_2561.method_43469("gui.playerstatuses.holo.knock_sent", n);
    }

}
