/*
 * Registers /playerstatuses, which passes its whole argument string, or an empty one, to the
 * shared command logic, and registers /afk when the AFK_COMMAND setting is on. Each run wraps the
 * command source in a small adapter, then turns the returned reply into colored chat lines. Those
 * lines go out as feedback on success or as errors on failure.
 */
package com.peltatix.playerstatuses.b.mc1_21_1.server;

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
 * Brigadier registration for /playerstatuses and, when enabled, /afk.
 */
public final class StatusCommand {

    private StatusCommand() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The greedy argument takes the rest of the line, spaces included; the suggestions offer
        // only status, reload and help.
        dispatcher.register(class_2170.method_9247("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> class_2172.method_9265(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));

        // Calling core() here starts the core if needed, and the setting is read only when
        // register runs.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(class_2170.method_9247("afk")
                    .executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<class_2168> ctx, String args) {
        class_2168 source = ctx.getSource();
        // The online count comes from the server's player list and is passed in with the current
        // time.
        int online = source.method_9211().method_3760().method_14574();
        CommandReply reply = StatusCommands.run(args, of(source), ServerSide.core(), online,
                System.currentTimeMillis());
        return reply(source, reply);
    }

    private static int afk(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    /** Adapts the command source to the pure layer's view of it. */
    private static StatusCommands.Source of(class_2168 source) {
        // The player is read once; a non-player source gives a null id and an empty language, and
        // its admin check still goes through AdminPermission.
        class_3222 player = source.method_44023();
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
            // Each line starts from an empty text and appends one colored span per reply span, so
            // a line with no spans sends an empty message.
            class_5250 text = class_2561.method_43470("");
            for (CommandReply.Span span : line.spans()) {
                text.method_10852(class_2561.method_43470(span.text()).method_27692(color(span.style())));
            }
            // Success is decided per reply, not per line, so every line of one reply goes either
            // through method_9226 or through method_9213.
            if (reply.success()) {
                source.method_9226(() -> text, false);
            } else {
                source.method_9213(text);
            }
        }
        // The command result is 1 on success and 0 on failure.
        return reply.success() ? 1 : 0;
    }

    /** Maps a reply style to its chat color. */
    private static class_124 color(CommandReply.Style style) {
        // Styles with no case of their own fall to the default color.
        return switch (style) {
            case TITLE -> class_124.field_1065;
            case LABEL -> class_124.field_1080;
            case OK -> class_124.field_1060;
            case WARN -> class_124.field_1054;
            case ERROR -> class_124.field_1061;
            case MUTED -> class_124.field_1063;
            default -> class_124.field_1068;
        };
    }

}
