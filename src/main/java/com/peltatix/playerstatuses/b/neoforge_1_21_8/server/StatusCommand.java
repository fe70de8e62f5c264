/*
 * Registers /playerstatuses with an optional free-text argument, plus /afk when the server
 * settings enable it. Both handlers adapt the command source into a StatusCommands.Source and pass
 * the core from ServerSide.core(). They then turn the returned CommandReply into coloured chat
 * lines.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.server;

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

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // A bare /playerstatuses passes an empty string. The greedy argument passes everything
        // after the literal, so status, reload and help are only suggestions and any text reaches
        // StatusCommands.run.
        dispatcher.register(Commands.literal("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));
        // The AFK setting is read once, at command registration, and this call also starts the
        // core if it has not started yet.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND).booleanValue()) {
            dispatcher.register(Commands.literal("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<CommandSourceStack> ctx, String args) {
        CommandSourceStack source = ctx.getSource();
        // The online count comes from the player list and is passed together with the current
        // time.
        int online = source.getServer().getPlayerList().getPlayerCount();
        return reply(source, StatusCommands.run(args, of(source), ServerSide.core(), online, System.currentTimeMillis()));
    }

    private static int afk(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    private static StatusCommands.Source of(CommandSourceStack source) {
        // A non-player source such as the console gives null here, so the adapter reports a null
        // player and an empty language.
        ServerPlayer player = source.getPlayer();
        return new StatusCommands.Source() {
            @Override
            public UUID player() {
                return player == null ? null : player.getUUID();
            }

            @Override
            public String language() {
                return player == null ? "" : PlayerLanguage.of(player);
            }

            @Override
            public boolean isAdmin() {
                // Evaluated against the source on every call rather than stored.
                return AdminPermission.isAdmin(source);
            }
        };
    }

    private static int reply(CommandSourceStack source, CommandReply reply) {
        // Each line becomes one message built from its styled spans. A failed reply sends every
        // line as a failure, and the command returns 1 on success or 0 otherwise.
        for (CommandReply.Line line : reply.lines()) {
            MutableComponent text = Component.literal("");
            for (CommandReply.Span span : line.spans()) {
                text.append(Component.literal(span.text()).withStyle(color(span.style())));
            }
            if (reply.success()) {
                // The false argument keeps the success message from being broadcast to operators.
                source.sendSuccess(() -> text, false);
            } else {
                source.sendFailure(text);
            }
        }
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
            // A style without its own case falls back to white.
            default -> ChatFormatting.WHITE;
        };
    }
}
