/*
 * Registers the /playerstatuses command on the brigadier dispatcher, and /afk as well when the
 * server settings enable it. Each command wraps its source in a StatusCommands.Source and lets the
 * shared StatusCommands logic build a CommandReply. The reply's styled lines are then rendered as
 * chat components, and the command returns 1 on success and 0 on failure.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.server;

import com.peltatix.playerstatuses.CommandReply;
import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusCommands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class StatusCommand {
    private StatusCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // With no arguments the command runs with an empty string. Otherwise the rest of the input
        // is one greedy argument, and status, reload and help are offered as suggestions.
        d.register(Commands.literal("playerstatuses")
            .executes(ctx -> run(ctx, ""))
            .then(Commands.argument("args", StringArgumentType.greedyString())
                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                    Arrays.asList("status", "reload", "help"), b))
                .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));
        // /afk is registered only when enabled in the server settings.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            d.register(Commands.literal("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<CommandSourceStack> ctx, String args) {
        CommandSourceStack s = ctx.getSource();
        // The online count and the current time are read here and passed to StatusCommands.
        int online = s.getServer().getPlayerList().getPlayerCount();
        return reply(s, StatusCommands.run(args, of(s), ServerSide.core(),
                online, System.currentTimeMillis()));
    }

    private static int afk(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack s = ctx.getSource();
        return reply(s, StatusCommands.afk(of(s), ServerSide.core(), System.currentTimeMillis()));
    }

    /** Map the brigadier source onto the shared source-agnostic contract. */
    private static StatusCommands.Source of(CommandSourceStack s) {
        ServerPlayer p = s.getPlayer(); // null for the server console
        // The player is captured once, so every method answers for the source as it was when the
        // command ran.
        return new StatusCommands.Source() {
            @Override
            public UUID player() {
                return p == null ? null : p.getUUID();
            }

            @Override
            public String language() {
                // The console gets an empty language string.
                return p == null ? "" : PlayerLanguage.of(p);
            }

            @Override
            public boolean isAdmin() {
                // The check uses the whole source rather than only the player, so it also covers a
                // console source.
                return AdminPermission.isAdmin(s);
            }
        };
    }

    /** Render the shared reply's styled lines onto the Minecraft command source. */
    private static int reply(CommandSourceStack s, CommandReply reply) {
        // Each reply line becomes a separate chat message, built from an empty root with one
        // coloured literal per span.
        for (CommandReply.Line line : reply.lines()) {
            MutableComponent c = Component.literal("");
            for (CommandReply.Span span : line.spans()) {
                c.append(Component.literal(span.text()).withStyle(color(span.style())));
            }
            if (reply.success()) {
                // Success lines are not broadcast to operators (false), while failure lines go
                // through sendFailure.
                s.sendSuccess(() -> c, false);
            } else {
                s.sendFailure(c);
            }
        }
        // Brigadier takes this as the command result: 1 when the shared reply succeeded, 0
        // otherwise.
        return reply.success() ? 1 : 0;
    }

    private static ChatFormatting color(CommandReply.Style style) {
        return switch (style) {
            case TITLE -> ChatFormatting.GOLD;
            case LABEL -> ChatFormatting.GRAY;
            case OK -> ChatFormatting.GREEN;
            case WARN -> ChatFormatting.YELLOW;
            case ERROR -> ChatFormatting.RED;
            case MUTED -> ChatFormatting.DARK_GRAY;
            // Any style not listed above falls back to white.
            default -> ChatFormatting.WHITE;
        };
    }
}
