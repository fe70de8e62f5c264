// Stand-in for Minecraft's Registry, not the real one: an ordered list of registered values.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Registry<T> implements Iterable<T> {
    private final List<T> values = new ArrayList<>();

    public void add(T value) { values.add(value); }

    @Override
    public Iterator<T> iterator() { return values.iterator(); }
}
