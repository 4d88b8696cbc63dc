/*
 * Draws each frame on the GL thread from a render batch that the game thread supplies: textured
 * meshes without blending and with depth testing, then blended meshes, then colored lines. Other
 * threads post events through enqueue, and onDrawFrame handles them before drawing. Texture loads
 * and unloads happen there because they need the GL context, and the results go back through the
 * game thread's queue. onSurfaceCreated builds both shader programs and the client-side vertex and
 * index buffers that every draw call reuses. Loaded textures live in a map keyed by the hash of
 * their drawable resource name.
 */
package com.weltarel.catchtheshapeshifter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {

    final String texturedVertexShader = "uniform mat4 vMVPMatrix;" +
                                        "attribute vec4 vPosition;" +
                                        "attribute vec2 vTexCoord;" +
                                        "attribute vec4 vColor;" +

                                        "varying vec2 fTexCoord;" +
                                        "varying vec4 fColor;" +

                                        "void main(){" +
                                        " gl_Position = vMVPMatrix * vPosition;" +
                                        " fTexCoord = vTexCoord;" +
                                        " fColor = vColor;" +
                                        "}";

    /**
     * The vertex color multiplies the sampled texel, so the color tints the texture and its alpha
     * scales the texel alpha that the blended pass uses.
     */
    final String texturedFragmentShader = "precision mediump float;" +
                                          "uniform sampler2D fTexture;" +

                                          "varying vec2 fTexCoord;" +
                                          "varying vec4 fColor;" +

                                          "void main(){" +
                                          " gl_FragColor = fColor *  texture2D(fTexture, fTexCoord);" +
                                          "}";


    /**
     * This shader pair is the one drawLines uses: it has no texture, and each vertex carries only
     * a position and an RGBA color.
     */
    final String lineVertexShader  = "uniform mat4 vMVPMatrix;" +
                                     "attribute vec4 vPosition;" +
                                     "attribute vec4 vColor;" +
                                     "varying vec4 fColor;" +

                                     "void main(){" +
                                     " gl_Position = vMVPMatrix * vPosition;" +
                                     " fColor = vColor;" +
                                     "}";

    final String lineFragmentShader = "precision mediump float;" +
                                      "varying vec4 fColor;" +

                                      "void main(){" +
                                      " gl_FragColor = fColor;" +
                                      "}";


    /**
     * Returns the shader handle for initShaders to attach to a program. It must run on the GL
     * thread while a context is current.
     */
    public static int compileShader(int type, String code){
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * These handles and attribute locations are set by initShaders and used by drawMesh and
     * drawFrame.
     */
    private int mainProgram;
    private int mvpLocation;
    private int positionLocation;
    private int texCoordLocation;
    private int colorLocation;

    /**
     * The line program and its locations are used only by drawLines.
     */
    private int lineProgram;
    private int lineMvpLocation;
    private int linePositionLocation;
    private int lineColorLocation;

    /**
     * This direct, native-order buffer holds 1536 vertices of 9 floats (see initBuffers). drawMesh
     * and drawLines both overwrite it from position 0 before each draw, so its contents are valid
     * only for the draw in progress.
     */
    private FloatBuffer vertexBuffer;
    /**
     * Holds 1536 shorts. drawMesh refills it for each chunk.
     */
    private ShortBuffer indexBuffer;


    /**
     * Scratch array for glGenTextures and glDeleteTextures. Its length caps how many textures one
     * glDeleteTextures call in unloadTextures deletes.
     */
    public int[] textureIds = new int[20];
    private float[] mvpMatrix = new float[16];
    private float[] projectionMatrix = new float[16];
    private Context context;
    /**
     * The queue is concurrent so any thread can call enqueue while the GL thread polls it in
     * processMessages.
     */
    private Queue messageQueue;
    /**
     * When this is false, queued events are still polled but then dropped. stopRendering and
     * releaseTextures clear it.
     */
    private boolean processMessages;
    /**
     * drawFrame and onSurfaceChanged do nothing while this is false.
     */
    private boolean drawEnabled;
    /**
     * Set once by releaseTextures, so textures are released and kRenderEndConfirm is sent only
     * once.
     */
    private boolean renderEnded;
    /**
     * Keys are the Integer hashCode of the texture name and values are LoadedTexture. Loading a
     * name again replaces its entry.
     */
    private HashMap textures;

    /**
     * processMessages leaves events in the queue until this is set.
     */
    private boolean surfaceCreated;

    /**
     * Set by the constructor, so it refers to the most recently constructed renderer.
     */
    static GameRenderer instance = null;
    public static GameRenderer getInstance(){
        return instance;
    }

    public GameRenderer(Context context){
        this.context = context;
        this.messageQueue = new ConcurrentLinkedQueue();
        this.processMessages = true;
        this.drawEnabled = true;
        this.renderEnded = false;

        this.textures = new HashMap();
        this.instance = this;
        this.surfaceCreated = false;
    }

    /**
     * The chunk holds interleaved vertices of 9 floats: position 0..2, texture coordinate 3..4 and
     * color 5..8, a 36-byte stride. The caller must already have bound mainProgram and the
     * texture.
     */
    private void drawMesh(MeshChunk chunk){
        ((Buffer) vertexBuffer).position(0);
        vertexBuffer.put(chunk.vertices, 0, chunk.floatOffset);

        ((Buffer) indexBuffer).position(0);
        indexBuffer.put(chunk.indices, 0, chunk.indexOffset);

        ((Buffer) vertexBuffer).position(0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 9 * Float.BYTES, vertexBuffer);

        ((Buffer) vertexBuffer).position(3);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 9 * Float.BYTES, vertexBuffer);

        ((Buffer) vertexBuffer).position(5);
        GLES20.glEnableVertexAttribArray(colorLocation);
        GLES20.glVertexAttribPointer(colorLocation, 4, GLES20.GL_FLOAT, false, 9 * Float.BYTES, vertexBuffer);


        ((Buffer) indexBuffer).position(0);
        // Draws indexOffset indices as triangles. Six indices make two triangles, for example one
        // quad.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, chunk.indexOffset, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        // Disabling the arrays leaves none enabled for the next chunk or for the line program.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glDisableVertexAttribArray(colorLocation);
    }

    /**
     * Reads one GL error flag and throws with the step name if one is set.
     */
    public static void checkGlError(String functionName){
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(functionName + ": glError " + error);
        }
    }

    /**
     * Draws only non-blended textures; blended ones are skipped here and drawn later by
     * drawBlendedTextures.
     */
    private void drawOpaqueTextures(HashMap textureGroups){
        Iterator it = textureGroups.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry pair = (Map.Entry) it.next();
            TextureBatch textureGroup = (TextureBatch) pair.getValue();
            if (textureGroup == null) continue;
            LoadedTexture texture = getTexture(textureGroup.textureId);
            // A texture that is not yet loaded, or a blended one, is skipped, so its group draws
            // nothing in this pass.
            if (texture == null || texture.blended) continue;
            int usedIndices = textureGroup.usedIndices;
            if (usedIndices <= 0) continue;


            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
            if (usedIndices > 0){
                int currentChunkCount = textureGroup.currentChunk;
                int listSize = textureGroup.chunks.size();
                // Post-decrement lets currentChunk + 1 chunks through, and the loop also stops
                // once the drawn indices cover usedIndices. Example: currentChunk 1 and
                // usedIndices 900, with chunks of 600 and 300 indices, draws both chunks, leaving
                // 300 and then 0.
                for (int i = 0; i < listSize && currentChunkCount-- >= 0 && usedIndices >0 ; i++) {
                    MeshChunk chunk = (MeshChunk) textureGroup.chunks.get(i);
                    // A null chunk ends the walk for this group.
                    if (chunk == null) break;
                    drawMesh(chunk);
                    usedIndices -= chunk.indexOffset;
                }
            }
        }
    }

    /**
     * Walks the groups the same way as drawOpaqueTextures, but only for blended textures whose
     * persistent flag equals the argument. drawFrame therefore calls it twice, drawing
     * non-persistent textures before persistent ones.
     */
    private void drawBlendedTextures(HashMap textureGroups, boolean persistent){
        Iterator it = textureGroups.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry pair = (Map.Entry) it.next();
            TextureBatch textureGroup = (TextureBatch) pair.getValue();
            if (textureGroup == null) continue;
            LoadedTexture texture = getTexture(textureGroup.textureId);
            if (texture == null || !texture.blended || texture.persistent != persistent) continue;
            int usedIndices = textureGroup.usedIndices;
            if (usedIndices <= 0) continue;

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
            if (usedIndices > 0){
                int currentChunkCount = textureGroup.currentChunk;
                int listSize = textureGroup.chunks.size();
                for (int i = 0; i < listSize && currentChunkCount-- >= 0 && usedIndices >0 ; i++) {
                    MeshChunk chunk = (MeshChunk) textureGroup.chunks.get(i);
                    if (chunk == null) break;
                    drawMesh(chunk);
                    usedIndices -= chunk.indexOffset;
                }
            }
        }
    }

    private void loadTexture(GL10 gl10, String textureName, boolean persistent, boolean blended){
        // Resolves the drawable by name, decodes it and uploads it to a newly generated texture
        // name with nearest filtering.
        textureIds[0] = -1;
        gl10.glGenTextures(1, textureIds, 0);
        int resourceId = context.getResources().getIdentifier(textureName, "drawable", context.getPackageName());
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        // If no resource matches or decoding fails, the bitmap is null and no texture is recorded.
        if (bitmap != null){
            gl10.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
            checkGlError("Bind Texture");
            gl10.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            checkGlError("Texture Param");
            gl10.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            checkGlError("Texture Param");
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // GL now holds its own copy of the pixels, so the bitmap's memory can be released.
            bitmap.recycle();

            LoadedTexture newTexture = new LoadedTexture(this, textureIds[0], textureName, blended, persistent);
            textures.put(textureName.hashCode(), newTexture);
        }
    }

    /**
     * Deletes every texture whose persistent flag matches, removing it from the map, 20 names at a
     * time.
     */
    private void unloadTextures(GL10 gl10, boolean persistent){
        int i = 0;
        Iterator it = textures.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            LoadedTexture texture = (LoadedTexture) pair.getValue();
            if (texture == null || texture.persistent != persistent) continue;

            // Batches are flushed at 20 names, the length of textureIds, so the array never
            // overflows.
            textureIds[i++] = texture.textureId;
            it.remove();
            if (i == 20) {
                gl10.glDeleteTextures(i, textureIds, 0);
                i = 0;
            }
        }

        // Deletes the last batch of fewer than 20 names, then flushes.
        if (i > 0){
            gl10.glDeleteTextures(i, textureIds, 0);
            gl10.glFlush();
        }
    }

    /**
     * Runs at the start of each onDrawFrame on the GL thread.
     */
    private void processMessages(GL10 gl10){
        if (!this.surfaceCreated) return;
        // Only the events present at entry are handled, so events that arrive during the loop wait
        // for the next frame.
        int size = messageQueue.size();
        while (size-- > 0){
            GameEvent event = (GameEvent) messageQueue.poll();

            // Events are still polled here, so after a shutdown they are discarded rather than
            // kept.
            if (!this.processMessages) continue;
            if (event == null) continue;

            switch (event.type){
                case kGLTextureLoad: {
                    // event.flag is passed as persistent and event.isHandled as blended. The
                    // same event is then sent back to the game thread.
                    loadTexture(gl10, event.text, event.flag, event.isHandled);
                    GameThread.instance.enqueueMessage(event);
                    break;
                }

                case kGLTextureUnload: {
                    // This deletes only non-persistent textures. Persistent ones stay loaded until
                    // releaseTextures.
                    unloadTextures(gl10, false);
                    break;
                }

                case kRenderEnd: {
                    // releaseTextures clears processMessages, so the events after this one in the
                    // same loop are dropped.
                    if (!this.renderEnded) {
                        releaseTextures(gl10);
                        GameEvent response = GameEvent.obtain();
                        response.type = EventType.kRenderEndConfirm;
                        GameThread.instance.enqueueMessage(response);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * The attribute and uniform names looked up here must match those in the shader strings above.
     */
    private void initShaders(){
        int mainVertexShader = compileShader(GLES20.GL_VERTEX_SHADER, texturedVertexShader);
        int mainFragShader = compileShader(GLES20.GL_FRAGMENT_SHADER, texturedFragmentShader);
        mainProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mainProgram, mainVertexShader);
        checkGlError("Shader Build");
        GLES20.glAttachShader(mainProgram, mainFragShader);
        checkGlError("Shader Build");
        GLES20.glLinkProgram(mainProgram);
        checkGlError("Shader link");

        mvpLocation = GLES20.glGetUniformLocation(mainProgram, "vMVPMatrix");
        checkGlError("Get Uniform");
        positionLocation = GLES20.glGetAttribLocation(mainProgram, "vPosition");
        checkGlError("Get Atribute");
        texCoordLocation = GLES20.glGetAttribLocation(mainProgram, "vTexCoord");
        checkGlError("Get Attribute");
        colorLocation = GLES20.glGetAttribLocation(mainProgram, "vColor");
        checkGlError("Get Attribute");

        int lineVertexShader = compileShader(GLES20.GL_VERTEX_SHADER, this.lineVertexShader);
        int lineFragShader = compileShader(GLES20.GL_FRAGMENT_SHADER, lineFragmentShader);
        lineProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(lineProgram, lineVertexShader);
        checkGlError("Shader Build");
        GLES20.glAttachShader(lineProgram, lineFragShader);
        checkGlError("Shader Build");
        GLES20.glLinkProgram(lineProgram);
        checkGlError("Shader link");

        lineMvpLocation = GLES20.glGetUniformLocation(lineProgram, "vMVPMatrix");
        checkGlError("Get Uniform");
        linePositionLocation = GLES20.glGetAttribLocation(lineProgram, "vPosition");
        checkGlError("Get Attribute");
        lineColorLocation = GLES20.glGetAttribLocation(lineProgram, "vColor");
        checkGlError("Get Attribute");
    }

    private void initBuffers(){
        // 6 shorts × 2 bytes × 256 gives 3072 bytes, which is 1536 shorts.
        int indexCount = (6 * Short.BYTES) * 256;

        ByteBuffer indexBytes = ByteBuffer.allocateDirect(indexCount);
        indexBytes.order(ByteOrder.nativeOrder());
        indexBuffer = indexBytes.asShortBuffer();

        // 9 floats × 4 bytes × 1536 gives 55296 bytes, which is 13824 floats. At the 7 floats per
        // vertex that drawLines uses, this holds 1974 line vertices.
        int vertexSize = (9 * Float.BYTES) * 1536;
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(vertexSize);
        vertexBytes.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexBytes.asFloatBuffer();
    }


    //@param: (width, height);
    //@return: fov;
    public float updateProjection(int width, int height){
        // Portrait 1080×1920 gives a ratio of 1.78, so the angle is 60 and the half extents are
        // tan 30° = 0.577 wide and 1.026 high. Landscape 1920×1080 gives a ratio of 0.5625, so the
        // angle is 96 and the half extents are tan 48° = 1.11 wide and 0.625 high. The result is
        // the horizontal angle in degrees.
        float near = 1;
        float far = 128;
        float ratio = (float) height / width;
        float horizontalAngle =  ratio < 1 ? 54 / ratio : 60;
        float horizontalHalfSize = near * ((float) Math.tan(VectorMath.degToRad(0.5f * horizontalAngle)));
        float verticalHalfSize = horizontalHalfSize * ratio;
        Matrix.frustumM(this.projectionMatrix, 0,  -horizontalHalfSize,  horizontalHalfSize, -verticalHalfSize, verticalHalfSize, near, far);

        return horizontalAngle;
    }

    /**
     * The name is the hashCode key used by loadTexture. Returns null if no texture is loaded under
     * it.
     */
    LoadedTexture getTexture(int name){
        return (LoadedTexture) this.textures.get(name);
    }

    /**
     * Each block holds 7 floats per vertex (xyz and rgba) and is drawn as GL_LINES with count << 1
     * vertices, two per sprite. A count of 5 draws 10 vertices, which make 5 segments.
     */
    public void drawLines(RenderBatch renderBuffer){
        if (renderBuffer.getSpriteCount() <= 0) return;

        GLES20.glUseProgram(lineProgram);
        GLES20.glEnable(GL10.GL_DEPTH_TEST);
        // mvpMatrix holds the combined matrix that drawFrame computed for this frame.
        GLES20.glUniformMatrix4fv(lineMvpLocation, 1, false, this.mvpMatrix, 0);

        List<SpriteBlock> blocks = renderBuffer.getBlocks();
        int blockCount = blocks.size();

        ((Buffer) vertexBuffer).position(0);
        GLES20.glEnableVertexAttribArray(linePositionLocation);
        GLES20.glVertexAttribPointer(linePositionLocation, 3, GLES20.GL_FLOAT, false, 7 * Float.BYTES, vertexBuffer);

        ((Buffer) vertexBuffer).position(3);
        GLES20.glEnableVertexAttribArray(lineColorLocation);
        GLES20.glVertexAttribPointer(lineColorLocation, 4, GLES20.GL_FLOAT, false, 7 * Float.BYTES, vertexBuffer);

        GLES20.glLineWidth(3);
        for (int i = 0; i < blockCount; i++) {
            SpriteBlock block = blocks.get(i);
            ((Buffer) vertexBuffer).position(0);
            vertexBuffer.put(block.vertices);
            ((Buffer) indexBuffer).position(0);
            GLES20.glDrawArrays(GL10.GL_LINES, 0, block.count << 1);
        }

        GLES20.glDisableVertexAttribArray(linePositionLocation);
        GLES20.glDisableVertexAttribArray(lineColorLocation);
    }

    /**
     * Any thread may call this. The event is handled in the next onDrawFrame once the surface
     * exists.
     */
    public final void enqueue(GameEvent event){
        messageQueue.add(event);
    }

    /**
     * Issues GL calls, so it must run on the GL thread. It deletes non-persistent textures, then
     * persistent ones, and disables drawing and event handling; nothing in this class turns them
     * back on.
     */
    public void releaseTextures(GL10 gl10){
        if (!this.renderEnded) {
            unloadTextures(gl10, false);
            unloadTextures(gl10, true);

            this.renderEnded = true;
            this.drawEnabled = false;
            this.processMessages = false;
        }
    }

    /**
     * Textures are not deleted here, and queued events, a later kRenderEnd included, are dropped
     * from now on.
     */
    public void stopRendering() {
        this.drawEnabled = false;
        this.processMessages = false;
    }

    public void drawFrame(){
        if (!this.drawEnabled) return;
        GameThread gameThread = GameThread.instance;
        if (gameThread == null) return;

        RenderBatch renderBuffer = gameThread.currentBuffer();
        if (renderBuffer == null) return;
        // If the batch cannot enter the render state, the frame is skipped without clearing or
        // drawing.
        if (!renderBuffer.transitionTo(RenderState.kRender)) return;

        GLES20.glEnable(GL10.GL_DEPTH_TEST);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(mainProgram);

        // mvpMatrix receives the combined projection and batch matrix, which is uploaded as the
        // MVP.
        VectorMath.multiplyMatrices(this.projectionMatrix, renderBuffer.getMatrix(), this.mvpMatrix);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, this.mvpMatrix, 0);

        HashMap textureGroups = renderBuffer.getGroups();


        // The opaque pass runs with depth testing on and blending off.
        GLES20.glDisable(GL10.GL_BLEND);
        drawOpaqueTextures(textureGroups);
        // Depth testing is off for the blended passes, so they layer in draw order, with
        // persistent textures drawn on top.
        GLES20.glDisable(GL10.GL_DEPTH_TEST);

        GLES20.glEnable(GL10.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawBlendedTextures(textureGroups, false);
        drawBlendedTextures(textureGroups, true);
        GLES20.glDisable(GL10.GL_BLEND);

        //draw lines
        drawLines(renderBuffer);
        // Ends the render state that transitionTo entered above.
        renderBuffer.endState(RenderState.kRender);
    }

    public float[] getProjectionMatrix(){
        return this.projectionMatrix;
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Events run first, so a texture loaded this frame can already be drawn.
        processMessages(gl10);
        drawFrame();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        if (!drawEnabled) return;
        GLES20.glViewport(0, 0, width, height);

        GameThread gameThread = GameThread.instance;
        float fov = updateProjection(width, height);

        if (gameThread != null){
            GameEvent onSurfaceChangedEvent = GameEvent.obtain();
            onSurfaceChangedEvent.type = EventType.kSurfaceChanged;
            onSurfaceChangedEvent.x = width;
            onSurfaceChangedEvent.y = height;
            // The field of view travels in the timestamp field, truncated to whole degrees. For
            // example, 1920×1200 gives 54 / 0.625 = 86.4, which is sent as 86.
            onSurfaceChangedEvent.timestamp = (long) fov;

            gameThread.enqueueMessage(onSurfaceChangedEvent);
        }
    }
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // A GL context is current here. Once surfaceCreated is set, the next onDrawFrame starts
        // handling queued events.
        initShaders();
        initBuffers();

        this.surfaceCreated = true;
    }
}
