package com.bradelor.bundle.licensing;

import java.util.Properties;

public class License {
	
	/**
	 * Separator for data elements in the file
	 */
	public static final String SEPARATOR = "|";
	
	/**
	 * Id of the license
	 */
	private int id = 0;
	
	/**
	 * Issued id
	 */
	private String issuedId = null;
	
	/**
	 * System time at which the signature is created
	 */
	private long issuedDate = 0;
	
	/**
	 * System time till which the license is valid
	 */
	private long validTillDate = 0;
	
	/**
	 * Who got the signature
	 */
	private String issuedTo = null;
	
	/**
	 * Signature of the issued string
	 */
	private String signature = null;
	
	/**
	 * Public key used for the signature
	 */
	private String publicKey = null;
	
	/**
	 * Whether the payment was finished.
	 */
	private boolean paymentComplete = false;
	
	/**
	 * ApplicationName where the license is used for.
	 */
	private String applicationName = null;

	/**
	 * Local unique information to identify a computer
	 */
	private String localUniqueInfo = null;
	
	/**
	 * Getter for the id of the license
	 * @return
	 */
	public int getId() {
		return id;
	}

	/**
	 * Setter for the id of the license
	 * @param id
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Getter for the Issued ID of the license.
	 * @return
	 */
	public String getIssuedId() {
		return issuedId;
	}
	
	/**
	 * Setter for the Issued ID
	 * @param issuedId
	 */
	public void setIssuedId(String issuedId) {
		this.issuedId = issuedId;
	}
	
	/**
	 * Getter for the issued date
	 * @return
	 */
	public long getIssuedDate() {
		return issuedDate;
	}

	/**
	 * Setter for the issued date
	 * @param issuedDate
	 */
	public void setIssuedDate(long issuedDate) {
		this.issuedDate = issuedDate;
	}
	
	/**
	 * Getter for the person that license file was issued for
	 * @return
	 */
	public String getIssuedTo() {
		return issuedTo;
	}
	
	/**
	 * Setter for the person that license file was issued for
	 * @param issuedTo
	 */
	public void setIssuedTo(String issuedTo) {
		this.issuedTo = issuedTo;
	}
	
	/**
	 * The string used to make the signature.
	 * @return
	 */
	public String getIssuedString() {
		return buildIssuedString();
	}
	
	/**
	 * Setter to set the string used to make the signature
	 * @param issuedString
	 */
	public void setIssuedString(String issuedString) throws LicenseException {
		String[] sections = issuedString.split("\\|");
		if((sections.length==5) || (sections.length==4)) {
			setIssuedId(sections[0]);
			setIssuedDate(Long.valueOf(sections[1]));
			setIssuedTo(sections[2]);
			setValidTillDate(Long.valueOf(sections[3]));
			if(sections.length==5) setLocalUniqueInfo(sections[4]);
		} else {
			throw new LicenseException("Invalid Issued string");
		}
	}
	
	/**
	 * Getter for the Signature that validates the license.
	 * @return
	 */
	public String getSignature() {
		return signature;
	}
	
	/**
	 * Setter for the signature in the file.
	 * @param signature
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}
	
	/**
	 * Getter for the public key
	 * @return
	 */
	public String getPublickey() {
		return publicKey;
	}

	/**
	 * Setter for the public key used for the signature
	 * @param publickey
	 */
	public void setPublickey(String publickey) {
		this.publicKey = publickey;
	}
	
	/**
	 * Getter for the valid till date
	 * @return
	 */
	public long getValidTillDate() {
		return validTillDate;
	}

	/**
	 * Setter for the valid till date
	 * @param validTillDate
	 */
	public void setValidTillDate(long validTillDate) {
		this.validTillDate = validTillDate;
	}

	/**
	 * Build up the issued string from the data
	 * @return
	 */
	private String buildIssuedString() {
	
		StringBuffer b = new StringBuffer();
	
		// issuer id
		b.append(issuedId).append(SEPARATOR);
		
		// issued date
		b.append(issuedDate).append(SEPARATOR);
		
		// issued to
		b.append(issuedTo).append(SEPARATOR);
		
		// valid till date
		b.append(validTillDate).append(SEPARATOR);
		
		// local info
		b.append(localUniqueInfo);
		
		return b.toString();
	}
	
	/**
	 * Getter for the license properties to store in a file.
	 * @return
	 */
	public Properties getLicenseProperties() {
		
		Properties props = new Properties();
		
		props.setProperty("Issued", getIssuedString());
		props.setProperty("PublicKey", getPublickey());
		props.setProperty("Signature", getSignature());
		props.setProperty("Application", getApplicationName());
		props.setProperty("LocalInfo", getLocalUniqueInfo());
		
		return props;
	}

	/**
	 * Set whether the payment is finished.
	 * @param paymentComplete
	 */
	public void setPaymentComplete(boolean paymentComplete) {
		
		this.paymentComplete = paymentComplete;
	}

	/**
	 * Getter for the payment complete
	 * @return
	 */
	public boolean getPaymentComplete() {
		return paymentComplete;
	}

	/**
	 * Getter for the type of application that there is a license.
	 * @return
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * Setter for the application name that has the license.
	 * @param applicationName
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * Getter for the local unique info
	 * @return
	 */
	public String getLocalUniqueInfo() {
		return localUniqueInfo;
	}

	/**
	 * Setter for the local unique info
	 * @param localUniqueInfo
	 */
	public void setLocalUniqueInfo(String localUniqueInfo) {
		this.localUniqueInfo = localUniqueInfo;
	}

}
