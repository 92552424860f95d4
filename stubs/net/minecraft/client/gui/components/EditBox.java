// Stand-in for the game's text field (net.minecraft.client.gui.components.EditBox): value, length limit, focus and typing; colours and borders only show.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Keeps a capped string and a cursor, inserting typed code points at the cursor and handling six
 * editing keys; colours and borders are dropped.
 */
public class EditBox implements GuiEventListener {
    // SDL scancodes of the editing keys.
    private static final int BACKSPACE = 42, DELETE = 76, LEFT = 80, RIGHT = 79, HOME = 74, END = 77;

    private final int x, y, width, height;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean visible = true;
    private boolean focused;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    public String getValue() {
        return value;
    }

    /**
     * This stub has no selection, so select is ignored.
     */
    public void moveCursorToEnd(boolean select) {
        cursor = value.length();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setBordered(boolean bordered) {
    }

    public void setTextColor(int color) {
    }

    public void setTextColorUneditable(int color) {
    }

    public void setTextShadow(boolean shadow) {
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    /** Takes a click inside its bounds; focusing is the screen's part. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return visible && event.x() >= x && event.x() < x + width && event.y() >= y && event.y() < y + height;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int c = event.codepoint();
        // Control characters and the formatting sign are not typeable.
        if (!visible || !focused || c < 32 || c == 127 || c == '\u00a7') return false;
        String typed = Character.toString(c);
        if (value.length() + typed.length() > maxLength) return true;
        value = value.substring(0, cursor) + typed + value.substring(cursor);
        cursor += typed.length();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !focused) return false;
        switch (event.key()) {
            case BACKSPACE -> {
                if (cursor > 0) {
                    // Steps back one char, not one code point as the game's EditBox does, so half
                    // of a surrogate pair can be left behind.
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
            }
            case DELETE -> {
                if (cursor < value.length()) value = value.substring(0, cursor) + value.substring(cursor + 1);
            }
            case LEFT -> cursor = Math.max(0, cursor - 1);
            case RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case HOME -> cursor = 0;
            case END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }
}
