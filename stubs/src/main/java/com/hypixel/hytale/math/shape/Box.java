// Stand-in for the Hytale server (stubs/): an axis-aligned box, such as a model's bounding box.
package com.hypixel.hytale.math.shape;

import org.joml.Vector3d;

public record Box(Vector3d min, Vector3d max) {
}
