/*
 * Registers the chat commands and passes their work to the shared StatusCommands logic.
 * /playerstatuses takes all its remaining text as one argument string. /afk is registered only if
 * the server settings enable it at registration time. Each command describes its caller with a
 * Source, runs the shared handler against ServerSide.core(), and turns the returned CommandReply
 * lines into colored chat components, sent as success or failure.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.server;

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

/** Чат-команды — тонкая обёртка над общим {@link StatusCommands}. */
public final class StatusCommand {

    private StatusCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // «/playerstatuses [аргументы]»; «/afk» — только если включено в настройках сервера.
        dispatcher.register(Commands.literal("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));
        // Read once at registration, so a later change to the setting takes effect only when
        // commands are registered again. Calling core() here may start the server core.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(
                    Commands.literal("afk").executes(StatusCommand::afk));
        }
    }

    /** {@code /playerstatuses [args]}. */
    private static int run(CommandContext<CommandSourceStack> ctx, String args) {
        CommandSourceStack source = ctx.getSource();
        // The online count is the player list size at the moment the command runs.
        int online = source.getServer().getPlayerList().getPlayerCount();
        return reply(source, StatusCommands.run(
                args, of(source), ServerSide.core(), online, System.currentTimeMillis()));
    }

    /** {@code /afk}. */
    private static int afk(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    private static StatusCommands.Source of(CommandSourceStack source) {
        // Отправитель может быть консолью — тогда игрока и языка нет.
        ServerPlayer player = source.getPlayer();
        return new StatusCommands.Source() {
            @Override
            public UUID player() {
                return player == null ? null : player.getUUID();
            }

            @Override
            public String language() {
                // The console gets an empty language string.
                return player == null ? "" : PlayerLanguage.of(player);
            }

            @Override
            public boolean isAdmin() {
                // Admin status is judged from the whole command source, not only from the player.
                return AdminPermission.isAdmin(source);
            }
        };
    }

    private static int reply(CommandSourceStack source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            // Each reply line becomes one chat message, with its spans appended in order in their
            // mapped colors.
            MutableComponent text = Component.literal("");
            for (CommandReply.Span span : line.spans()) {
                text.append(Component.literal(span.text()).withStyle(color(span.style())));
            }
            // The whole reply's success decides whether every line goes out as success or failure;
            // false keeps sendSuccess from broadcasting to operators.
            if (reply.success()) {
                source.sendSuccess(() -> text, false);
            } else {
                source.sendFailure(text);
            }
        }
        // Returns 1 on success and 0 otherwise, as the Brigadier result.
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
            // Any other style falls back to white.
            default -> ChatFormatting.WHITE;
        };
    }
}
