/*
 * Registers the /playerstatuses command, whose optional free-text tail goes to StatusCommands.run,
 * and, when the settings allow, registers /afk. Each invocation wraps the brigadier source in a
 * StatusCommands.Source. That source exposes the caller's UUID, its locale from PlayerLanguage,
 * and the check from AdminPermission. The resulting CommandReply is turned into coloured chat
 * text, sent as feedback on success or as an error on failure.
 */
package com.peltatix.playerstatuses.b.mc1_16.server;

import com.peltatix.playerstatuses.CommandReply;
import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusCommands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2585;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/**
 * The {@code /playerstatuses} command, and {@code /afk} when the settings
 * enable it.
 *
 * <p>Thin over {@link StatusCommands}: this class only extracts arguments and
 * copies the reply into Text, so the translations stay shared.
 */
public final class StatusCommand {
    private StatusCommand() {
    }

    /**
     * Calls ServerSide.core(), so the core starts here if it has not already, and init must have
     * run first.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // A bare /playerstatuses runs with "". The greedy argument takes the rest of the line,
        // spaces included, as one string. Suggestions only offer the three listed words; other
        // text is still passed through.
        dispatcher.register(class_2170.method_9247("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> class_2172.method_9265(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));
        // Read once, at registration: changing AFK_COMMAND in a later reload neither adds nor
        // removes /afk.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(class_2170.method_9247("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<class_2168> ctx, String args) {
        class_2168 source = ctx.getSource();
        // method_14574 supplies the online count passed to the status command.
        int online = source.method_9211().method_3760().method_14574();
        return reply(source, StatusCommands.run(args, of(source), ServerSide.core(), online, System.currentTimeMillis()));
    }

    private static int afk(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    /** Wraps the command source for the common layer. */
    private static StatusCommands.Source of(class_2168 source) {
        // Null for any source whose entity is not a class_3222, such as one with no entity at all.
        class_3222 player = source.method_9228() instanceof class_3222 ? (class_3222) source.method_9228() : null;
        // Captures player and source. The common layer gets a null UUID and an empty language for
        // non-player sources.
        return new StatusCommands.Source() {
            @Override
            public UUID player() {
                return player == null ? null : player.method_5667();
            }

            @Override
            public String language() {
                return player == null ? "" : PlayerLanguage.of(player);
            }

            @Override
            public boolean isAdmin() {
                return AdminPermission.isAdmin(source);
            }
        };
    }

    /**
     * Each reply line becomes one message, built from an empty root text with one coloured text
     * appended per span. All lines go out as feedback on success and as errors otherwise. The
     * return of 1 or 0 is the brigadier command result.
     */
    private static int reply(class_2168 source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            class_5250 text = new class_2585("");
            for (CommandReply.Span span : line.spans()) {
                text.method_10852(new class_2585(span.text()).method_27692(color(span.style())));
            }
            if (reply.success()) source.method_9226(text, false);
            else source.method_9213(text);
        }
        return reply.success() ? 1 : 0;
    }

    /**
     * Any style not listed falls back to field_1068.
     */
    private static class_124 color(CommandReply.Style style) {
        switch (style) {
            case TITLE:
                return class_124.field_1065;
            case LABEL:
                return class_124.field_1080;
            case OK:
                return class_124.field_1060;
            case WARN:
                return class_124.field_1054;
            case ERROR:
                return class_124.field_1061;
            case MUTED:
                return class_124.field_1063;
            default:
                return class_124.field_1068;
        }
    }
}
