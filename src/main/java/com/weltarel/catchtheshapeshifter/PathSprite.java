package com.weltarel.catchtheshapeshifter;

/**
 * The PathSprite class implements the graphics data structure for a sprite moving between given points in the game space.
 */
@SuppressWarnings("ALL")
public class PathSprite
{
    /// basic attributes
    // game level that owns this path sprite
    final TileMap owner;
    // path id
    public int id;
    // type of shape
    public int type;
    // color index
    public int color;
    // id of the path sprite that an actor spawned from this one follows (0: none)
    public int pathId;
    // position in the lane
    public int lane;
    // text label for the path
    public String label;

    /// path variables

    // position of the object
    public float[] position;
    // rotation of the object in degrees
    public float[] rotation;
    // per-axis scale of the object
    public float[] scale;
    // radius of the object, for spawning and culling
    public float radius;
    // bounding box
    public float[] bounds;
    // current path state
    int state;
    // 1 while the object may still be spawned, 0 once it may not
    public int spawnable;

    /// graphics variables
    // shape border graphics
    public float[] outline;
    // vertex buffer
    public float[] path;
    // original vertices
    public float[] pathCopy;
    // length of the original vertices array
    public float length;
    // flag that the sprite is visible (moving along the path)
    public boolean visible;
    // flag that the sprite is finished moving along the path (static)
    public boolean finished;


    /**
     * Initialization constructor
     * @param tilemap game level that creates this sprite
     * @param id tag index of object in map data array
     * @param type type of sprite
     * @param color  color index value
     * @param pathId  id of the path sprite to follow
     * @param lane  position in the lane
     * @param label text label of the sprite
     * @param position  position of the object
     * @param rotation  rotation of the object
     * @param scale per-axis scale of the object
     * @param radius   radius of the object
     * @param bounds  bounding box coordinates array
     * @param path path vertex coordinates array
     * @param pathCopy original vertex coordinates array
     */
    PathSprite(TileMap tilemap, int id, int type, int color, int pathId, int lane, String label, float[] position,
               float[] rotation, float[] scale, float radius, float[] bounds, float[] path, float[] pathCopy)
    {
        this.owner = tilemap;
        this.id = id;
        this.type = type;
        this.color = color;
        this.pathId = pathId;
        this.lane = lane;
        this.label = label;
        this.position = position;
        this.rotation = rotation;
        this.scale = scale;
        this.radius = radius;
        this.bounds = bounds;
        state = 0;
        spawnable = 1;
        this.path = path;
        this.pathCopy = pathCopy;
        // A null pathCopy throws a NullPointerException here, since its length is read.
        length = pathCopy.length;
        outline = null;
        visible = false;
        finished = false;
    }


    /**
     * Reset the animation state.
     */
    public void reset()
    {
        // Restores the same state, spawnable and flags the constructor sets, so keep both places
        // in step.
        state = 0;
        spawnable = 1;
        visible = false;
        finished = false;
    }


    /**
     * Deploy the path outline triangles.
     */
    void buildOutline()
	{
        // The path holds x, y, z triples. At least 6 floats, meaning two vertices, are needed for
        // one segment; otherwise outline keeps its previous value.
        if (path.length >= 6)
		{
		    // Only sprites whose bounds[0] is at least 500 are registered and outlined. A null or
		    // empty bounds array also returns here.
		    if (bounds == null || bounds.length < 1 || bounds[0] < 500.f)
            {
                return;
            }

			final float dim = 0.05f;
			// store path index for rendering 
			owner.paths.put(this.id, this);
			// calculate border quad coords
			float v1x;
			float v1y;
			float v2x;
			float v2y;
			float dx;
			float dy;
			float sq;
			float sc;
			int index = 0;
			// Each segment writes four corners of three floats, so 12 floats. The buffer reserves
			// 12 per pathCopy element, and slots past the last segment stay zero.
			final float[] temp = new float[pathCopy.length*12];
			for (int i = 0, n = path.length-3; i < n; i += 3)
			{
				v1x = path[i] * dim;
				v1y = path[i+1] * dim;
				v2x = path[i+3] * dim;
				v2y = path[i+4] * dim;
				dx = v2x - v1x;
				dy = v2y - v1y;
				sq = (float) Math.sqrt((dx * dx) + (dy * dy));
				// Scales the direction vector to length dim (0.05). A zero-length segment keeps sc
				// at 1, so dx and dy stay 0 and there is no division by zero.
				sc = sq == 0 ? 1.f : (dim / sq);
				dx *= sc;
				dy *= sc;
				// Each end is pushed out by dim along the segment and each corner is offset by dim
				// across it. Example: raw (0,0)-(20,0) scales to (0,0)-(1,0) and gives corners
				// (-0.05,0.05), (-0.05,-0.05), (1.05,-0.05), (1.05,0.05).
				v1x -= dx;
				v1y -= dy;
				temp[index++] = v1x - dy;
				temp[index++] = v1y + dx;
				temp[index++] = 0.f;
				temp[index++] = v1x + dy;
				temp[index++] = v1y - dx;
				temp[index++] = 0.f;
				v2x += dx;
				v2y += dy;
				temp[index++] = v2x + dy;
				temp[index++] = v2y - dx;
				temp[index++] = 0.f;
				temp[index++] = v2x - dy;
				temp[index++] = v2y + dx;
				temp[index++] = 0.f;
			}

			outline = temp;
		}
	}
}
