/*
 * Decodes an image from a URL with Glide and paints it into a Flutter external texture that Dart
 * can show by texture id, over the "flutter_lib_media" channel. onAttachedToEngine stores the
 * application context and texture registry that loadImage uses later. loadImage starts the Glide
 * request, and its listener creates a texture, draws the bitmap into it, records the entry and
 * replies with a JSON string. The entry map is shared state: loadImage adds to it and
 * disposeTexture removes and releases entries, so each texture lives until Dart disposes it by id.
 */
package com.zp.flutter.media.flutter_lib_media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

public class FlutterLibMediaPlugin implements FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  private TextureRegistry textureRegistry;
  private Context context;
  /**
   * Keyed by the texture id written as a decimal string, such as "7", because loadImage stores
   * textureId+"" and disposeTexture looks up the string argument exactly as given.
   */
  private Map<String,TextureRegistry.SurfaceTextureEntry> surfaceTextureEntries = new HashMap<String,TextureRegistry.SurfaceTextureEntry>();


  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    context = flutterPluginBinding.getApplicationContext();
    textureRegistry = flutterPluginBinding.getTextureRegistry();
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_lib_media");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if(call.method.equals("loadTexture")){
      loadImage(call,result);
    } else if (call.method.equals("disposeTexture")){
      String textureId = call.argument("textureId");
      // An unknown or already disposed id finds null here and still gets true, so a repeated
      // dispose just answers true again.
      TextureRegistry.SurfaceTextureEntry textureEntry  = surfaceTextureEntries.remove(textureId);
      if (textureEntry != null) {
        textureEntry.release();
      }
      result.success(true);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  private void loadImage(MethodCall call, final Result result) {
    float scale = context.getResources().getDisplayMetrics().density;
    String url = call.argument("url");
    final Double width = call.argument("width");
    final Double height = call.argument("height");
    Integer fillType = call.argument("fillType");
    // Created on the thread handling the method call, so the posted Runnable creates the texture
    // and replies on that thread rather than on the thread Glide reports from.
    final Handler handler = new Handler();
    RequestBuilder<Bitmap> requestBuilder = Glide.with(context).asBitmap();
    // fillType 2 crops to cover, 3 fits inside; anything else is left as is
    if(fillType != null && fillType != 1){
      if(fillType == 2){
        requestBuilder.centerCrop();
      }else if(fillType == 3){
        requestBuilder.fitCenter();
      }
    }
    requestBuilder.load(url).addListener(new RequestListener<Bitmap>() {
      @Override
      public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        // Failure is sent as the integer -1 through success, while success sends a JSON string, so
        // Dart must tell them apart by type. Returning false lets Glide notify its target as
        // usual.
        result.success(-1);
        return false;
      }

      @Override
      public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            TextureRegistry.SurfaceTextureEntry textureEntry = textureRegistry.createSurfaceTexture();
            long textureId = textureEntry.id();
            surfaceTextureEntries.put(textureId+"",textureEntry);
            textureEntry.surfaceTexture().setDefaultBufferSize(resource.getWidth(),resource.getHeight());
            SurfaceTexture surfaceTexture = textureEntry.surfaceTexture();
            Surface surface = new Surface(surfaceTexture);
            Rect dstR = new Rect(0,0,resource.getWidth(),resource.getHeight());
            Canvas canvas = surface.lockCanvas(dstR);
            Rect resourceRect = new Rect(0,0,resource.getWidth(),resource.getHeight());
            canvas.drawBitmap(resource,resourceRect,dstR,null);
            surface.unlockCanvasAndPost(canvas);
            // Only the temporary Surface is released; the SurfaceTexture stays owned by the
            // registry entry until disposeTexture releases it.
            surface.release();
            // Sizes go back in logical pixels: a 275 by 550 bitmap at density 2.75 reports width
            // 100.0 and height 200.0.
            String jsonResult = "{\"textureId\":"+textureId+",\"width\":"+(resource.getWidth()/scale)+",\"height\":"+(resource.getHeight()/scale)+"}";
            result.success(jsonResult);
          }
        });
        return false;
      }
    });
       // Requested sizes arrive in logical pixels: width 100.6 at density 2.75 becomes intValue
       // 100, then 275 pixels. Without both sizes Glide loads the original size. The returned
       // future is not kept, because the listener delivers the reply.
       if(width != null && height != null) {
          requestBuilder.submit((int)(width.intValue() * scale),(int)(height.intValue() * scale));
       } else {
          requestBuilder.submit();
       }
  }
}
