/*
 * Exposes SM2, SM3 and SM4 operations to Dart over the "flutter_lib_aostarsm" channel, with
 * strings in and strings out. onMethodCall picks a handler by method name. Each handler reads
 * "content", "key" and, for CBC, "ivHex", calls the crypto library and replies once through
 * result.success. A null content, checked by every handler except SM2 decrypt, and any caught
 * failure both come back as an empty string, so the reply alone cannot tell them apart. SM2
 * encryption goes through the KeyExchangers.SM2 exchanger, while SM2 decryption calls Sm2Utils
 * directly.
 */
package com.zp.flutter_lib_aostarsm;

import android.os.Build;

import androidx.annotation.NonNull;

import cn.solvelia.crypto.exchanger.KeyExchanger;

import com.aldenex.smcrypto.Sm2Utils;
import com.aldenex.smcrypto.Sm3Utils;
import com.aldenex.smcrypto.Sm4Utils;
import com.aldenex.smcrypto.exception.InvalidCryptoDataException;
import com.aldenex.smcrypto.exception.InvalidKeyException;
import com.aldenex.smcrypto.exception.InvalidSourceDataException;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class FlutterLibAostarsmPlugin implements FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_lib_aostarsm");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Names are matched exactly, case included, so the CBC encrypt call must arrive as
    // "sm4_cbc_ENCRYPT" while its decrypt twin is all lower case.
    switch (call.method){
      case "getPlatformVersion":
        result.success("Android " + Build.VERSION.RELEASE);
        break;
      case "sm4_cbc_ENCRYPT":
        //SM4 加密
        getSm4CBCEncrypt(call,result);
        break;
      case "sm4_cbc_decrypt":
        //SM4 解密
        getSm4CBCDecrypt(call,result);
        break;
      case "sm2_encrypt":
        //SM2 加密
        getSm2Encrypt(call,result);
        break;
      case "sm2_decrypt":
        //SM2 解密
        getSm2Decrypt(call,result);
        break;
      case "sm3_encrypt":
        //SM3加密
        getSm3Encrypt(call,result);
        break;
      case "sm4_ecb_encrypt":
        //SM4 ECB 加密
        getSm4ECBEncrypt(call,result);
        break;
      case "sm4_ecb_decrypt":
        //SM4 ECB 解密
        getSm4ECBDecrypt(call,result);
        break;
    }
  }

  private void getSm2Encrypt(@NonNull MethodCall call, @NonNull Result result) {
    String content = call.argument("content");
    String key = call.argument("key");
    if (content == null){
      result.success("");
      return;
    }
    // Stays empty if anything in the try throws, so the finally block replies with "" on failure.
    String encrypted_str = "";
    try{
      // The supplier builds a new exchanger on every call, so the public key set here serves this
      // one message only.
      KeyExchanger keyExchanger = KeyExchangers.SM2.supplier.get();
      keyExchanger.setPublicKey(key);
      encrypted_str = keyExchanger.encrypt(content);
    } catch (Exception ex){
      ex.printStackTrace();
    } finally {
      result.success(encrypted_str);
    }
  }

  private void getSm2Decrypt(@NonNull MethodCall call, @NonNull Result result) {
    String content = call.argument("content");
    String key = call.argument("key");
    // content goes to the library as received, with no null guard, and the key comes first in this
    // call, unlike the SM4 calls.
    String decrypt_str = "";
    try{
      Sm2Utils sm2 = new Sm2Utils();
      decrypt_str = sm2.decryptToText(key,content);
    }catch (InvalidKeyException ex){
      ex.printStackTrace();
    } catch (InvalidCryptoDataException ex) {
      ex.printStackTrace();
    } finally {
      result.success(decrypt_str);
    }
  }

  private void getSm4ECBEncrypt(@NonNull MethodCall call, @NonNull Result result) {
    String content = call.argument("content");
    String key = call.argument("key");
    if (content == null){
      result.success("");
      return;
    }
    String encrypted_str = "";
    try{
      // ECB takes no IV, so only content and key are read; content comes before key here.
      encrypted_str = Sm4Utils.ECB.encryptFromText(content,key);
    }catch (InvalidSourceDataException ex){
      ex.printStackTrace();
    } catch (InvalidKeyException ex) {
      ex.printStackTrace();
    } finally {
      result.success(encrypted_str);
    }
  }

  private void getSm4ECBDecrypt(@NonNull MethodCall call, @NonNull Result result) {
    String content = call.argument("content");
    String key = call.argument("key");
    if (content == null){
      result.success("");
      return;
    }
    String decrypt_str = "";
    try{
      decrypt_str = Sm4Utils.ECB.decryptToText(content,key);
    }catch (InvalidKeyException ex){
      ex.printStackTrace();
    } catch (InvalidCryptoDataException ex) {
      ex.printStackTrace();
    } finally {
      result.success(decrypt_str);
    }
  }

  private void getSm4CBCEncrypt(@NonNull MethodCall call, @NonNull Result result) {
    String content = call.argument("content");
    String key = call.argument("key");
    // Read only for CBC, which chains blocks from this initial vector; decryption must be given
    // the same IV that encryption used.
    String ivHex = call.argument("ivHex");
    if (content == null){
      result.success("");
      return;
    }
    String encrypted_str = "";
    try {
      encrypted_str = Sm4Utils.CBC.encryptFromText(content,key,ivHex);
    } catch (InvalidSourceDataException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } finally {
      result.success(encrypted_str);
    }
  }

  private void getSm4CBCDecrypt(@NonNull MethodCall call, @NonNull Result result) {
    String content = call.argument("content");
    String key = call.argument("key");
    String ivHex = call.argument("ivHex");
    if (content == null){
      result.success("");
      return;
    }
    String decrypt_str = "";
    try {
      decrypt_str = Sm4Utils.CBC.decryptToText(content,key,ivHex);
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (InvalidCryptoDataException e) {
      e.printStackTrace();
    } finally {
      result.success(decrypt_str);
    }
  }

  private void getSm3Encrypt(@NonNull MethodCall call, @NonNull Result result) {
    String content = call.argument("content");
    if (content == null){
      result.success("");
      return;
    }
    String encrypt_str = "";
    try{
      // SM3 is a hash, so there is no key and no matching decrypt call; the digest text is
      // returned as the library formats it.
      encrypt_str = Sm3Utils.encryptFromText(content);
    }catch (InvalidSourceDataException ex){
      ex.printStackTrace();
    } finally {
      result.success(encrypt_str);
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }
}
