/*
 * Holds one GL texture created by GameRenderer.loadTexture: its GL name, its resource name, and
 * the flags that choose its draw pass and its unload group.
 */
package com.weltarel.catchtheshapeshifter;

public class LoadedTexture {
    final GameRenderer owner;
    int textureId;
    String name;
    boolean blended;
    boolean persistent;

    LoadedTexture(GameRenderer owner, int textureId, String name, boolean blended, boolean persistent){
        this.owner = owner;
        this.textureId = textureId;
        this.name = name;
        this.blended = blended;
        this.persistent = persistent;
    }
}
