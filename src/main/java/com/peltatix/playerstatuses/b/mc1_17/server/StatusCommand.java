/*
 * Registers /playerstatuses, and /afk when the AFK_COMMAND setting is on, and hands both to
 * StatusCommands. Each run wraps the command source in a StatusCommands.Source and passes it with
 * the core and the current time, plus the online count for /playerstatuses. The returned
 * CommandReply is then rendered span by span, one colour per style. The command result is 1 on
 * success and 0 otherwise.
 */
package com.peltatix.playerstatuses.b.mc1_17.server;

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

/** Thin Brigadier shell: the logic lives in core as CommandReply. */
public final class StatusCommand {
    private StatusCommand() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The greedy argument takes the rest of the input as one string, so "status x y" reaches
        // StatusCommands.run unsplit. With no argument, the empty string is passed.
        dispatcher.register(class_2170.method_9247("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> class_2172.method_9265(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx,
                                StringArgumentType.getString(ctx, "args")))));
        // Read once at registration, so changing AFK_COMMAND later has no effect until commands
        // are registered again. This call also starts the core through ServerSide.core().
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(class_2170.method_9247("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<class_2168> ctx, String args) {
        class_2168 source = ctx.getSource();
        int online = source.method_9211().method_3760().method_14574();
        return reply(source, StatusCommands.run(args, of(source), ServerSide.core(),
                online, System.currentTimeMillis()));
    }

    private static int afk(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(),
                System.currentTimeMillis()));
    }

    private static StatusCommands.Source of(class_2168 source) {
        // Non-player sources give a null player, so player() returns null and language() returns
        // an empty string.
        class_3222 player = source.method_9228() instanceof class_3222
                ? (class_3222) source.method_9228() : null;
        return new StatusCommands.Source() {
            @Override
            public UUID player() {
                return player == null ? null : player.method_5667();
            }

            @Override
            public String language() {
                // Read on each call rather than captured, so it follows the player's current
                // locale.
                return player == null ? "" : PlayerLanguage.of(player);
            }

            @Override
            public boolean isAdmin() {
                return AdminPermission.isAdmin(source);
            }
        };
    }

    private static int reply(class_2168 source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            // Each line becomes one empty root text, with every span appended as a child styled by
            // color().
            class_5250 text = new class_2585("");
            for (CommandReply.Span span : line.spans()) {
                text.method_10852(new class_2585(span.text()).method_27692(color(span.style())));
            }
            // All lines of one reply go the same way: method_9226 on success, method_9213
            // otherwise.
            if (reply.success()) {
                source.method_9226(text, false);
            } else {
                source.method_9213(text);
            }
        }
        return reply.success() ? 1 : 0;
    }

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
            // Any style not listed above falls back to field_1068.
            default:
                return class_124.field_1068;
        }
    }
}
