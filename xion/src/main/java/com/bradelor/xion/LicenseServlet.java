/*
 * Shows license details and accepts an uploaded license file. doAction only wraps the numeric
 * action code in an ActionRes. getContent also treats any multipart request as an upload, passing
 * it to handleUpload and wrapping the result as ACTION_SAVE_LICENSE. handleUpload streams each
 * file into .temp, confines it to that directory and hands it to LicenseService, storing the
 * service's id in configuration on success. getContent then chooses a view: the upload form with
 * any error, a license check and a redirect home, or the details page by default.
 */
package com.bradelor.xion;

import com.bradelor.bundle.licensing.LicenseService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.bradelor.bundle.cm.ConfUtil;
import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.utils.html.HTTPContext;
import org.bradelor.utils.html.skin.Skin;
import org.webmacro.Context;
import org.webmacro.ResourceException;
import org.webmacro.Template;

public class LicenseServlet extends AbstractServerUtils {
	
	public static final String ALIAS="/license";
	
	//The directory to which temporary upload files will be streamed.
	private static final String TEMP_UPLOAD_DIR=".temp";
	
	public static final int ACTION_GET_LICENSE=1;
	
	public static final int ACTION_SAVE_LICENSE=2;

	private static final String TEMPLATE_LICENSE_FORM="/licenseform.wm";
	
	private static final String TEMPLATE_LICENSE_DETAILS="/licensedets.wm";	
	
	private static final String VARIABLE_LIC_ERR="err";
	
    private static final String VARIABLE_ISSUEDON="issuedon";
    
    private static final String VARIABLE_ISSUEDTO="issuedto";
    
    private static final String VARIABLE_VALIDTILL="validtill";
    
    private static final String VARIABLE_IS_FULL="isfull";
	
	public LicenseServlet(){
		super();
	}
	
	@Override
	public String[] getScripts() {
		return null;
	}

	@Override
	public String getAlias() {
		return ALIAS;
	}

	@Override
	protected String getTitle() {
		return "Licensing";
	}
	
	@Override
	protected String getContent(HTTPContext context, Object actionRes)throws IOException {
		HttpServletRequest request=context.getRequest();
	    // An upload overrides whatever doAction returned, so a multipart post always ends up in
	    // the save branch.
	    if (FileUpload.isMultipartContent(request)) {
	    	String msg = handleUpload(request);
	    	ActionRes ar = new ActionRes();
	    	ar.setAction(ACTION_SAVE_LICENSE);
	    	ar.setErrMsg(msg);
	    	actionRes = ar;
	    }		
	    
	    // No ActionRes leaves action at 0, which selects the details page.
	    int action = 0;
	    String msg=null;
	    if(actionRes!=null){
	    	ActionRes ar = (ActionRes)actionRes;
	    	action = ar.getAction();
	    	msg = ar.getErrMsg();
	    }
	    Context wmcontext = getContext();
	    Skin skin=HTMLUtil.getSkin(context.getRequest());
	    if(skin!=null){
	       String urlalias=skin.getPath();
	       wmcontext.put("basepath","/skin"+urlalias);
	            
	    }	    
	    Template template = null;
	    try{
		    switch(action){
		    	case ACTION_GET_LICENSE:
		    		wmcontext.put(VARIABLE_LIC_ERR,msg);
		    		template = getTemplate("./skins"+TEMPLATE_LICENSE_FORM);
		    		break;
		    	case ACTION_SAVE_LICENSE:
		    		if(msg!=null){
		    			wmcontext.put(VARIABLE_LIC_ERR,msg);
			    		template = getTemplate("./skins"+TEMPLATE_LICENSE_FORM);                            
		    		}else{
		    			// A null message means handleUpload found no failure, so the license is
		    			// re-checked and the browser sent home.
		    			XIONActivator.checkLicense(XIONActivator.getContext());
                        context.getResponse().sendRedirect("/");
                        return null;
		    		}
		    		break;
		    	default:
		    		template = getLicenseDetails(wmcontext);
		    		break;
		    }
		    if(template!=null)return template.evaluateAsString(wmcontext);
	    }catch(Exception e){
	        m_logger.warn("Failed to setup eval view", e);
	    }
	    return null;
	}

	@Override
	protected Object doAction(HTTPContext context, String actionStr)throws IOException {
    	// A null actionStr gives action 0; non-numeric text throws NumberFormatException. The
    	// switch has only a default, so every parsed code is returned with a null message.
    	String msg = null;
    	int action = 0;
	    if(actionStr!=null){    	
	    	action=Integer.valueOf(actionStr);
	    }
    	switch(action){
    		default:        			
    			ActionRes ar = new ActionRes();
    			ar.setAction(action);
    			ar.setErrMsg(msg);
    			return ar;
    	}
	}	
	
