package de.fenmenex.cats;

import com.hypixel.hytale.server.core.universe.world.World;

/**
 * World helpers. setBlock puts the block with the given id and rotation at x, y, z of the world;
 * the id "Empty" takes the block there away.
 */
public final class WorldBlocks {
    private WorldBlocks() {}

    public static void setBlock(World world, int x, int y, int z, String blockId, int rotation) {
        world.setBlock(x, y, z, blockId, rotation);
    }
}
