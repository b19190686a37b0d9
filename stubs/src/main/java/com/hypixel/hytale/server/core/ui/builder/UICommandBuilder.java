// Stand-in for the Hytale server (stubs/): records what a page build does to its UI documents.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {
    /** kind is append, appendInline, set or clear; value is a document path, markup, text or Message. */
    public record Command(String kind, String selector, Object value) {}

    private final List<Command> commands = new ArrayList<>();

    public UICommandBuilder append(String document) { return add("append", null, document); }
    public UICommandBuilder append(String selector, String document) { return add("append", selector, document); }
    public UICommandBuilder appendInline(String selector, String markup) { return add("appendInline", selector, markup); }
    public UICommandBuilder set(String selector, String value) { return add("set", selector, value); }
    public UICommandBuilder set(String selector, Message value) { return add("set", selector, value); }
    public UICommandBuilder clear(String selector) { return add("clear", selector, null); }
    public List<Command> getCommands() { return commands; }

    private UICommandBuilder add(String kind, String selector, Object value) { commands.add(new Command(kind, selector, value)); return this; }
}
