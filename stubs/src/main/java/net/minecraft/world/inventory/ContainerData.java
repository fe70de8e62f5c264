// Stand-in for Minecraft's ContainerData (official names with SRG aliases), not the real one:
// a menu's synced integers.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);
    default int m_6413_(int index) { return get(index); }

    void set(int index, int value);

    int getCount();
    default int m_6499_() { return getCount(); }
}
