package com.weltarel.catchtheshapeshifter;

/**
 * One entry of an EntryTable: a rectangle (u0, v0)-(u1, v1) of a loaded texture, and the link to
 * the next entry of its chain.
 */
public class Texture {
    final EntryTable owner;
    // hash of the entry's trimmed name
    public final int key;
    // hash of the next entry in the chain, 0 for none
    public final int nextKey;
    // how many entries the chain holds after this one
    public final int count;
    // hash of the texture name, the key GameRenderer stores the texture under
    public final int textureId;
    public final boolean inSecondSet;
    // maps a unit texture coordinate into the atlas rectangle: u * scaleX + offsetX
    public final float scaleX;
    public final float scaleY;
    public final float offsetX;
    public final float offsetY;

    Texture(EntryTable owner, int key, int nextKey, int count, int textureId, boolean inSecondSet,
            float u0, float v0, float u1, float v1) {
        this.owner = owner;
        this.key = key;
        this.nextKey = nextKey;
        this.count = count;
        this.textureId = textureId;
        this.inSecondSet = inSecondSet;
        this.offsetX = u0;
        this.offsetY = v0;
        this.scaleX = u1 - u0;
        this.scaleY = v1 - v0;
    }
}
