// Stand-in for the game's text style (net.minecraft.network.chat.Style): colour and click action, compared by value.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final Integer color;
    private final ClickEvent clickEvent;

    private Style(Integer color, ClickEvent clickEvent) {
        this.color = color;
        this.clickEvent = clickEvent;
    }

    /** RGB colour or null. */
    public Integer getColor() {
        return color;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, clickEvent);
    }

    public Style withColor(ChatFormatting format) {
        return format != null && format.isColor() ? withColor(format.getColor()) : this;
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, event);
    }

    /** This style's set parts over {@code parent}'s. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, clickEvent != null ? clickEvent : parent.clickEvent);
    }

    /**
     * Only colour formats change the style here; the game's Style also sets bold, italic and the
     * other formats.
     */
    public Style applyFormats(ChatFormatting... formats) {
        Style result = this;
        for (ChatFormatting format : formats) {
            result = result.withColor(format);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style other && Objects.equals(color, other.color)
                && Objects.equals(clickEvent, other.clickEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, clickEvent);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", click=" + clickEvent + "}";
    }
}
