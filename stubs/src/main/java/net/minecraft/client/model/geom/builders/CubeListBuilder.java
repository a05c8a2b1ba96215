// Stand-in for Minecraft's CubeListBuilder (not served here): only what Draconic Next calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

/** Collects the boxes of one model part. */
public class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.xTexOffs = u;
        this.yTexOffs = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        // The mirror flag is stored but never reaches the cube. In Minecraft, boxes added while it
        // is set get a mirrored texture.
        cubes.add(new ModelPart.Cube(x, y, z, x + width, y + height, z + depth, xTexOffs, yTexOffs));
        return this;
    }

    public CubeListBuilder addBox(String name, float x, float y, float z, int width, int height, int depth) {
        return addBox(x, y, z, width, height, depth);
    }

    public List<ModelPart.Cube> getCubes() {
        return List.copyOf(cubes);
    }
}
