/*
 * Turns a PlayerStatus into text components for the overhead label, the bracketed tab-list suffix,
 * and the holo call, page, ping and knock messages. overheadLabel prefers the activity, otherwise
 * it shows the AFK time or the primary flag's name. tabSuffix reuses overheadLabel as its dominant
 * token and appends each secondary flag as a colored bare symbol. The holo helpers only fill
 * translation arguments, and they replace a null or empty player name with "?". No state is kept
 * between calls.
 */
package com.peltatix.playerstatuses.b.mc1_21_10.client;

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
 * Status → text component mapping, shared by the tab list and the settings screen preview. Uses only
 * translation keys ({@code gui.playerstatuses.*}, {@link Activity#translationKey} and
 * {@link StatusFlag#translationKey}).
 */
public final class StatusText {
    private StatusText() {
    }

    /**
     * Label for the overlay above the head: the activity (with an AFK part when the AFK flag is set),
     * or — in the AFK-only case — the AFK time ("gui.playerstatuses.afk_time"), or the name of the
     * primary flag.
     */
    public static class_2561 overheadLabel(PlayerStatus status) {
        // A null status and a status for which isNone is true both give an empty component, so
        // callers can append the result without a check.
        if (status == null || status.isNone()) {
            return class_2561.method_43473();
        }
        // afkPart stays empty without the AFK flag, and IdleText.duration may also give an empty
        // string; both branches below fall back to a plain AFK word in that case.
        String afkPart = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        if (status.activity() != Activity.NONE) {
            class_5250 activity = class_2561.method_43471(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                // The result is the activity name, then " · ", then the duration (or the literal
                // "AFK"), with that part in field_1065 formatting.
                activity.method_10852(class_2561.method_43470(" \u00b7 " + (afkPart.isEmpty() ? "AFK" : afkPart))
                        .method_27692(class_124.field_1065));
            }
            return activity;
        }
        // With no activity, the label comes from the primary flag: AFK gives the afk_time text
        // with the duration as argument, or the AFK name; any other flag gives its own name; no
        // flag gives empty text.
        StatusFlag primary = StatusIcon.primaryFlag(status);
        if (primary == StatusFlag.AFK) {
            if (!afkPart.isEmpty()) {
                return class_2561.method_43469("gui.playerstatuses.afk_time", new Object[]{afkPart});
            }
            return class_2561.method_43471(StatusFlag.AFK.translationKey());
        }
        return primary != null ? class_2561.method_43471(primary.translationKey()) : class_2561.method_43473();
    }

    /**
     * Collapsed tab-list suffix: the dominant token with its own colored name, plus every additional
     * token rendered as a bare symbol in its own color, all inside gray brackets.
     */
    public static class_2561 tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) {
            return class_2561.method_43473();
        }
        // One accent color from StatusIcon.accentRgb styles both the leading symbol and the
        // dominant label.
        class_2583 accent = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.accentRgb(status)));
        // The opening " [" and the closing "]" are both in field_1080 formatting and wrap
        // everything appended in between.
        class_5250 suffix = class_2561.method_43470(" [").method_27692(class_124.field_1080);
        suffix.method_10852(class_2561.method_43470(StatusIcon.symbol(status) + " ")
                .method_10862(accent));
        // Dominant token: its own name always — in the AFK+activity case the
        // activity plus " · " and the AFK time (overheadLabel), same as the overlay.
        suffix.method_10852(overheadLabel(status).method_27661().method_10862(accent));
        for (StatusFlag flag : StatusIcon.secondaryFlags(status)) {
            // If the dominant is an AFK+activity label, it already shows the AFK: do not repeat an AFK symbol.
            if (flag == StatusFlag.AFK && status.activity() != Activity.NONE) continue;
            // Bare symbol in its own color (no name).
            PlayerStatus soleFlag = PlayerStatus.of(Activity.NONE, flag);
            class_2583 otherStyle = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.sprite(flag).accentRgb()));
            suffix.method_10852(class_2561.method_43470(" " + StatusIcon.symbol(soleFlag))
                    .method_10862(otherStyle));
        }
        suffix.method_10852(class_2561.method_43470("]").method_27692(class_124.field_1080));
        return suffix;
    }

    /** Text of the holo-call header. */
    public static class_2561 holoCallLabel() {
        return class_2561.method_43471("gui.playerstatuses.holo.call");
    }

    /** Page indicator; page and total are shown as at least 1. */
    public static class_2561 holoPageLabel(int page, int total) {
        // For example, page 0 of total 0 shows as 1 of 1; page is not checked against total.
        return class_2561.method_43469("gui.playerstatuses.holo.page",
                new Object[]{Math.max(1, page), Math.max(1, total)});
    }

    /**
     * Ping banner. {@code hintDescId} is an item description id, or blank/null for no item; a
     * non-blank id passes through {@link HoloState#sanitizeDescId} and is shown translated. A missing
     * sender name is shown as "?".
     */
    public static class_2561 holoPingBanner(String senderName, String hintDescId) {
        String who = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        // The item form is used only when the sanitized id is non-empty, and that id is passed as
        // a translation key.
        String safe = HoloState.sanitizeDescId(hintDescId);
        return safe.isEmpty()
                ? class_2561.method_43469("gui.playerstatuses.holo.ping_banner", new Object[]{who})
                : class_2561.method_43469("gui.playerstatuses.holo.ping_banner_item",
                        new Object[]{who, class_2561.method_43471(safe)});
    }

    /** Confirmation text for a ping we sent. */
    public static class_2561 holoPingSent(String targetName) {
        String who = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return class_2561.method_43469("gui.playerstatuses.holo.ping_sent", new Object[]{who});
    }

    /** Text for the target of a knock. */
    public static class_2561 holoKnockReceived(String senderName) {
        String who = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        return class_2561.method_43469("gui.playerstatuses.holo.knock_received", new Object[]{who});
    }

    /** Text for the sender of a knock. */
    public static class_2561 holoKnockSent(String targetName) {
        String who = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return class_2561.method_43469("gui.playerstatuses.holo.knock_sent", new Object[]{who});
    }
}
