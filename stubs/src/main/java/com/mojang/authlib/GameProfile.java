// Stand-in for authlib's GameProfile, not the real one: holds only the id and name this mod reads
// (record-style id()/name() and the older getId()/getName() side by side).
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID id() { return id; }

    public String name() { return name; }

    public UUID getId() { return id; }

    public String getName() { return name; }

    @Override
    public String toString() { return "GameProfile{" + id + ", " + name + "}"; }
}
