// Stand-in for the Hytale server (stubs/): a chat or UI text.
package com.hypixel.hytale.server.core;

public class Message {
    private final String text;

    private Message(String text) { this.text = text; }

    public static Message raw(String text) { return new Message(text); }
    /** The console shows text only, so the colour is not kept. */
    public Message color(java.awt.Color color) { return this; }

    @Override public String toString() { return text; }
}
