/*
 * Native side of the "flutter_lib_core" method channel: each method name sent from Dart is routed
 * to a device check, a hash, a cipher or a file operation, and each branch answers through Result.
 * The SM2 and RSA paths build a fresh key exchanger from KeyExchangers, set a key on it, then
 * encrypt or decrypt. The SM4 paths delegate to SM4Utils, and SM3 hashing uses Bouncy Castle
 * directly. File hashing and splitting run on new threads and post their answers back through the
 * Handler created at attach time. Most cipher and hash branches answer a null content with an
 * empty string rather than an error.
 */
package com.zp.flutter.core.flutter_lib_core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;

import cn.solvelia.crypto.exchanger.KeyExchanger;

import com.zp.flutter.core.flutter_lib_core.encrypt.KeyExchangers;
import com.zp.flutter.core.flutter_lib_core.encrypt.sm2.SM2KeyExchanger;
import com.zp.flutter.core.flutter_lib_core.encrypt.sm3.SM3Utils;
import com.zp.flutter.core.flutter_lib_core.encrypt.sm4.SM4Utils;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.util.List;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

public class FlutterLibCorePlugin implements FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;

    /**
     * Application context taken from the binding and used by the device checks, the signature hash
     * and the split cache directory.
     */
    private Context context;
    /**
     * Created in onAttachedToEngine with no explicit Looper, so it posts to the thread that
     * attached the plugin; the worker threads use it to send their replies on that thread.
     */
    private Handler handler;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_lib_core");
        channel.setMethodCallHandler(this);
        handler = new Handler();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            case "is_emulator":
                result.success(DeviceUtils.isEmulator(context));
                break;
            case "check_is_wifi_has_password":
                result.success(DeviceUtils.checkIsCurrentWifiHasPassword(context));
                break;
            case "is_device_rooted":
                result.success(DeviceUtils.isDeviceRooted());
                break;
            case "sm2_encrypt":
                // SM2 and RSA encryption are only attempted on API 24 (Android N) and above; older
                // devices get an empty string and a log entry instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    getSm2Encrypt(call, result);
                } else {
                    Log.e("FlutterLibCorePlugin", "SM2加密支持Android 24以上");
                    result.success("");
                }
                break;
            case "rsa_encrypt":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    getRSAEncrypt(call, result);
                } else {
                    Log.e("FlutterLibCorePlugin", "RSA加密支持Android 24以上");
                    result.success("");
                }
                break;
            // Unlike encryption, SM2 decryption runs on every API level.
            case "sm2_decrypt":
                getSm2Decrypt(call, result);
                break;
            case "sm4_encrypt":
                getSm4Encrypt(call, result);
                break;
            case "sm4_decrypt":
                getSm4Decrypt(call, result);
                break;
            case "sm4_cbc_encrypt":
                getSm4CBCEncrypt(call, result);
                break;
            case "sm4_cbc_decrypt":
                getSm4CBCDecrypt(call, result);
                break;
            case "sm3_encrypt":
                getSm3Encrypt(call, result);
                break;
            case "get_app_signature_md5":
                result.success(CommonUtils.getAppSignatureHash(context, "MD5"));
                break;
            case "file_md5":
                // A missing filePath is answered with null at once; otherwise the whole file is
                // read on a worker thread so the calling thread is not blocked.
                String path = call.argument("filePath");
                if (path == null) {
                    result.success(null);
                } else {
                    new Thread(() -> {
                        String fileApkMD5 = EncryptUtils.getFileApkMD5(path);
                        handler.post(() -> result.success(fileApkMD5));
                    }).start();
                }
                break;
            case "file_split":
                String p = call.argument("filePath");
                // chunkSize arrives from Dart as a decimal string and is parsed to a long on the
                // worker thread.
                String chunkSize = call.argument("chunkSize");
                if (p == null || chunkSize == null) {
                    result.success(null);
                } else {
                    new Thread(() -> {
                        // paths is null when the file is shorter than one chunk, as FileSplitter
                        // returns in that case.
                        List<String> paths = FileSplitter.splitFile(context, new File(p), Long.parseLong(chunkSize));
                        handler.post(()-> result.success(paths));
                    }).start();
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clearing the handler stops the channel from delivering further calls to this instance
        // after detachment.
        channel.setMethodCallHandler(null);
    }

    private void getSm2Encrypt(@NonNull MethodCall call, @NonNull Result result) {
        String str = call.argument("content");
        String key = call.argument("key");
        if (str == null) {
            result.success("");
            return;
        }
        // This stays empty if the exchanger throws an Exception, so a bad key or bad input reaches
        // Dart as "" rather than as an error.
        String encrypted = "";
        try {
            // Each call gets a new exchanger from the supplier, so the key set here is not shared
            // with other calls.
            KeyExchanger keyExchanger = KeyExchangers.SM2.supplier.get();
            keyExchanger.setPublicKey(key);
            encrypted = keyExchanger.encrypt(str);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            result.success("");
            throw t;
        }
        result.success(encrypted);
    }

    private void getSm2Decrypt(MethodCall call, @NonNull Result result) {
        String str = call.argument("content");
        String key = call.argument("key");
        String decrypted = "";
        try {
            // The exchanger is cast to SM2KeyExchanger so that a private key can be set for
            // decryption.
            SM2KeyExchanger keyExchanger = (SM2KeyExchanger) KeyExchangers.SM2.supplier.get();
            keyExchanger.setPrivateKey(key);
            decrypted = keyExchanger.decrypt(str);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            result.success("");
            throw t;
        }
        result.success(decrypted);
    }

    private void getSm4Encrypt(@NonNull MethodCall call, @NonNull Result result) {
        String content = call.argument("content");
        String key = call.argument("key");
        if (content == null) {
            result.success("");
            return;
        }
        // ECB mode uses only the key; the CBC branches below also pass the IV given as hex in
        // ivHex.
        result.success(new SM4Utils(key).encryptData_ECB(content));
    }

    private void getSm4Decrypt(@NonNull MethodCall call, @NonNull Result result) {
        String content = call.argument("content");
        String key = call.argument("key");
        if (content == null) {
            result.success("");
            return;
        }
        result.success(new SM4Utils(key).decryptData_ECB(content));
    }

    private void getSm4CBCEncrypt(@NonNull MethodCall call, @NonNull Result result) {
        String content = call.argument("content");
        String ivHex = call.argument("ivHex");
        String key = call.argument("key");
        if (content == null) {
            result.success("");
            return;
        }
        result.success(new SM4Utils(key).encryptData_CBC(content, ivHex));
    }

    private void getSm4CBCDecrypt(MethodCall call, @NonNull Result result) {
        String content = call.argument("content");
        String key = call.argument("key");
        String ivHex = call.argument("ivHex");
        if (content == null) {
            result.success("");
            return;
        }
        result.success(new SM4Utils(key).decryptData_CBC(content, ivHex));
    }

    private void getSm3Encrypt(@NonNull MethodCall call, @NonNull Result result) {
        String content = call.argument("content");
        if (content == null) {
            result.success("");
            return;
        }
        new SM3Utils();
        byte[] out = new byte[32]; // 杂凑值长度为256比特，即32字节
        // getBytes uses the platform default charset, so for non-ASCII content the digest depends
        // on that encoding.
        byte[] contentBytes = content.getBytes();
        SM3Digest sm3 = new SM3Digest();
        sm3.update(contentBytes, 0, contentBytes.length);

        sm3.doFinal(out, 0);
        // The 32-byte digest is hex-encoded into a 64-character lowercase string.
        result.success(new String(Hex.encode(out)));
    }

    private void getRSAEncrypt(@NonNull MethodCall call, @NonNull Result result) {
        String str = call.argument("content");
        String key = call.argument("key");
        if (str == null) {
            result.success("");
            return;
        }
        String encrypted = "";
        try {
            // Same flow as getSm2Encrypt, but with the RSA exchanger, which takes a Base64 X.509
            // public key.
            KeyExchanger keyExchanger = KeyExchangers.RSA.supplier.get();
            keyExchanger.setPublicKey(key);
            encrypted = keyExchanger.encrypt(str);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            result.success("");
            throw t;
        }
        result.success(encrypted);
    }
}
