package com.bradelor.bundle.licensing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.util.encoders.Base64;

public class LicenseUtils {

	/**
	 * Check that this is a valid signature of a license given this public key
	 * 
	 * @param filename
	 * @return
	 * @throws LicenseException
	 */
	public static License verifyFromFile(String filename) throws LicenseException {

		// Get a File object for the filename
		File licenseFile = new File(filename);
		
		return verifyFromFile(licenseFile);
	}
	
	/**
	 * Check that this is a valid signature of a license given this public key
	 * 
	 * @param licenseFile
	 * @return
	 * @throws LicenseException
	 */
	public static License verifyFromFile(File licenseFile) throws LicenseException {

		try {
			
			FileInputStream fin = new FileInputStream(licenseFile);
			
			Properties props = new Properties();
			props.load(fin);

			return verifyFromProps(props);
			
		} catch (Exception ex) {
			throw new LicenseException("Failed to check license file", ex);
		}
	}
	
	public static License verifyFromProps(Properties props) throws LicenseException {
		
		try {
			
			String issued = props.getProperty("Issued");
			String signature = props.getProperty("Signature");
			String key = props.getProperty("PublicKey");
			
			boolean verify = verify(issued, signature, key);
			
			if(verify) {
				
				License lic = new License();
				lic.setIssuedString(issued);
				lic.setSignature(signature);
				lic.setPublickey(key);
				return lic;
				
			} else {
				throw new LicenseException("Signature failed to verify");
			}
			
		} catch (Exception ex){
			
			throw new LicenseException("Failed to check license file", ex);
			
		}
	}
	
	/**
	 * Check whether a signature of the issued string versus the public key matches according to the algorithm.
	 * 
	 * @param issued
	 * @param signature
	 * @param publicKey
	 * @return
	 */
	public static boolean verify(String issued, String signature, String publicKey) throws IOException {
		
		// the digest used for the signer 
		SHA1Digest digest = new SHA1Digest();
		
		// the core signing algorithm
		RSAEngine engine = new RSAEngine();
		
		// decode the given public key
		byte[] keyBytes = Base64.decode(publicKey);
		ASN1InputStream input = new ASN1InputStream(keyBytes);
		DERObject obj = input.readObject();
		RSAPublicKeyStructure key = new RSAPublicKeyStructure(ASN1Sequence.getInstance(obj));
		RSAKeyParameters k = new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent());
		
		// create the signer with the important bits of data
		PSSSigner signer = new PSSSigner(engine, digest, 64);
		
		signer.init(false, k);
		
		signer.update(issued.getBytes(), 0, issued.getBytes().length);
		
		boolean verify = signer.verifySignature(Base64.decode(signature));
		
		return verify;
	}
}
