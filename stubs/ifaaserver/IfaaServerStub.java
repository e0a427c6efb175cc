// Stand-in for the authentication server that IfaaRegister and IfaaAuthentication talk to (it can't be
// had here): a small real server on 127.0.0.1 with an ephemeral port. It issues challenges and tokens
// inside TLV requests, checks them in the answers, keeps each user's public key and verifies the
// device's and the user's signatures. Requests and answers are IfaaServerRequest / IfaaServerResponse
// JSON; ifaa.message is Base64 of the authenticator's text, itself Base64 of a TLV.
package ifaaserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valmeza.etas.implememt.Common;
import com.valmeza.etas.model.json.IfaaRequest;
import com.valmeza.etas.model.json.IfaaResponse;
import com.valmeza.etas.model.json.IfaaServerRequest;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.utils.GsonUtil;
import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.util.DataUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.encoders.Hex;

public class IfaaServerStub {
    /** ifaa.code for a request the server can't take (no such step, challenge or token mismatch). */
    public static final int BAD_REQUEST = 400;

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    /** userid -> the registration it has asked for */
    private final Map<String, Pending> pendingRegistrations = new ConcurrentHashMap<>();
    /** token -> the registered user */
    private final Map<String, User> users = new ConcurrentHashMap<>();
    /** token -> the challenge of the authentication it has asked for */
    private final Map<String, byte[]> pendingAuthentications = new ConcurrentHashMap<>();

    private static class Pending {
        String token;
        byte[] challenge;
        int authType;
        PublicKey deviceKey;
    }

    private static class User {
        String userid;
        int authType;
        PublicKey key;
    }

    private IfaaServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static IfaaServerStub start() throws IOException {
        IfaaServerStub stub = new IfaaServerStub();
        stub.server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ifaa";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        IfaaResponse answer;
        try {
            IfaaServerRequest request = GsonUtil.getAllJson().fromJson(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), IfaaServerRequest.class);
            answer = answer(request.getAction(), request.getIfaa());
        } catch (Exception e) {
            answer = code(BAD_REQUEST, "bad request: " + e);
        }
        IfaaServerResponse response = new IfaaServerResponse();
        response.setIfaa(answer);
        byte[] body = response.toJson().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private IfaaResponse answer(String action, IfaaRequest ifaa) throws Exception {
        switch (action) {
            case "request/register":
                return requestRegister(ifaa);
            case "response/register":
                return responseRegister(ifaa);
            case "request/auth":
                return requestAuth(ifaa);
            case "response/auth":
                return responseAuth(ifaa);
            default:
                return code(BAD_REQUEST, "unknown action " + action);
        }
    }

