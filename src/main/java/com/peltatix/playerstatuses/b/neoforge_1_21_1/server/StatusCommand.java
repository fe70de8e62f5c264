/*
 * Registers /playerstatuses and, when the server setting allows it, /afk, and routes both to
 * StatusCommands. Each call wraps the command source in a StatusCommands.Source and passes along
 * the core, the online player count and the current time. The CommandReply that comes back is
 * turned into styled chat lines.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.server;

import com.peltatix.playerstatuses.CommandReply;
import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusCommands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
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

/**
 * {@code /playerstatuses} and {@code /afk}.
 * All logic lives in {@link StatusCommands}; this class only registers
 * the grammar and routes results into {@link CommandSourceStack} messages.
 */
public final class StatusCommand {

  private StatusCommand() {
  }

  @SuppressWarnings("unchecked")
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // The cast through Object makes the builder's type match what register expects. The greedy
    // argument takes the whole rest of the line, so "/playerstatuses status foo" passes "status
    // foo" to run.
    dispatcher.register((LiteralArgumentBuilder<CommandSourceStack>) (Object)
        Commands.literal("playerstatuses")
            .executes(ctx -> run(ctx, ""))
            .then(Commands.argument("args", StringArgumentType.greedyString())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                    Arrays.asList("status", "reload", "help"), builder))
                .executes(ctx -> run(ctx,
                    StringArgumentType.getString(ctx, "args")))));

    // The setting is read once, at registration, which also starts the core through
    // ServerSide.core(); a later change to it takes effect only when commands are registered
    // again.
    if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
      dispatcher.register((LiteralArgumentBuilder<CommandSourceStack>) (Object)
          Commands.literal("afk").executes(StatusCommand::afk));
    }
  }

  /**
   * The bare command runs with an empty argument string.
   */
  private static int run(CommandContext<CommandSourceStack> ctx, String args) {
    CommandSourceStack source = ctx.getSource();
    int online = source.getServer().getPlayerList().getPlayerCount();
    return reply(source, StatusCommands.run(args, of(source),
        ServerSide.core(), online, System.currentTimeMillis()));
  }

  private static int afk(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack source = ctx.getSource();
    return reply(source,
        StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
  }

  /**
   * A source without a player (such as the server console) has no id and
   * an empty language.
   */
  private static StatusCommands.Source of(CommandSourceStack source) {
    // The player is read once here, and the anonymous Source keeps using that same reference.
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
        // Admin rights are judged from the whole command source, not from the player alone.
        return AdminPermission.isAdmin(source);
      }
    };
  }

  /**
   * Translates a {@link CommandReply} into chat output; the result value
   * is 1 on success, 0 on failure.
   */
  private static int reply(CommandSourceStack source, CommandReply reply) {
    // Each reply line becomes one chat message built from its styled spans. All lines go out as
    // success or all as failure, depending on reply.success().
    for (CommandReply.Line line : reply.lines()) {
      MutableComponent text = Component.literal("");
      for (CommandReply.Span span : line.spans()) {
        text.append(Component.literal(span.text())
            .withStyle(color(span.style())));
      }
      if (reply.success()) {
        // The false flag keeps the message from being broadcast to other operators.
        source.sendSuccess(() -> text, false);
      } else {
        source.sendFailure(text);
      }
    }
    return reply.success() ? 1 : 0;
  }

  /**
   * Any style without a case here falls back to white.
   */
  private static ChatFormatting color(CommandReply.Style style) {
    switch (style) {
      case TITLE:
        return ChatFormatting.GOLD;
      case LABEL:
        return ChatFormatting.GRAY;
      case OK:
        return ChatFormatting.GREEN;
      case WARN:
        return ChatFormatting.YELLOW;
      case ERROR:
        return ChatFormatting.RED;
      case MUTED:
        return ChatFormatting.DARK_GRAY;
      default:
        return ChatFormatting.WHITE;
    }
  }
}
