// Stand-in for Flutter's Android embedding (no registry serves it): hands out real Android
// SurfaceTextures under rising ids, as Flutter's renderer does.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public class TextureRegistry {
    private long nextId = 0;

    public SurfaceTextureEntry createSurfaceTexture() {
        return new SurfaceTextureEntry(nextId++, new SurfaceTexture(false));
    }

    public static class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture surfaceTexture;

        SurfaceTextureEntry(long id, SurfaceTexture surfaceTexture) {
            this.id = id;
            this.surfaceTexture = surfaceTexture;
        }

        public long id() {
            return id;
        }

        public SurfaceTexture surfaceTexture() {
            return surfaceTexture;
        }

        public void release() {
            // Flutter also unregisters the id; stub only releases.
            surfaceTexture.release();
        }
    }
}
