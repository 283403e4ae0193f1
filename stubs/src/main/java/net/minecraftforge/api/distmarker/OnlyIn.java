// Stand-in for Forge 47's net.minecraftforge.api.distmarker.OnlyIn: a marker, nothing is stripped.
package net.minecraftforge.api.distmarker;

public @interface OnlyIn {
    Dist value();
}
