/*
 * Runs as the child process of Pkcs11CryptoProvider. It opens a key on the token through the
 * SunPKCS11 provider, then reads length-delimited Request messages from stdin until end of input.
 * For each request it writes one Response to stdout, in request order. A Batcher collects the
 * requests and passes groups of them to processRequests, so many blocks reach the token in one
 * cipher call. Any failure is logged and main returns, which ends the process and lets the parent
 * restart it.
 */
package org.mirerex.crypto.pkcs11;

import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.mirerex.proto.CryptoProtocol.EncryptAesBlockResponse;
import org.mirerex.proto.CryptoProtocol.Request;
import org.mirerex.proto.CryptoProtocol.Response;
import org.mirerex.proto.CryptoProtocol.Type;
import org.mirerex.util.BBRInputStream;
import org.mirerex.util.Batcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pkcs11Process{
	private Cipher cipher;

	private static final Logger log = LoggerFactory.getLogger(Pkcs11Process.class);
	
	public static void main(String[] args) throws InterruptedException{
		log.info("Process started");
		try{
			new Pkcs11Process().execute();
		} catch(Throwable e){
			log.error("Process failed", e);
		}
		log.info("Process stopped");
	}
	
	private void execute() throws IOException, GeneralSecurityException{
		initialize();
		
		Batcher<Request> batcher = new Batcher<>(this::processRequests, Request.class);
		InputStream is = new BBRInputStream(System.in, batcher::process);
		for(;;){
			Request request = Request.parseDelimitedFrom(is);
			log.trace("Request:\n{}", request);
			// A null parse means the parent closed stdin, which is how the parent stops this
			// process.
			if(request == null){
				return;
			}
			batcher.add(request);
		}
	}
	
	private void processRequests(Request[] requests, int count){
		try{
			// Valid plaintext blocks are packed back to back and encrypted in one AES/ECB call;
			// ECB encrypts each 16-byte block on its own, so output offset 16*k holds the cipher
			// text of the k-th valid block.
			byte[] plainBytes = new byte[count*16];
			int blocks = 0;
			for(int i=0; i<count; i++){
				Request request = requests[i];
				if(isValid(request)){
					request.getEncryptAesBlock().getPlainBlock().copyTo(plainBytes, 16*blocks++);
				}
			}
			
			log.debug("Blocks to encrypt: {}", blocks);
			// With no valid blocks the token is not called at all.
			byte[] encryptedBytes = blocks == 0 ? plainBytes : cipher.doFinal(plainBytes, 0, blocks*16);
			log.debug("Blocks encrypted: {}", blocks);
		
			blocks = 0;
			// The second pass repeats the same validity test so the counter lines up: for requests
			// valid, invalid, valid, 32 bytes are encrypted; the first gets bytes 0 to 15, the
			// second an error and the third bytes 16 to 31.
			for(int i=0; i<count; i++){
				Request request = requests[i];
				Response.Builder response = Response.newBuilder()
					.setRequestId(request.getRequestId());
				if(isValid(request)){
					response.setEncryptAesBlock(EncryptAesBlockResponse.newBuilder()
						.setEncryptedBlock(ByteString.copyFrom(encryptedBytes, 16*blocks++, 16)));
				} else{
					// answered with an error, the process goes on with the other requests
					response.setError("Invalid request, expected " + Type.ENCRYPT_AES_BLOCK + " of one 16-byte block");
				}
				log.trace("Response:\n{}", response);
				response.build().writeDelimitedTo(System.out);
			}
		} catch(BadPaddingException | IllegalBlockSizeException | IOException e){
			// Rethrown as unchecked; once it leaves execute, main logs it and the process ends.
			throw new RuntimeException(e);
		}
	}
	
	private static boolean isValid(Request request){
		return request.getType() == Type.ENCRYPT_AES_BLOCK && request.getEncryptAesBlock().getPlainBlock().size() == 16;
	}
	
	private void initialize() throws IOException, GeneralSecurityException{
		String cryptoki = System.getenv("PKCS11_CRYPTOKI");
		String slot = System.getenv("PKCS11_SLOT");
		String password = System.getenv("PKCS11_PASSWORD");
		String alias = System.getenv("PKCS11_ALIAS");
		
		String config = "name = PKCS11\n"
			+ "library = \"" + (cryptoki == null ? null : cryptoki.replace("\\", "\\\\")) + "\"\n"
			+ "slot = " + slot + "\n";
		log.info("PKCS11 config:\n{}", config);
		log.info("PKCS11 key alias: {}", alias);
		// The leading "--" tells SunPKCS11 that the argument is the configuration text itself
		// rather than a file name.
		Provider p = Security.getProvider("SunPKCS11").configure("--" + config);
		Security.addProvider(p);
		KeyStore keyStore = KeyStore.getInstance("PKCS11", p);
		keyStore.load(null, password.toCharArray());
		// The key is read with a null password; access depends on the keystore login with
		// PKCS11_PASSWORD above.
		Key lmk = keyStore.getKey(alias, null);
	
		// NoPadding fits the fixed 16-byte inputs, and this one initialized cipher serves every
		// batch.
		cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, lmk);
		log.info("Initialization complete");
	}
}