    private IfaaResponse requestRegister(IfaaRequest ifaa) throws Exception {
        JsonObject device = JsonParser.parseString(new String(mime(ifaa.getMessage()), StandardCharsets.UTF_8)).getAsJsonObject();
        Pending pending = new Pending();
        pending.token = Hex.toHexString(randomBytes(16));
        pending.challenge = randomBytes(32);
        pending.authType = ifaa.getAuthType();
        pending.deviceKey = KeyFactory.getInstance("EC", BC).generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(device.get("devicePublicKey").getAsString())));
        pendingRegistrations.put(ifaa.getUserid(), pending);
        return message(TagType.TAG_REG_REQUEST, TagType.TAG_REG_TYPE, DataUtils.intToLittleEndian(pending.authType),
                TagType.TAG_REG_DATA, ifaa.getUserid().getBytes(StandardCharsets.UTF_8),
                TagType.TAG_TOKEN, pending.token.getBytes(StandardCharsets.UTF_8), TagType.TAG_CHALLENGE, pending.challenge);
    }

    private IfaaResponse responseRegister(IfaaRequest ifaa) throws Exception {
        Pending pending = pendingRegistrations.remove(ifaa.getUserid());
        TLV response = authenticatorTlv(ifaa.getMessage());
        byte[] krd = response.getValueByTag(TagType.TAG_KRD.getValue());
        if (pending == null || krd == null
                || !Arrays.equals(pending.token.getBytes(StandardCharsets.UTF_8), response.getValueByTag(TagType.TAG_TOKEN.getValue()))
                || !Arrays.equals(pending.challenge, response.getValueByTag(TagType.TAG_CHALLENGE.getValue()))) {
            return code(BAD_REQUEST, "no such registration pending");
        }
        if (!verify(pending.deviceKey, krd, response.getValueByTag(TagType.TAG_SIGNATURE.getValue()))) {
            return code(Common.IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue(), "device signature does not verify");
        }
        byte[] point = response.getValueByTag(TagType.TAG_PUBKEY.getValue());
        ECNamedCurveParameterSpec p256 = ECNamedCurveTable.getParameterSpec("secp256r1");
        User user = new User();
        user.userid = ifaa.getUserid();
        user.authType = pending.authType;
        user.key = KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(p256.getCurve().decodePoint(point), p256));
        users.put(pending.token, user);
        IfaaResponse answer = code(Common.IFAA_RESPONSE_CODES.IFAA_ERR_SUCCESS.getValue(), "registered");
        answer.setToken(pending.token);
        return answer;
    }

    private IfaaResponse requestAuth(IfaaRequest ifaa) {
        User user = ifaa.getToken() == null ? null : users.get(ifaa.getToken());
        if (user == null || !user.userid.equals(ifaa.getUserid())) {
            return code(Common.IFAA_RESPONSE_CODES.IFAA_ERR_TOKEN_NOT_FOUND.getValue(), "token not found");
        }
        byte[] challenge = randomBytes(32);
        pendingAuthentications.put(ifaa.getToken(), challenge);
        return message(TagType.TAG_AUTH_REQUEST, TagType.TAG_AUTH_TYPE, DataUtils.intToLittleEndian(user.authType),
                TagType.TAG_AUTH_DATA, user.userid.getBytes(StandardCharsets.UTF_8),
                TagType.TAG_TOKEN, ifaa.getToken().getBytes(StandardCharsets.UTF_8), TagType.TAG_CHALLENGE, challenge);
    }

    private IfaaResponse responseAuth(IfaaRequest ifaa) throws Exception {
        TLV response = authenticatorTlv(ifaa.getMessage());
        byte[] tokenBytes = response.getValueByTag(TagType.TAG_TOKEN.getValue());
        String token = tokenBytes == null ? "" : new String(tokenBytes, StandardCharsets.UTF_8);
        User user = users.get(token);
        byte[] challenge = pendingAuthentications.remove(token);
        if (user == null || challenge == null || !user.userid.equals(ifaa.getUserid())
                || !Arrays.equals(challenge, response.getValueByTag(TagType.TAG_CHALLENGE.getValue()))) {
            return code(BAD_REQUEST, "no such authentication pending");
        }
        if (!verify(user.key, response.getValueByTag(TagType.TAG_SIGNED_DATA.getValue()), response.getValueByTag(TagType.TAG_SIGNATURE.getValue()))) {
            return code(Common.IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue(), "user signature does not verify");
        }
        return code(Common.IFAA_RESPONSE_CODES.IFAA_ERR_SUCCESS.getValue(), "authenticated");
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] signature) throws Exception {
        if (data == null || signature == null) {
            return false;
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA", BC);
        verifier.initVerify(key);
        verifier.update(data);
        try {
            return verifier.verify(signature);
        } catch (java.security.SignatureException e) {
            return false;
        }
    }

    /** The authenticator's TLV inside ifaa.message (Base64 of Base64). */
    private static TLV authenticatorTlv(String message) throws Exception {
        TLV tlv = new TLV();
        tlv.decode(mime(new String(mime(message), StandardCharsets.US_ASCII)));
        return tlv;
    }

    /** A success answer whose message carries a TLV request of the root tag with (tag, value) children. */
    private static IfaaResponse message(TagType root, Object... tagsAndValues) {
        List<TLV> children = new ArrayList<>();
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            children.add(new TLV(((TagType) tagsAndValues[i]).getValue(), (byte[]) tagsAndValues[i + 1]));
        }
        TLV request = new TLV(root.getValue());
        request.setChildren(children);
        String text = Base64.getEncoder().encodeToString(request.encode());
        return code(Common.IFAA_RESPONSE_CODES.IFAA_ERR_SUCCESS.getValue(),
                Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.US_ASCII)));
    }

    private static IfaaResponse code(int code, String message) {
        IfaaResponse response = new IfaaResponse();
        response.setCode(code);
        response.setMessage(message);
        return response;
    }

    private static byte[] mime(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    private byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }
}
