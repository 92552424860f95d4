// Stand-in for the game's book-and-quill pages component (net.minecraft.world.item.component.WritableBookContent); only its presence is read.
package net.minecraft.world.item.component;

public final class WritableBookContent {
    private WritableBookContent() {}
}
