/*
 * Turns a PlayerStatus and holo event data into localized text components. overheadLabel picks a
 * single label from the activity, the primary flag, or the AFK idle time. tabSuffix puts that same
 * label inside grey brackets in the accent colour and adds a symbol for each secondary flag. The
 * holo helpers fill fixed translation keys, substituting "?" for a missing name and raising page
 * numbers to at least 1.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.IdleText;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.util.text.Color;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.TranslationTextComponent;

/**
 * Localized status text components.
 */
public final class StatusText {

    private StatusText() {
    }

    /**
     * The overhead label for a status: the activity, with a gold AFK duration appended when AFK;
     * otherwise the primary flag's name, or the idle duration for AFK.
     */
    public static ITextComponent overheadLabel(PlayerStatus status) {
        // Null and none both return the shared empty component, so callers can still measure and
        // draw it.
        if (status == null || status.isNone()) {
            return StringTextComponent.field_240750_d_;
        }
        // The idle duration is computed only for AFK; an empty result makes the branches below
        // fall back to plain AFK wording.
        String idle = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        // An activity outranks every flag. Here flags matter only through AFK, which is appended
        // to the activity label.
        if (status.activity() != Activity.NONE) {
            TranslationTextComponent label = new TranslationTextComponent(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                // append the idle time, or plain "AFK", in gold
                String duration = idle.isEmpty() ? "AFK" : idle;
                // The appended part is a middle dot with a space on each side, then the duration.
                label.func_230529_a_(new StringTextComponent(" \u00b7 " + duration)
                        .func_240699_a_(TextFormatting.GOLD));
            }
            return label;
        }
        // Without an activity, the label comes from StatusIcon.primaryFlag. For AFK, the duration
        // is passed as the argument of the idle-time key when there is one.
        StatusFlag primary = StatusIcon.primaryFlag(status);
        if (primary == StatusFlag.AFK) {
            return idle.isEmpty()
                    ? new TranslationTextComponent(StatusFlag.AFK.translationKey())
                    : new TranslationTextComponent("gui.playerstatuses.afk_time", idle);
        }
        if (primary != null) {
            return new TranslationTextComponent(primary.translationKey());
        }
        // A status with no activity and no primary flag also yields empty.
        return StringTextComponent.field_240750_d_;
    }

    /**
     * Tab-list suffix for a status: inside gray brackets, the status symbol and label in the
     * accent color, then one symbol per secondary flag in that flag's color. {@code null}/none
     * yields empty.
     */
    public static ITextComponent tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) {
            return StringTextComponent.field_240750_d_;
        }
        // This style carries only the status accent colour and is applied to both the symbol and
        // the label.
        Style accent = Style.field_240709_b_.func_240718_a_(
                Color.func_240743_a_(StatusIcon.accentRgb(status)));
        IFormattableTextComponent out = new StringTextComponent(" [").func_240699_a_(TextFormatting.GRAY);
        out.func_230529_a_(new StringTextComponent(StatusIcon.symbol(status) + " ").func_230530_a_(accent));
        // The label is the one overheadLabel returns, so the tab entry and the overhead badge read
        // the same.
        out.func_230529_a_(overheadLabel(status).func_230532_e_().func_230530_a_(accent));
        for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
            // next to an activity the label already carries the AFK part
            if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) {
                continue;
            }
            // Each extra flag is drawn as the symbol of a status holding only that flag, coloured
            // by that flag's sprite accent.
            Style extraStyle = Style.field_240709_b_.func_240718_a_(
                    Color.func_240743_a_(StatusIcon.sprite(extra).accentRgb()));
            out.func_230529_a_(new StringTextComponent(" "
                    + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra)))
                    .func_230530_a_(extraStyle));
        }
        out.func_230529_a_(new StringTextComponent("]").func_240699_a_(TextFormatting.GRAY));
        return out;
    }

    /** Label for a holo call. */
    public static ITextComponent holoCallLabel() {
        return new TranslationTextComponent("gui.playerstatuses.holo.call");
    }

    /** The "page n/total" label, both numbers at least 1. */
    public static ITextComponent holoPageLabel(int page, int totalPages) {
        // Values below 1 become 1, so page 0 of 0 reads as 1 of 1; a page above the total is left
        // as is.
        return new TranslationTextComponent("gui.playerstatuses.holo.page",
                Math.max(1, page), Math.max(1, totalPages));
    }

    /**
     * Banner for a holo ping from {@code senderName}. When {@code hintDescId} sanitizes to a
     * non-empty description id, the translated item is named too; otherwise the hint is dropped.
     */
    public static ITextComponent holoPingBanner(String senderName, String hintDescId) {
        // A null or empty sender name is shown as "?".
        String safeSender = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        // The hint goes through HoloState.sanitizeDescId, and only a non-empty result is used as a
        // nested translation key.
        String cleanHint = HoloState.sanitizeDescId(hintDescId);
        if (!cleanHint.isEmpty()) {
            // the hint is passed as a nested translation component
            return new TranslationTextComponent("gui.playerstatuses.holo.ping_banner_item",
                    safeSender, new TranslationTextComponent(cleanHint));
        }
        return new TranslationTextComponent("gui.playerstatuses.holo.ping_banner", safeSender);
    }

    /** Notice that a holo ping was sent to {@code targetName}. */
    public static ITextComponent holoPingSent(String targetName) {
        String safeTarget = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return new TranslationTextComponent("gui.playerstatuses.holo.ping_sent", safeTarget);
    }

    /** Notice of a knock received from {@code senderName}. */
    public static ITextComponent holoKnockReceived(String senderName) {
        // Same "?" fallback for a missing name as the other holo notices.
        String safeSender = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        return new TranslationTextComponent("gui.playerstatuses.holo.knock_received", safeSender);
    }

    /** Notice that a knock was sent to {@code targetName}. */
    public static ITextComponent holoKnockSent(String targetName) {
        String safeTarget = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return new TranslationTextComponent("gui.playerstatuses.holo.knock_sent", safeTarget);
    }
}
