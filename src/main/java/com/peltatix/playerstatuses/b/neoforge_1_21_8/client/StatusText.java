/*
 * Turns a PlayerStatus into chat components for the overhead nametag badge, the tab-list suffix
 * and the holographic call, page, ping and knock messages. tabSuffix reuses overheadLabel for its
 * text, so the badge and tab list always show the same wording, only recoloured and wrapped in
 * symbols. The holo helpers substitute "?" for a null or empty name. Every method is static and
 * keeps no state.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.client;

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

/**
 * Status wording shared by the overhead nametag badge and the tab-list suffix.
 * Activity always wins over a flag; a bare AFK flag shows its idle duration
 * when one is available, or the plain AFK label otherwise.
 */
public final class StatusText {
    /**
     * Holds only static helpers, so instances are never created.
     */
    private StatusText() {}

    /**
     * The label drawn above the player's head ({@link Component#empty()} for no status).
     * An activity owns the label (and appends an idle duration part if AFK); a bare
     * AFK flag shows its duration when known.
     */
    public static Component overheadLabel(PlayerStatus ps) {
        // Null and a none status both give an empty component.
        if (ps == null || ps.isNone()) return Component.empty();

        // Idle text is only computed when the AFK flag is set; an empty result is treated as no
        // known duration.
        String idleText = ps.has(StatusFlag.AFK) ? IdleText.duration(ps.idleSeconds()) : "";
        if (ps.activity() != Activity.NONE) {
            MutableComponent out = Component.translatable(ps.activity().translationKey());
            if (ps.has(StatusFlag.AFK)) {
                // With an activity, AFK is appended as a gold separator plus the duration, or the
                // literal AFK when no duration is known.
                String timer = idleText.isEmpty() ? "AFK" : idleText;
                out.append(Component.literal(" \u00b7 " + timer).withStyle(ChatFormatting.GOLD));
            }
            return out;
        }

        // Without an activity, StatusIcon picks the flag to show; AFK gets the duration template
        // when one is known, other flags their own key, and no flag gives an empty label.
        StatusFlag primaryFlag = StatusIcon.primaryFlag(ps);
        if (primaryFlag == StatusFlag.AFK) {
            if (!idleText.isEmpty()) {
                return Component.translatable("gui.playerstatuses.afk_time", idleText);
            }
            return Component.translatable(StatusFlag.AFK.translationKey());
        }
        return primaryFlag != null
                ? Component.translatable(primaryFlag.translationKey())
                : Component.empty();
    }

    /**
     * Suffix appended to a tab-list display name, or {@link Component#empty()}
     * when there is no status. The symbol and label take the status accent color;
     * each secondary flag symbol takes its own sprite's accent color.
     */
    public static Component tabSuffix(PlayerStatus ps) {
        if (ps == null || ps.isNone()) return Component.empty();

        Style labelStyle = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(ps)));
        // Brackets are gray; the parts appended below carry their own colours.
        MutableComponent out = Component.literal(" [").withStyle(ChatFormatting.GRAY);
        out.append(Component.literal(StatusIcon.symbol(ps) + " ").setStyle(labelStyle));
        // Copied before restyling so the label built by overheadLabel is not changed; its root
        // takes the status accent colour.
        out.append(overheadLabel(ps).copy().setStyle(labelStyle));
        for (StatusFlag flag : StatusIcon.secondaryFlags(ps)) {
            // AFK is skipped when an activity is present because the label already carries the
            // idle part.
            if (flag == StatusFlag.AFK && ps.activity() != Activity.NONE) {
                continue;
            }
            Style flagStyle = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.sprite(flag).accentRgb()));
            // The symbol for a single flag is found by building a status with no activity and only
            // that flag.
            out.append(Component.literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, flag))).setStyle(flagStyle));
        }
        out.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        return out;
    }

    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    public static Component holoPageLabel(int page, int pageCount) {
        // Page and page count are raised to at least 1, e.g. page 0 of 0 displays as 1 of 1.
        return Component.translatable("gui.playerstatuses.holo.page",
                Math.max(1, page), Math.max(1, pageCount));
    }

    public static Component holoPingBanner(String senderName, String actorId) {
        String name = senderName == null || senderName.isEmpty() ? "?" : senderName;
        // A non-empty sanitised id is used as the translation key of the carried item in the
        // banner; empty falls back to the plain banner.
        String carriedId = HoloState.sanitizeDescId(actorId);
        if (!carriedId.isEmpty()) {
            return Component.translatable(
                    "gui.playerstatuses.holo.ping_banner_item",
                    name,
                    Component.translatable(carriedId));
        }
        return Component.translatable("gui.playerstatuses.holo.ping_banner", name);
    }

    public static Component holoPingSent(String target) {
        String name = target == null || target.isEmpty() ? "?" : target;
        return Component.translatable("gui.playerstatuses.holo.ping_sent", name);
    }

    public static Component holoKnockReceived(String sender) {
        String name = sender == null || sender.isEmpty() ? "?" : sender;
        return Component.translatable("gui.playerstatuses.holo.knock_received", name);
    }

    public static Component holoKnockSent(String target) {
        String name = target == null || target.isEmpty() ? "?" : target;
        return Component.translatable("gui.playerstatuses.holo.knock_sent", name);
    }
}
