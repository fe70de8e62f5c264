/*
 * Registers /playerstatuses, which hands its whole argument text, or an empty string, to
 * StatusCommands.run, and optionally /afk, then renders the returned CommandReply as colored chat
 * lines. Each Minecraft command source is adapted into a StatusCommands.Source giving the player
 * id, language and admin flag. The AFK_COMMAND setting is read only once, at registration, so a
 * later settings reload does not add or remove /afk.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.server;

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
 * Server-side command registration: brigadier wiring only. Command handling
 * lives in {@link StatusCommands}; this class binds Minecraft's command
 * source to that API and renders the result.
 */
public final class StatusCommand {

    private StatusCommand() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // greedyString takes the rest of the line, so an input like "status foo" reaches run as
        // one string; the suggested verbs do not limit what can be typed.
        dispatcher.register(class_2170.method_9247("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                        // Suggested sub-command verbs.
                        .suggests((ctx, builder) -> class_2172.method_9265(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx,
                                StringArgumentType.getString(ctx, "args")))));

        // Optional top-level /afk, enabled by the AFK_COMMAND setting.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(class_2170.method_9247("afk")
                    .executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<class_2168> ctx, String args) {
        class_2168 source = ctx.getSource();
        // The current online player count is passed to StatusCommands.run together with the time.
        int online = source.method_9211().method_3760().method_14574();
        return reply(source,
                StatusCommands.run(args, of(source), ServerSide.core(), online,
                        System.currentTimeMillis()));
    }

    private static int afk(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(),
                System.currentTimeMillis()));
    }

    private static StatusCommands.Source of(class_2168 source) {
        // Captured once: for a console source the player is null, so the id is null and the
        // language empty, while isAdmin still passes through AdminPermission.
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
            // Each line starts as empty text and appends one colored component per span.
            class_5250 text = class_2561.method_43470("");
            for (CommandReply.Span span : line.spans()) {
                text.method_10852(class_2561.method_43470(span.text())
                        .method_27692(color(span.style())));
            }
            // Every line of a reply goes the same way: through method_9226 with false on success,
            // through method_9213 on failure.
            if (reply.success()) {
                source.method_9226(() -> text, false);
            } else {
                source.method_9213(text);
            }
        }
        // Brigadier takes this as the command result: 1 on success, 0 otherwise.
        return reply.success() ? 1 : 0;
    }

    private static class_124 color(CommandReply.Style style) {
        // A null style throws a NullPointerException here, since Java switches on enums do not
        // accept null.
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
                // Any style without its own case falls back to field_1068.
                return class_124.field_1068;
        }
    }
}
