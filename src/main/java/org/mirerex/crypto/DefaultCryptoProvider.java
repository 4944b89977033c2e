/*
 * Encrypts single 16-byte blocks with AES under one key taken from the configuration, so init must
 * run before start. The worker started by start takes a batch of requests from the callback,
 * answers each through process, and returns a response array of the same length and order.
 */
package org.mirerex.crypto;

import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import org.mirerex.proto.CryptoProtocol.EncryptAesBlockResponse;
import org.mirerex.proto.CryptoProtocol.Request;
import org.mirerex.proto.CryptoProtocol.Response;
import org.mirerex.proto.CryptoProtocol.Type;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;

/**
 * Software provider: AES under the hex {@code key} setting
 */
public class DefaultCryptoProvider implements CryptoProvider {
    private SecretKeySpec key;

    @Override
    public void init(Map<String, String> config, int providerIndex) {
        // The "key" entry must be present; it is upper-cased because Guava's base16 only accepts
        // upper-case digits. For example, 32 hex digits give a 16-byte AES-128 key.
        key = new SecretKeySpec(BaseEncoding.base16().decode(config.get("key").toUpperCase()), "AES");
    }

    @Override
    public void start(WorkerGroup workerGroup, Callback callback) {
        new Worker(workerGroup) {
            @Override
            protected void run() throws Exception {
                Request[] requests = callback.takeRequests();
                Response[] responses = new Response[requests.length];
                for (int i = 0; i < requests.length; i++) {
                    responses[i] = process(requests[i]);
                }
                // The count is the full array length: one response for each request taken.
                callback.putResponses(responses, responses.length);
            }
        }.start();
    }

    private Response process(Request request) throws GeneralSecurityException {
        Response.Builder response = Response.newBuilder().setRequestId(request.getRequestId());
        // Bad types and bad sizes become error responses that keep the request id, so the rest of
        // the batch is still answered.
        if (request.getType() != Type.ENCRYPT_AES_BLOCK) {
            return response.setError("Unsupported request type: " + request.getType()).build();
        }
        if (request.getEncryptAesBlock().getPlainBlock().size() != 16) {
            return response.setError("Invalid request, expected one 16-byte block").build();
        }
        // ECB without padding on exactly one block is the bare AES block function; a key of the
        // wrong length makes init throw out of process.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(request.getEncryptAesBlock().getPlainBlock().toByteArray());
        return response.setEncryptAesBlock(EncryptAesBlockResponse.newBuilder().setEncryptedBlock(ByteString.copyFrom(encrypted))).build();
    }
}
