/*
 * Checks FlutterLibMediaPlugin's texture calls. loadTexture takes a file path in url plus an
 * optional target width, height and fillType, and answers JSON with the new texture id and the
 * size used; disposeTexture releases a texture by id. The images are blank RGB PNGs that ImageIO
 * writes to temp files.
 */
package com.zp.flutter.media.flutter_lib_media;

import static com.zp.flutter.FlutterTestHost.args;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zp.flutter.FlutterTestHost;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterLibMediaPluginTest {
    private static final String CHANNEL = "flutter_lib_media";
    private final FlutterTestHost host = new FlutterTestHost(new FlutterLibMediaPlugin());

    private static String png(int width, int height) throws Exception {
        File file = File.createTempFile("image", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    private JsonObject load(Object arguments) throws Exception {
        return JsonParser.parseString((String) host.call(CHANNEL, "loadTexture", arguments)).getAsJsonObject();
    }

    @Test
    public void loadTextureAnswersEachImagesTextureAndSize() throws Exception {
        assertEquals("Android 15", host.call(CHANNEL, "getPlatformVersion", null));
        JsonObject first = load(args("url", png(40, 30)));
        // For a 64 by 128 image in a 32 by 32 box, fillType 3 expects 16 by 32, the scale
        // min(32/64, 32/128) = 0.25 that fits the whole image inside the box. fillType 2 below
        // expects the box itself, 32 by 32.
        JsonObject second = load(args("url", png(64, 128), "width", 32.0, "height", 32.0, "fillType", 3));
        // Texture ids count up from 0 in load order within one plugin, and with no target size the
        // image's own 40 by 30 is answered.
        assertEquals(0, first.get("textureId").getAsInt());
        assertEquals(40.0, first.get("width").getAsDouble(), 0);
        assertEquals(30.0, first.get("height").getAsDouble(), 0);
        assertEquals(1, second.get("textureId").getAsInt());
        assertEquals(16.0, second.get("width").getAsDouble(), 0);
        assertEquals(32.0, second.get("height").getAsDouble(), 0);
        JsonObject cropped = load(args("url", png(64, 128), "width", 32.0, "height", 32.0, "fillType", 2));
        assertEquals(32.0, cropped.get("width").getAsDouble(), 0);
        assertEquals(32.0, cropped.get("height").getAsDouble(), 0);
        // A missing file answers the integer -1 instead of JSON.
        assertEquals(-1, host.call(CHANNEL, "loadTexture", args("url", "/no/such/image.png")));
    }

    @Test
    public void disposeTextureReleasesALoadedTexture() throws Exception {
        String id = load(args("url", png(10, 10))).get("textureId").getAsString();
        // The id is sent back as a string, though loadTexture answered it as a number.
        assertEquals(true, host.call(CHANNEL, "disposeTexture", args("textureId", id)));
    }
}
