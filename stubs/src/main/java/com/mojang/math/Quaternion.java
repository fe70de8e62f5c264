// Stand-in for Minecraft's com.mojang.math.Quaternion (1.17-1.19.2), not the real class: holds only what this mod
// calls; it is a JOML quaternion so poses can apply it directly.
package com.mojang.math;

public class Quaternion extends org.joml.Quaternionf {
    public Quaternion() {}
    public Quaternion(org.joml.Quaternionfc q) { super(q); }
}
