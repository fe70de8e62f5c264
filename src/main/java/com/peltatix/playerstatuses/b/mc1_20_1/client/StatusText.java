/*
 * Turns a PlayerStatus into text components for the overhead tag, the tab-list suffix and the
 * holo-panel notices. overheadLabel is the core: tabSuffix reuses it inside brackets and adds
 * glyphs for secondary flags, so the two forms always agree. A null or empty status gives an empty
 * component, and a missing name becomes "?".
 */
package com.peltatix.playerstatuses.b.mc1_20_1.client;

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

/** Renders a {@link PlayerStatus} into the textual forms the UI needs (overhead tag, tab-list suffix). */
public final class StatusText {

    private StatusText() {}

    /** Short status label for the overhead tag. */
    public static class_2561 overheadLabel(PlayerStatus status) {
        // An activity takes priority over flags; when the player is also AFK, " · " and the idle
        // time (or the word AFK) are appended in a separate format.
        if (status == null || status.isNone()) return class_2561.method_43473();
        // The idle duration is worked out only for AFK statuses; if IdleText returns nothing, the
        // plain AFK wording is used instead.
        String time = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        if (status.activity() != Activity.NONE) {
            class_5250 text = class_2561.method_43471(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                text.method_10852(class_2561.method_43470(" \u00b7 " + (time.isEmpty() ? "AFK" : time)).method_27692(class_124.field_1065));
            }
            return text;
        }
        // With no activity, the label comes from the primary flag, and an AFK primary uses the
        // timed translation when a duration is available.
        StatusFlag primary = StatusIcon.primaryFlag(status);
        if (primary == StatusFlag.AFK) {
            return time.isEmpty()
                    ? class_2561.method_43471(StatusFlag.AFK.translationKey())
                    : class_2561.method_43469("gui.playerstatuses.afk_time", new Object[]{time});
        }
        return primary != null ? class_2561.method_43471(primary.translationKey()) : class_2561.method_43473();
    }

    /** Suffix appended after the tab-list name: bracketed symbol and label plus any extra status glyphs. */
    public static class_2561 tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) return class_2561.method_43473();
        // The symbol and label share one accent colour taken from the whole status, while the
        // brackets use a fixed formatting.
        class_2583 accent = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.accentRgb(status)));
        class_5250 out = class_2561.method_43470(" [").method_27692(class_124.field_1080);
        out.method_10852(class_2561.method_43470(StatusIcon.symbol(status) + " ").method_10862(accent));
        out.method_10852(overheadLabel(status).method_27661().method_10862(accent));
        // Each secondary flag adds its own symbol in that flag's sprite colour. AFK is skipped
        // when an activity is set because overheadLabel has already added it.
        for (StatusFlag flag : StatusIcon.secondaryFlags(status)) {
            if (flag == StatusFlag.AFK && status.activity() != Activity.NONE) continue; // shown in label
            class_2583 flagStyle = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.sprite(flag).accentRgb()));
            // The glyph is found by building a status that carries only this flag and no activity.
            out.method_10852(class_2561.method_43470(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, flag))).method_10862(flagStyle));
        }
        out.method_10852(class_2561.method_43470("]").method_27692(class_124.field_1080));
        return out;
    }

    // ── Holo projection panel text ──────────────────────────────────────────────────────────

    public static class_2561 holoCallLabel() {
        return class_2561.method_43471("gui.playerstatuses.holo.call");
    }

    /** Page indicator; both numbers are clamped to at least 1. */
    public static class_2561 holoPageLabel(int page, int pages) {
        // Page 0 of 0 is shown as 1 of 1.
        return class_2561.method_43469("gui.playerstatuses.holo.page", new Object[]{Math.max(1, page), Math.max(1, pages)});
    }

    /** Ping notice from a sender, with the hinted item when one is given. */
    public static class_2561 holoPingBanner(String senderName, String hintDescId) {
        String who = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        // The hint passes through HoloState.sanitizeDescId, and an empty result selects the banner
        // that has no item.
        String hint = HoloState.sanitizeDescId(hintDescId);
        if (!hint.isEmpty()) {
            return class_2561.method_43469("gui.playerstatuses.holo.ping_banner_item",
                    new Object[]{who, class_2561.method_43471(hint)});
        }
        return class_2561.method_43469("gui.playerstatuses.holo.ping_banner", new Object[]{who});
    }

    /** Sender-side ping confirmation. */
    public static class_2561 holoPingSent(String targetName) {
        String who = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return class_2561.method_43469("gui.playerstatuses.holo.ping_sent", new Object[]{who});
    }

    /** Notice for a received knock. */
    public static class_2561 holoKnockReceived(String senderName) {
        String who = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        return class_2561.method_43469("gui.playerstatuses.holo.knock_received", new Object[]{who});
    }

    /** Sender-side knock confirmation. */
    public static class_2561 holoKnockSent(String targetName) {
        String who = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return class_2561.method_43469("gui.playerstatuses.holo.knock_sent", new Object[]{who});
    }
}
