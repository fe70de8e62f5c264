// Stand-in for Minecraft's com.mojang.math.Matrix4f (1.17-1.19.2), not the real class: holds only what this mod
// calls; it is a JOML matrix so one pose serves every version.
package com.mojang.math;

public class Matrix4f extends org.joml.Matrix4f {
    public Matrix4f() {}
    public Matrix4f(org.joml.Matrix4fc m) { super(m); }
}
