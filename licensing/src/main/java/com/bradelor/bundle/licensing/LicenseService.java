package com.bradelor.bundle.licensing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class LicenseService {

	private final static LicenseLogger log = new LicenseLogger(LicenseService.class);
	
	private License license = null;
	
	/**
	 * Test for whether a license file exists in the .bradelor directory
	 * @return
	 */
	public boolean hasLicence() {
		
		// look for the license file
		File props = new File(".bradelor", "lif.properties");
		
		return props.exists();
	}
	
	/**
	 * Test that the license file is valid for this install.  Note, this does call the logging out to explain failure.
	 * @return
	 */
	public boolean verifyLicense() {
		
		// look for the license file
		File props = new File(".bradelor", "lif.properties");
		
		// make sure it exists
		if (props.exists()){
			
			// test that the license is valid.
			try{
				
				// check the signature of the license file
				license = LicenseUtils.verifyFromFile(props);

				if(license!=null) {
				
					// check whether it is eval
					long date = license.getValidTillDate();
					
					if(date==0) {
						
						// not eval
						return true;
						
					} else {
						
						long now = System.currentTimeMillis();
						if(now<date) {
							
							// still valid
							return true;
							
						}
					}
				}
				
			} catch (LicenseException ex) {
				
				// did not verify.
				log.logWarning("Failed to verify license file", ex);
				
			}
			
		}
	
		return false;
	}
	
	/**
	 * Getter for the person the license file was issued to.
	 * @return
	 */
	public String getIssuedTo() {
		if(license!=null) return license.getIssuedTo();
		return null;
	}
	
	/**
	 * Getter for the valid until date
	 * @return
	 */
	public long getValidUntil() {
		if(license!=null) return license.getValidTillDate();
		return -1;
	}
	
	/**
	 * Getter for the issued date
	 * @return
	 */
	public long getIssuedDate() {
		if(license!=null) return license.getIssuedDate();
		return -1;
	}
	
	/**
	 * Getter for the id of the currently loaded license file.
	 * @return
	 */
	public String getID() {
		
		if(license!=null) return license.getIssuedId();
		return null;
	}
	
	/**
	 * Getter for whether the license was eval.
	 * @return
	 */
	public boolean isEvaluation() {
		
		if(license!=null) {
			if(license.getValidTillDate()!=0) return true; else return false;
		}
		return true;
	}
	
	/**
	 * Upload a new full license file that matches the current id, but has more information in it.
	 * @param filename
	 * @return
	 */
	public boolean uploadFullLicenseFile(String filename) {
		
		File file = new File(filename);
		
		if(file.exists()) {

			Properties props = new Properties();
			
			try {
				
				props.load(new FileInputStream(file));
				
				return storeLicense(getID(), props);
				
			} catch (IOException ex) {
			
				log.logError("Failed to read new license file", ex);
				return false;
				
			}
		}
		
		return true;
	}
	
	/**
	 * Test the file data for whether the license file is a license file, and if so put in place finishing the license.
	 * @param id
	 * @param data
	 * @return
	 */
	public boolean checkCreateLicenseFile(String id, String data) {
		
		Properties props = new Properties();
		ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes());
		
		try {
			
			props.load(in);
			
			return storeLicense(id, props);
			
		} catch (IOException ex) {
			
			log.logError("Failed to read new license file", ex);
			
			return false;
			
		}		
	}
	
	/**
	 * Effectively a test and set of the license file.
	 * @param id
	 * @param props
	 * @return
	 */
	private boolean storeLicense(String id, Properties props){
		
		boolean stored = true;
		
		try {
			
			// test this file is a valid file
			License newLic = LicenseUtils.verifyFromProps(props);
			
			if(newLic!=null) {

				// test that this license file matches the same id as the current one if we have one
				if(id!=null) {
					String newId = newLic.getIssuedId();
					if( (newId==null) || !newId.equals(id)) {
						log.log("License file IDs do not match");
						stored = false;
					}
				}
				
				if(stored) {
					
					// we may delete any previous license file
					File file = new File(".bradelor", "lif.properties");
					if(file.exists()) {
						if(!file.delete()) stored = false;
					}
					
					// make the new file
					if(stored) {
						if(!file.createNewFile()) stored = false;
					}
					
					// put in the new data
					if(stored) {
						props.store(new FileOutputStream(file), "License File");
						
						// set the current license
						license = newLic;
					}
				}
			}
			
		} catch (LicenseException ex) {
			
			stored = false;
			
			log.logError("Invalid license file properties", ex);
			
		} catch (IOException ex) {
			
			stored = false;
			
			log.logError("Failed to store new license file", ex);
			
		}
		
		return stored;
	}
}
