/*
 * Builds the client's status and holo messages as text components, mostly from translation keys.
 * overheadLabel is the core: tabSuffix wraps a copy of it with the icon symbol and the secondary
 * flags. The settings preview card and the tab-list decorator both draw these results. The holo
 * helpers put "?" in place of any missing or empty name.
 */
package com.peltatix.playerstatuses.b.mc1_17.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.IdleText;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2585;
import net.minecraft.class_2588;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

/** Shared text for statuses, so the floating label and the tab-list suffix stay consistent. */
public final class StatusText {
    private StatusText() {}

    /** The text rendered above an avatar. Translatable for activities. */
    public static class_2561 overheadLabel(PlayerStatus status) {
        // No status gives the shared empty text. Callers that style it or append to it must copy
        // it first, as tabSuffix does.
        if (status == null || status.isNone()) {
            return class_2585.field_24366;
        }
        // The duration is built only for AFK statuses. An empty result selects the plain AFK
        // wording below.
        String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        if (status.activity() != Activity.NONE) {
            class_5250 text = new class_2588(status.activity().translationKey());
            // With an activity present, AFK becomes a yellow " · " suffix on the activity name
            // rather than a label of its own.
            if (status.has(StatusFlag.AFK)) {
                String afkPart = dur.isEmpty() ? "AFK" : dur;
                text.method_10852(new class_2585(" \u00b7 " + afkPart).method_27692(class_124.field_1065));
            }
            return text;
        }
        // With no activity, the primary flag picks the label. With no flag at all the text is
        // empty.
        StatusFlag flag = StatusIcon.primaryFlag(status);
        if (flag == StatusFlag.AFK) {
            return dur.isEmpty() ? new class_2588(StatusFlag.AFK.translationKey())
                    : new class_2588("gui.playerstatuses.afk_time", dur);
        }
        if (flag != null) {
            return new class_2588(flag.translationKey());
        }
        return class_2585.field_24366;
    }

    /** The tab-list suffix (" [icon label flags]") appended after a player's name. */
    public static class_2561 tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) {
            return class_2585.field_24366;
        }
        class_2583 accent = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.accentRgb(status)));
        class_5250 out = new class_2585(" [").method_27692(class_124.field_1080);
        out.method_10852(new class_2585(StatusIcon.symbol(status) + " ").method_10862(accent));
        // Copied before restyling, so neither the shared empty text nor a fresh label is changed
        // in place.
        out.method_10852(overheadLabel(status).method_27661().method_10862(accent));
        for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
            // When an activity is present, the label already spells out AFK, so its symbol would
            // otherwise appear twice.
            if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) {
                continue;
            }
            class_2583 extraStyle = class_2583.field_24360.method_27703(
                    class_5251.method_27717(StatusIcon.sprite(extra).accentRgb()));
            // Each extra flag shows only its symbol, found by wrapping the flag in a status with
            // no activity. It is colored with that flag's own accent.
            out.method_10852(new class_2585(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra)))
                    .method_10862(extraStyle));
        }
        out.method_10852(new class_2585("]").method_27692(class_124.field_1080));
        return out;
    }

    /** Label for a holo call. */
    public static class_2561 holoCallLabel() {
        return new class_2588("gui.playerstatuses.holo.call");
    }

    /** Page caption; both numbers are at least 1. */
    public static class_2561 holoPageLabel(int page, int totalPages) {
        // A page of 0 or below, or a total of 0 or below, shows as 1. Page 0 of 0 reads as 1 of 1.
        return new class_2588("gui.playerstatuses.holo.page",
                Integer.valueOf(Math.max(1, page)), Integer.valueOf(Math.max(1, totalPages)));
    }

    /** Receiver-side banner when a ping lands: who sent it and, if given, the hinted item. */
    public static class_2561 holoPingBanner(String senderName, String hintDescId) {
        String safeSender = senderName == null || senderName.isEmpty() ? "?" : senderName;
        String cleanHint = HoloState.sanitizeDescId(hintDescId);
        // The hint is sanitized first. Only a non-empty result picks the banner that also names
        // the item, translating the hint as a key.
        if (!cleanHint.isEmpty()) {
            return new class_2588("gui.playerstatuses.holo.ping_banner_item",
                    safeSender, new class_2588(cleanHint));
        }
        return new class_2588("gui.playerstatuses.holo.ping_banner", safeSender);
    }

    /** Sender-side confirmation after a ping. */
    public static class_2561 holoPingSent(String targetName) {
        String safeTarget = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return new class_2588("gui.playerstatuses.holo.ping_sent", safeTarget);
    }

    /** Receiver-side notice of a knock. */
    public static class_2561 holoKnockReceived(String senderName) {
        String safeSender = senderName == null || senderName.isEmpty() ? "?" : senderName;
        return new class_2588("gui.playerstatuses.holo.knock_received", safeSender);
    }

    /** Sender-side confirmation after knocking. */
    public static class_2561 holoKnockSent(String targetName) {
        String safeTarget = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return new class_2588("gui.playerstatuses.holo.knock_sent", safeTarget);
    }
}
