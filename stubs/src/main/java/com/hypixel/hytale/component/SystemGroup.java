// Stand-in for the Hytale server (stubs/): a named group of systems; Store.invoke runs grouped systems before the others.
package com.hypixel.hytale.component;

public class SystemGroup<ECS> {
    private final String name;

    public SystemGroup(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
