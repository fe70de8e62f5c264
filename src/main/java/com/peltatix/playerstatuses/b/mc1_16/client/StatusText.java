/*
 * Builds the text components that describe a player's status: the overhead label, the Tab-list
 * suffix, and the messages for holograms, pings and knocks. `tabSuffix` reuses `overheadLabel`
 * inside the brackets, so both places show the same wording. The colors and symbols come from
 * `StatusIcon`, and the wording comes from translation keys. Null or empty names in the hologram
 * messages are shown as "?".
 */
package com.peltatix.playerstatuses.b.mc1_16.client;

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

/**
 * Turns a {@link PlayerStatus} into the text components shown over the head,
 * in the Tab list and in the hologram messages.
 */
public final class StatusText {
    private StatusText() {}

    /**
     * Overhead label of a status; empty when no status is active.
     *
     * With an activity: the activity word plus a compact AFK suffix " · Xm"
     * (or " · AFK") when the player is AFK.
     */
    public static class_2561 overheadLabel(PlayerStatus status) {
        // Null and "none" statuses both give the shared empty component.
        if (status == null || status.isNone()) return class_2585.field_24366;
        // The duration is asked for only when the AFK flag is set. It can still be empty, and then
        // the plain word "AFK" or the plain AFK flag key is used.
        String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";

        if (status.activity() != Activity.NONE) {
            class_5250 label = new class_2588(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                String afkPart = dur.isEmpty() ? "AFK" : dur;
                label.method_10852(new class_2585(" · " + afkPart).method_27692(class_124.field_1065));
            }
            return label;
        }
        // With no activity, the label comes from the primary flag alone. AFK gets the `afk_time`
        // key with the duration as an argument when there is one, and a null flag gives an empty
        // label.
        StatusFlag flag = StatusIcon.primaryFlag(status);
        if (flag == StatusFlag.AFK) {
            return dur.isEmpty() ? new class_2588(StatusFlag.AFK.translationKey())
                    : new class_2588("gui.playerstatuses.afk_time", dur);
        }
        return flag != null ? new class_2588(flag.translationKey()) : class_2585.field_24366;
    }

    /**
     * Suffix for the Tab list entry: " [symbol label]" followed by the symbols of
     * the secondary flags, colored with the accent color of the status (each
     * secondary flag in its own). Empty if no status is active.
     */
    public static class_2561 tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) return class_2585.field_24366;
        // The single accent color for the status; it styles both the main symbol and the copied
        // label below.
        class_2583 accent = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.accentRgb(status)));
        class_5250 out = new class_2585(" [").method_27692(class_124.field_1080);
        out.method_10852(new class_2585(StatusIcon.symbol(status) + " ").method_10862(accent));
        // The label is copied before the style is set on it, so the component returned by
        // `overheadLabel` is not styled itself.
        out.method_10852(overheadLabel(status).method_27661().method_10862(accent));

        // Secondary flags as symbols; AFK is already part of the label when there is an activity.
        for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
            // With an activity and AFK both set, the AFK symbol is skipped here, because
            // `overheadLabel` already put the AFK part into the label.
            if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) continue;
            class_2583 extraStyle = class_2583.field_24360.method_27703(
                    class_5251.method_27717(StatusIcon.sprite(extra).accentRgb()));
            // The symbol of a secondary flag is found by building a status that holds only that
            // flag, and it is colored with that flag's own sprite accent.
            out.method_10852(new class_2585(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra)))
                    .method_10862(extraStyle));
        }

        out.method_10852(new class_2585("]").method_27692(class_124.field_1080));
        return out;
    }

    // --- Hologram messages ---

    public static class_2561 holoCallLabel() {
        return new class_2588("gui.playerstatuses.holo.call");
    }

    /** "Page N/M", both values clamped to at least 1. */
    public static class_2561 holoPageLabel(int page, int totalPages) {
        // Page 0 of 0 shows as "1/1", and negative values are raised to 1 in the same way.
        return new class_2588("gui.playerstatuses.holo.page",
                Math.max(1, page), Math.max(1, totalPages));
    }

    /** Ping banner; names the item when the hint is a valid description id. */
    public static class_2561 holoPingBanner(String senderName, String hintDescId) {
        String safeSender = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        // An item is named only when `sanitizeDescId` returns a non-empty id. That id is passed on
        // as a nested translatable, so the item name is translated on the receiving client.
        String cleanHint = HoloState.sanitizeDescId(hintDescId);
        if (!cleanHint.isEmpty()) {
            return new class_2588("gui.playerstatuses.holo.ping_banner_item",
                    safeSender, new class_2588(cleanHint));
        }
        return new class_2588("gui.playerstatuses.holo.ping_banner", safeSender);
    }

    /** Confirms to the sender that the ping went out. */
    public static class_2561 holoPingSent(String targetName) {
        String safeTarget = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return new class_2588("gui.playerstatuses.holo.ping_sent", safeTarget);
    }

    /** Tells the receiver who knocked. */
    public static class_2561 holoKnockReceived(String senderName) {
        String safeSender = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        return new class_2588("gui.playerstatuses.holo.knock_received", safeSender);
    }

    /** Confirms to the sender that the knock went out. */
    public static class_2561 holoKnockSent(String targetName) {
        String safeTarget = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return new class_2588("gui.playerstatuses.holo.knock_sent", safeTarget);
    }
}
