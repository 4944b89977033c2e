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
			if(request == null){
				return;
			}
			batcher.add(request);
		}
	}
	
	private void processRequests(Request[] requests, int count){
		try{
			byte[] plainBytes = new byte[count*16];
			for(int i=0; i<count; i++){
				Request request = requests[i];
				if(request.getType() != Type.ENCRYPT_AES_BLOCK){
					throw new IllegalArgumentException("Unsupported request type: " + request.getType());
				}
				
				System.arraycopy(request.getEncryptAesBlock().getPlainBlock().toByteArray(), 0, plainBytes, i*16, 16);
			}
			
			log.debug("Blocks to encrypt: {}", count);
			byte[] encryptedBytes = cipher.doFinal(plainBytes);
			log.debug("Blocks encrypted: {}", count);
		
			for(int i=0; i<count; i++){
				Request request = requests[i];
				request.getRequestId();
				Response response = Response.newBuilder()
					.setRequestId(request.getRequestId())
					.setEncryptAesBlock(EncryptAesBlockResponse.newBuilder()
						.setEncryptedBlock(ByteString.copyFrom(encryptedBytes, i*16, 16)))
					.build();
				log.trace("Response:\n{}", response);
				response.writeDelimitedTo(System.out);
			}
		} catch(BadPaddingException | IllegalBlockSizeException | IOException e){
			throw new RuntimeException(e);
		}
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
		Provider p = Security.getProvider("SunPKCS11").configure("--" + config);
		Security.addProvider(p);
		KeyStore keyStore = KeyStore.getInstance("PKCS11", p);
		keyStore.load(null, password.toCharArray());
		Key lmk = keyStore.getKey(alias, null);
	
		cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, lmk);
		log.info("Initialization complete");
	}
}
