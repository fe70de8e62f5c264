/*
 * Registers the playerstatuses command and, when the settings enable it, an afk command. Both hand
 * their input to StatusCommands with an adapter over the command source, then print the returned
 * lines in colour. The command result is 1 on success and 0 otherwise.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.server;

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

public final class StatusCommand {

    private StatusCommand() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // With no argument the command runs with an empty string; otherwise the greedy argument
        // passes the whole rest of the line, so the three suggestions are only hints and any text
        // reaches StatusCommands.
        dispatcher.register(class_2170.method_9247("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                        .suggests((ctx, suggestions) -> class_2172.method_9265(
                                Arrays.asList("status", "reload", "help"), suggestions))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));
        // /afk is registered only when enabled in the server settings.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(class_2170.method_9247("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<class_2168> ctx, String args) {
        class_2168 source = ctx.getSource();
        int online = source.method_9211().method_3760().method_14574();
        return reply(source, StatusCommands.run(args, of(source), ServerSide.core(), online,
                System.currentTimeMillis()));
    }

    private static int afk(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    private static StatusCommands.Source of(class_2168 source) {
        // Captured once per command; a source without a player yields a null UUID and an empty
        // language, while the admin check is re-run on each call.
        final class_3222 player = source.method_44023();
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

    private static int reply(class_2168 source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            // Each line starts from an empty text and appends one coloured piece per span; a
            // successful reply goes out line by line through method_9226 with false, a failed one
            // through method_9213.
            class_5250 text = class_2561.method_43470("");
            for (CommandReply.Span span : line.spans()) {
                text.method_10852(class_2561.method_43470(span.text()).method_27692(color(span.style())));
            }
            if (reply.success()) {
                source.method_9226(() -> text, false);
            } else {
                source.method_9213(text);
            }
        }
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
            // Styles not listed here fall back to field_1068.
            default: return class_124.field_1068;
        }
    }
}
