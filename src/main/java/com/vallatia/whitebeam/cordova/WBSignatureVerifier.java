/*
 * Keeps a process-wide list of RSA public keys, each paired with a tag, in a static field shared
 * by every caller. addPublicKey turns Base64 text into key bytes, parses them as an X.509
 * SubjectPublicKeyInfo and appends the result. The list is created on the first call.
 */
package com.vallatia.whitebeam.cordova;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

public class WBSignatureVerifier {

	
    private static final class TrustedKey {
    	private final PublicKey publicKey;
    	private final String tag; 

    	 public TrustedKey( PublicKey publicKey, String tag ) {

    			super();

    		    this.publicKey = publicKey;
    		    this.tag = tag;

    	}

    	
    }	
	
    /**
     * Stays null until the first addPublicKey call. Entries are only appended, so adding the same
     * key twice stores it twice.
     */
    private static ArrayList<TrustedKey> keys = null;

    public static void addPublicKey(String sKey, String tag) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, SignatureException, UnsupportedEncodingException {
    	if (keys == null) {
    		keys = new ArrayList<TrustedKey> ();
    	}
    	
    	// Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is unchecked
    	// and not among the declared exceptions.
    	byte[] keyBytes = Base64.decode(sKey.getBytes("utf-8"),Base64.DEFAULT);
    	
    	final X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
    	
    	final KeyFactory factory = KeyFactory.getInstance("RSA");
    	
    	// If the bytes are not an X.509-encoded RSA key this throws InvalidKeySpecException and
    	// nothing is appended, though the list may already exist.
    	final PublicKey key = factory.generatePublic(spec);    			
    	
		keys.add(new TrustedKey(key, tag));

    }
    
}
