// Stand-in for the device's GL thread (Robolectric has no GL): it calls a GLSurfaceView.Renderer
// as GLSurfaceView's thread would, onSurfaceCreated, onSurfaceChanged(w, h), then onDrawFrame
// about every 16 ms, with a GL10 that hands out texture names and draws nothing.
package device;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public final class GlDevice extends Thread {
    private final GLSurfaceView.Renderer renderer;
    private final int width;
    private final int height;
    private volatile boolean running = true;
    public final AtomicInteger texturesGenerated = new AtomicInteger();
    public final AtomicInteger framesDrawn = new AtomicInteger();
    public final GL10 gl;

    public GlDevice(GLSurfaceView.Renderer renderer, int width, int height) {
        super("GLThread");
        setDaemon(true);
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class},
                (proxy, method, args) -> {
                    // Only glGenTextures has an effect, writing names 1, 2, 3… from one shared
                    // counter; other GL calls do nothing.
                    if (method.getName().equals("glGenTextures")) {
                        int[] names = (int[]) args[1];
                        for (int i = 0; i < (Integer) args[0]; i++) {
                            names[(Integer) args[2] + i] = texturesGenerated.incrementAndGet();
                        }
                    }
                    return null;
                });
    }

    @Override
    public void run() {
        // The EGLConfig argument is null here, whereas GLSurfaceView's thread passes the config it
        // chose.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
        while (running) {
            renderer.onDrawFrame(gl);
            framesDrawn.incrementAndGet();
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void finish() {
        running = false;
        interrupt();
    }
}