    /**
     * Returns null when every file installs, or the message of the last failure; a later success
     * does not clear an earlier message. Exceptions are logged and also leave the message as it
     * was.
     */
    private String handleUpload(HttpServletRequest request){
        String msg = null;
        try{
            File uploadDir = new File(TEMP_UPLOAD_DIR);
            if( !uploadDir.exists()) {uploadDir.mkdirs();}
            DiskFileUpload upload = getUploadObject(uploadDir);
            List items = upload.parseRequest(request);
            File uploadedFile = null;
            Iterator iter = items.iterator();
            while (iter.hasNext()) {
                FileItem item = (FileItem)iter.next();
                if (!item.isFormField()) {
                    String normalizedFileName = item.getName();
                    // Browsers may send a full client path; example "C:\Docs\my license.lic"
                    // becomes "my license.lic" here and "my_license.lic" after the space
                    // replacement.
                    if (normalizedFileName.indexOf(":") != -1) {
                        int separatorIndex = normalizedFileName.lastIndexOf("\\");
                        normalizedFileName = normalizedFileName.substring(separatorIndex + 1);
                    }
                    if (normalizedFileName.indexOf("/") != -1) {
                        int separatorIndex = normalizedFileName.lastIndexOf("/");
                        normalizedFileName = normalizedFileName.substring(separatorIndex + 1);
                    }
                    normalizedFileName = normalizedFileName.replaceAll(" ", "_");
                    uploadedFile = new File(uploadDir, normalizedFileName);
                    // A name such as ".." survives normalisation but resolves outside .temp, so it
                    // is rejected and the loop moves on.
                    if(!isWithinDir(uploadDir, uploadedFile)){
                        msg = "License file install failed. Invalid file.";
                        continue;
                    }
                    item.write(uploadedFile);
                    if(normalizedFileName != null){
                        if( !uploadedFile.exists() ){                        
                           msg="License file install failed. File not found.";
                        }else{
                            LicenseService ls = XIONActivator.getLicenseService();
                            if(!ls.uploadFullLicenseFile(uploadedFile.getPath())){
                                msg = "License file install failed. Invalid file.";
                            }else{
                                // The service's id is saved under "id", the same key EvalServlet
                                // reads as genid.
                                ConfUtil.setProperty("com.bradelor.xion","id",ls.getID());
                            }
                        }
                    }
                }
            }
            uploadedFile = null;
            upload = null;
            if(items!=null){
                items.clear();
                items = null;
            }
        }
        catch(Exception e) {
            m_logger.fatal("Failed to process local upload request",e);
        }
        return msg;
    }
    
    /**
     * Compares canonical paths so ".." and links are resolved first; the trailing separator stops
     * a sibling such as ".tempx" from passing as inside ".temp".
     */
    private static boolean isWithinDir(File dir, File file) throws IOException{
        String base = dir.getCanonicalPath();
        if(!base.endsWith(File.separator)){
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
    
    private DiskFileUpload getUploadObject(File uploadDir) throws FileUploadException{
        DiskFileUpload upload = new DiskFileUpload();
            // Set the maximum allowed size of an uploaded file.
            upload.setSizeMax(-1);
            // Maximum size to keep an uploaded file in memory, as opposed to
            // writing it to a temporary file on disk.
            upload.setSizeThreshold(4096);
            // Set the location for saving temporary files
            upload.setRepositoryPath(uploadDir.getPath());
        return upload;
    }
    
    /**
     * Fills the details variables from LicenseService and returns the details template; if the
     * service is null the template is returned with none of them set.
     */
    public Template getLicenseDetails(Context wmcontext) throws ResourceException{
        LicenseService ls = XIONActivator.getLicenseService();
        if(ls!=null){
            wmcontext.put("genid",ls.getID());
            wmcontext.put("application","com.bradelor.xion");
            wmcontext.put(VARIABLE_ISSUEDTO,ls.getIssuedTo());
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            wmcontext.put(VARIABLE_ISSUEDON,sdf.format(new Date(ls.getIssuedDate())));
            long validTill = ls.getValidUntil();
            // A validUntil of 0 marks a full license: the text "Full License" is shown and isfull
            // is set to a non-null object instead of a date.
            if(validTill==0){
                wmcontext.put(VARIABLE_VALIDTILL,"Full License");
                wmcontext.put(VARIABLE_IS_FULL,new Object());
            }else{
                wmcontext.put(VARIABLE_VALIDTILL,sdf.format(new Date(ls.getValidUntil())));
            }
        }
        return getTemplate("./skins"+TEMPLATE_LICENSE_DETAILS);    
    }

    /**
     * Carries the action code and an optional error message from doAction or an upload into
     * getContent; both default to 0 and null.
     */
    private class ActionRes{
    	
    	private int m_action = 0;
    	
    	private String m_errMsg = null;
    	
    	ActionRes(){}
    	
    	public int getAction() {
			return m_action;
		}

		public void setAction(int action) {
			m_action = action;
		}
		
		public String getErrMsg() {
			return m_errMsg;
		}

		public void setErrMsg(String errMsg) {
			m_errMsg = errMsg;
		}    	
    }	
}
