// Stand-in for the Hytale server (stubs/): opens a player's custom page, checks it against the UI documents, prints it, and sends its clicks back.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageManager {
    private static final Pattern ID = Pattern.compile("#(\\w+)");
    private static final Pattern LABEL_TEXT = Pattern.compile("Label[^{]*\\{[^}]*\\bText: *\"([^\"]*)\"");
    private InteractiveCustomUIPage<?> page;
    private List<UIEventBuilder.Binding> bindings = List.of();

    /** The page opens only when every document exists and every #Id of a selector stands in a document or inline part. */
    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> newPage) {
        UICommandBuilder c = new UICommandBuilder();
        UIEventBuilder e = new UIEventBuilder();
        newPage.build(ref, c, e, store);
        String name = newPage.getClass().getSimpleName();
        Set<String> known = new HashSet<>();
        for (UICommandBuilder.Command cmd : c.getCommands()) {
            if (cmd.kind().equals("appendInline")) ids((String) cmd.value(), known);
            if (!cmd.kind().equals("append")) continue;
            String doc = AssetModule.getUiDocument((String) cmd.value());
            if (doc == null) { System.out.println("[error] page " + name + " not opened: no UI document Common/UI/Custom/" + cmd.value()); return; }
            ids(doc, known);
        }
        Set<String> used = new HashSet<>();
        for (UICommandBuilder.Command cmd : c.getCommands()) if (cmd.selector() != null) ids(cmd.selector(), used);
        for (UIEventBuilder.Binding b : e.getBindings()) ids(b.selector(), used);
        used.removeAll(known);
        if (!used.isEmpty()) { System.out.println("[error] page " + name + " not opened: no element #" + String.join(", #", used)); return; }
        synchronized (this) { page = newPage; bindings = e.getBindings(); }
        StringBuilder out = new StringBuilder("[page] " + name);
        for (UICommandBuilder.Command cmd : c.getCommands()) {
            if (cmd.kind().equals("appendInline")) for (Matcher m = LABEL_TEXT.matcher((String) cmd.value()); m.find(); ) out.append("\n  ").append(cmd.selector()).append(" = ").append(m.group(1));
            if (!cmd.kind().equals("set") || !cmd.selector().matches(".*\\.Text(Spans)?")) continue;
            String element = cmd.selector().substring(0, cmd.selector().lastIndexOf('.'));
            boolean button = e.getBindings().stream().anyMatch(b -> b.selector().equals(element));
            out.append("\n  ").append(element).append(" = ").append(cmd.value()).append(button ? "  (button)" : "");
        }
        // This stub writes the page to standard output, while the server sends the built commands
        // and event bindings to the player's client.
        System.out.println(out);
    }

    /** Presses the button bound at selector on the open page; false when there is none. */
    public boolean click(String selector, Ref<EntityStore> ref, Store<EntityStore> store) {
        InteractiveCustomUIPage<?> p;
        UIEventBuilder.Binding hit = null;
        synchronized (this) {
            p = page;
            for (UIEventBuilder.Binding b : bindings) if (b.selector().equals(selector)) hit = b;
        }
        if (p == null || hit == null) return false;
        send(p, ref, store, hit.data().getData());
        return true;
    }

    private static <T> void send(InteractiveCustomUIPage<T> p, Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> data) {
        p.handleDataEvent(ref, store, p.eventDataCodec.decode(data));
    }

    private static void ids(String text, Set<String> into) {
        Matcher m = ID.matcher(text);
        while (m.find()) into.add(m.group(1));
    }
}
