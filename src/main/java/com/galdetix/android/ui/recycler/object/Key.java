/*
 * Models keypad input: page-up and page-down signals that carry no characters, and phone-style
 * digit buttons that cycle through their characters on repeated presses. The cycle position is a
 * field of the enum constant itself, so every user of a given key shares it until reset() sets it
 * back to the first character.
 */
package com.galdetix.android.ui.recycler.object;

public enum Key {
    PAGE_UP_PULSE(false),
    PAGE_UP_START(true),
    PAGE_UP_STOP(true),
    PAGE_DOWN_PULSE(false),
    PAGE_DOWN_START(true),
    PAGE_DOWN_STOP(true),
    BUTTON_1('1'),
    BUTTON_2('2', 'a', 'b', 'c'),
    BUTTON_3('3', 'd', 'e', 'f'),
    BUTTON_4('4', 'g', 'h', 'i'),
    BUTTON_5('5', 'j', 'k', 'l'),
    BUTTON_6('6', 'm', 'n', 'o'),
    BUTTON_7('7', 'p', 'q', 'r', 's'),
    BUTTON_8('8', 't', 'u', 'v'),
    BUTTON_9('9', 'w', 'x', 'y', 'z'),
    BUTTON_0('0'),
    CANCEL;

    private char[] chars;
    private boolean requiresHandler;
    private int iteration = 0;

    Key(char... chars) {
        this.chars = chars;
    }

    Key(boolean requiresHandler) {
        this.requiresHandler = requiresHandler;
        this.chars = null;
    }

    public char current() {
        // Wraps around the key's characters. For BUTTON_2 (four chars), five next() calls give
        // iteration 5, and 5 % 4 = 1, so the result is 'a'. Callers must check hasChars() first:
        // page keys hold null here and CANCEL holds an empty array.
        return chars[iteration % chars.length];
    }

    public boolean hasChars() {
        return chars != null && chars.length > 0;
    }

    public char next() {
        iteration += 1;
        return current();
    }

    public boolean requiresHandler() {
        return this.requiresHandler;
    }

    public void reset() {
        iteration = 0;
    }
}
