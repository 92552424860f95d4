// Stand-in for the game's text component (net.minecraft.network.chat.Component): contents, style and siblings; getString resolves translations.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    Object[] NO_ARGS = new Object[0];

    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text: translated contents followed by the siblings' text. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        // Contents of any other type add no text in this stub, whereas the game lets each contents
        // type, such as a keybind, supply its own text.
        ComponentContents contents = getContents();
        if (contents instanceof PlainTextContents plain) {
            out.append(plain.text());
        } else if (contents instanceof TranslatableContents translatable) {
            out.append(translatable.resolve());
        }
        for (Component sibling : getSiblings()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** Same contents, style and (shallow) siblings. */
    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    /** Same contents only. */
    default MutableComponent plainCopy() {
        return new MutableComponent(getContents(), new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent empty() {
        return new MutableComponent(PlainTextContents.EMPTY, new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(PlainTextContents.create(text), new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key, null, NO_ARGS), new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args), new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(new TranslatableContents(key, fallback, NO_ARGS), new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args), new ArrayList<>(), Style.EMPTY);
    }
}
