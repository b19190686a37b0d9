// Stand-in for the Hytale server (stubs/): identifies one kind of component in a Store.
package com.hypixel.hytale.component;

public final class ComponentType<ECS, T> {
    private final String name;

    public ComponentType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
