/*
 * Builds the display texts for status badges, tab-list suffixes and holo notices, returning
 * localized components from a PlayerStatus or player names without touching any state.
 * overheadLabel is the core: tabSuffix embeds its result, and the settings preview and
 * TabListDecorator render both. A null or empty status always yields an empty text, and a missing
 * or empty name becomes "?".
 */
package com.peltatix.playerstatuses.b.mc1_19_4.client;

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
 * Pure text assembly for status surfaces.
 */
public final class StatusText {

    private StatusText() {}

    /** Short text for the overhead badge: localized activity label, or derived flags. */
    public static class_2561 overheadLabel(PlayerStatus status) {
        if (status == null || status.isNone()) return class_2561.method_43473();

        // The duration is computed only when the AFK flag is set; an empty duration string falls
        // back to the plain AFK text in both branches below.
        String afkTime = status.has(StatusFlag.AFK)
            ? IdleText.duration(status.idleSeconds()) : "";

        // An activity always wins: its label leads, and AFK, when set, is appended as a " · " tail
        // in one fixed color instead of replacing it.
        if (status.activity() != Activity.NONE) {
            class_5250 label = class_2561.method_43471(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                String tail = afkTime.isEmpty() ? "AFK" : afkTime;
                label.method_10852(class_2561.method_43470(" \u00b7 " + tail).method_27692(class_124.field_1065));
            }
            return label;
        }

        // Without an activity the primary flag alone decides the text; an AFK primary uses the
        // afk_time pattern when a duration exists, and no primary flag gives an empty text.
        StatusFlag primary = StatusIcon.primaryFlag(status);
        if (primary == StatusFlag.AFK) {
            if (!afkTime.isEmpty()) {
                return class_2561.method_43469("gui.playerstatuses.afk_time", afkTime);
            }
            return class_2561.method_43471(StatusFlag.AFK.translationKey());
        }
        if (primary != null) return class_2561.method_43471(primary.translationKey());
        return class_2561.method_43473();
    }

    /**
     * Tab-list suffix: bracketed symbol and label in the status accent color, followed by
     * symbols for the secondary flags.
     */
    public static class_2561 tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) return class_2561.method_43473();

        // One accent, taken from the whole status, colors both the symbol and the label inside the
        // brackets.
        var accent = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.accentRgb(status)));

        class_5250 out = class_2561.method_43470(" [").method_27692(class_124.field_1080);

        out.method_10852(class_2561.method_43470(StatusIcon.symbol(status) + " ").method_10862(accent));
        // The label part is the same text the overhead badge shows, restyled with the accent.
        out.method_10852(overheadLabel(status).method_27661().method_10862(accent));

        for (StatusFlag flag : StatusIcon.secondaryFlags(status)) {
            // AFK is skipped when an activity is set because overheadLabel has already appended it
            // to the label.
            if (flag == StatusFlag.AFK && status.activity() != Activity.NONE) continue;
            class_2583 flagStyle = class_2583.field_24360.method_27703(
                class_5251.method_27717(StatusIcon.sprite(flag).accentRgb()));
            // Each secondary flag's symbol comes from a status holding only that flag, colored by
            // that flag's own sprite accent.
            out.method_10852(class_2561.method_43470(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, flag)))
                .method_10862(flagStyle));
        }

        out.method_10852(class_2561.method_43470("]").method_27692(class_124.field_1080));
        return out;
    }
    /* Holo text. All user-facing text for the holo flows lives here. */

    /** Label for the holo call action. */
    public static class_2561 holoCallLabel() {
        return class_2561.method_43471("gui.playerstatuses.holo.call");
    }

    /** Page label for paged holo screens; both numbers are at least 1. */
    public static class_2561 holoPageLabel(int page, int pageCount) {
        // Both numbers are clamped to at least 1, so page 0 of 0 shows as 1 of 1.
        return class_2561.method_43469("gui.playerstatuses.holo.page",
            Math.max(1, page), Math.max(1, pageCount));
    }

    /** Banner for an incoming holo ping, naming the hinted item when there is one. */
    public static class_2561 holoPingBanner(String sender, String hintDescId) {
        String who = (sender == null || sender.isEmpty()) ? "?" : sender;
        // The hint ID passes through HoloState.sanitizeDescId first, and an empty result selects
        // the banner without an item.
        String item = HoloState.sanitizeDescId(hintDescId);
        if (!item.isEmpty()) {
            return class_2561.method_43469("gui.playerstatuses.holo.ping_banner_item",
                who, class_2561.method_43471(item));
        }
        return class_2561.method_43469("gui.playerstatuses.holo.ping_banner", who);
    }

    /** Confirmation that a ping was sent. */
    public static class_2561 holoPingSent(String target) {
        return class_2561.method_43469("gui.playerstatuses.holo.ping_sent",
            (target == null || target.isEmpty()) ? "?" : target);
    }

    /** Notice that a knock was received. */
    public static class_2561 holoKnockReceived(String sender) {
        return class_2561.method_43469("gui.playerstatuses.holo.knock_received",
            (sender == null || sender.isEmpty()) ? "?" : sender);
    }

    /** Confirmation that a knock was sent. */
    public static class_2561 holoKnockSent(String target) {
        return class_2561.method_43469("gui.playerstatuses.holo.knock_sent",
            (target == null || target.isEmpty()) ? "?" : target);
    }
}
