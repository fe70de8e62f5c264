/*
 * Registers /playerstatuses, and /afk when enabled, with Brigadier, and forwards the argument text
 * to StatusCommands. The CommandReply that comes back is printed to the sender. of() adapts the
 * command source into a StatusCommands.Source, reading the language through PlayerLanguage and the
 * admin flag through AdminPermission. reply() turns each reply line's spans into styled text and
 * maps the reply's success to Brigadier's int result.
 */
package com.peltatix.playerstatuses.b.mc1_19.server;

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
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/**
 * The dedicated-server {@code /playerstatuses} command. Subcommand parsing and
 * replies live in the shared {@link StatusCommands}; this class only builds
 * the command tree, passing every argument as ONE greedy string, and renders
 * the reply.
 */
public final class StatusCommand {
    private StatusCommand() {
    }

    /** Registers {@code /playerstatuses} and, if enabled, {@code /afk}. */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // All arguments arrive as one greedy string; StatusCommands.run() parses them.
        dispatcher.register(class_2170.method_9247("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> class_2172.method_9265(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));
        // The setting is read once, at registration: /afk exists or not for the lifetime of this
        // dispatcher. This call also starts the core if nothing has started it yet.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(class_2170.method_9247("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<class_2168> ctx, String args) {
        class_2168 source = ctx.getSource();
        // The online count from the server's player list goes to StatusCommands.run along with the
        // current time.
        int online = source.method_9211().method_3760().method_14574();
        return reply(source, StatusCommands.run(args, of(source),
                ServerSide.core(), online, System.currentTimeMillis()));
    }

    private static int afk(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(),
                System.currentTimeMillis()));
    }

    /** Wraps the command source for {@link StatusCommands}; language and the admin
     *  check come from {@link PlayerLanguage} and {@link AdminPermission}. */
    private static StatusCommands.Source of(class_2168 source) {
        // A source whose method_9228() is not a class_3222, such as the console, yields null; the
        // adapter then reports no player and an empty language.
        class_3222 player = source.method_9228() instanceof class_3222
                ? (class_3222) source.method_9228() : null;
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
                // Checks the raw source rather than the player, so sources with no player pass as
                // admins.
                return AdminPermission.isAdmin(source);
            }
        };
    }

    private static int reply(class_2168 source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            // Each line starts from an empty root and gets one styled child per span, so every
            // span keeps its own formatting.
            class_5250 text = class_2561.method_43470("");
            for (CommandReply.Span span : line.spans()) {
                text.method_10852(class_2561.method_43470(span.text())
                        .method_27692(color(span.style())));
            }
            // The reply's overall success picks the output for every line: method_9226 with false
            // on success, method_9213 on failure.
            if (reply.success()) {
                source.method_9226(text, false);
            } else {
                source.method_9213(text);
            }
        }
        // Brigadier takes this as the command result: 1 on success, 0 on failure.
        return reply.success() ? 1 : 0;
    }

    private static class_124 color(CommandReply.Style style) {
        switch (style) {
            case TITLE: return class_124.field_1065;
            case LABEL: return class_124.field_1080;
            case OK: return class_124.field_1060;
            case WARN: return class_124.field_1054;
            case ERROR: return class_124.field_1061;
            case MUTED: return class_124.field_1063;
            // Any style not listed above falls through to field_1068.
            default: break;
        }
        return class_124.field_1068;
    }
}
