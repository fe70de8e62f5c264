// Stand-in for Minecraft's ClientInformation, not the real one: the client settings this mod reads.
package net.minecraft.server.level;

public record ClientInformation(String language) {}
