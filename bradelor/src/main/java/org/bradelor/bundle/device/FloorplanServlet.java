package org.bradelor.bundle.device;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.bundle.html.HTMLActivator;
import org.bradelor.bundle.html.HTMLService;
import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.utils.html.AbstractPageServlet;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Form;
import org.bradelor.utils.html.HTTPContext;
import org.bradelor.utils.html.Header;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Table;
import org.bradelor.utils.html.Table.Row;

public class FloorplanServlet extends AbstractPageServlet {

	public static final String ALIAS = "/devicefloorplan";
	private static final Log m_logger = LogFactory.getLog(FloorplanServlet.class);

	public static final String ACTION_PARAM = "action";
	public static final int ACTION_SAVE_POSITIONS = 1;
	public static final int ACTION_UPLOAD_FLOORPLAN = 2;
	public static final int ACTION_RESET_ALL = 3;
	public static final int ACTION_GET_STATUS_HTML = 4;

	public static final String PARAM_DEV_ID = "devid";
	public static final String PARAM_NODE_ID = "nodeid";
	public static final String PARAM_FILENAME = "filename";

	public static final String PARAM_FLOORPLAN_X = "dev.floorplan.x";
	public static final String PARAM_FLOORPLAN_Y = "dev.floorplan.y";
	public static final String PARAM_FLOORPLAN_VISIBLE = "dev.floorplan.vis";

	private static final String PARAM_DEV_PREFIX = "dev";
	
	public static final String FLOORPLAN_IMG = "/floorplan.gif";
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	   // Check that we have a file upload request
	   if(FileUpload.isMultipartContent(request)) {
		   handleMultipart(request, response);
	   } else {
		   super.doPost(request, response);
	   }
	}


	protected String getContent(HTTPContext context, Object actionRes) throws IOException {
		String content = null;
		HttpServletRequest request = context.getRequest();
		HttpServletResponse response = context.getResponse();

		// Determine the 'Action' from the action result
		int action = 0;
		if(actionRes!=null && Integer.class.isAssignableFrom(actionRes.getClass())) {
			action = ((Integer)actionRes).intValue();
		} 
		switch(action) {
		    case ACTION_GET_STATUS_HTML:
		    	content = getStatusContent(request);
		    	if(content==null) content = "<p class=\"errortext\">No Status Info</p>";
		    	break;
		    default:
		    	content = getStandardContent(request);
		    	break;		    
		}
		
		// If there is no content at this point, redirect back to somewhere useful		
		if(content==null) {
	           response.sendRedirect("/devicemanager"); 
		}
		
		return content;
	}

	private String getStatusContent(HttpServletRequest request) {
		// Find the device with 'devid' param. If floorplan is visible, then periodic refresh request will
		// display the devices current status
		String devId = request.getParameter(PARAM_DEV_ID);
		if(devId!=null) {
			DeviceManager mgr  = DeviceManager.getInstance();
			DeviceInstance inst = mgr.getDeviceInstance(devId);
			if(inst!=null) {
				 String vis = inst.getProperty(PARAM_FLOORPLAN_VISIBLE);
				 if(vis!=null && Input.checkboxValue(vis)) {
					 // Device is visible. Get the helper/driver and obtain the current status text
					AbstractHelper drv = mgr.getDeviceHelper(inst.getDeviceId());
					if(drv!=null && AbstractHelper.class.isAssignableFrom(drv.getClass())) {
					   return drv.getStatusHTML(inst);
					}
				 } 
			}
		}	
		return null;
	}
	
	private String getStandardContent(HttpServletRequest request) {
		DeviceManager mgr =DeviceManager.getInstance();
		// ** FloorPlan Upload Form **
		Div content = new Div();
		content.addChild(new Header(1, "Devices Floorplan Editor"));		
		if(request!=null) {
		   Form form = new Form(request.getRequestURI(), "post");
	       form.setIsMultipart();
		   form.addInput(new Input(ACTION_PARAM, "hidden", ACTION_UPLOAD_FLOORPLAN));
		   Table t = new Table();
		   Row r = t.addRow();
		   r.addColumn(); // Left align
		   Input field = new Input(PARAM_FILENAME, "file");
		   r.addColumn(field);
		   Input up = new Input("Upload", "image", "Upload");
		   up.setSource(HTMLUtil.getImagePath() + "upload.gif");
		   r.addColumn(up);
		   form.addChild(t);
		   content.addChild(form);
		}
		
	    // Check if uploaded FloorPlan exists in Skin Directory
	    HTMLService service = HTMLActivator.getHTMLService();
	    File path = new File(service.getCurrentSkinPath());
	    File uploadedFile = new File(path, FLOORPLAN_IMG);
	    List devs = mgr.getDeviceInstances();
        if(uploadedFile.exists() && devs!=null) {
		   // Use the Default Floorplan HTML Module to print out container, enable drag n drop and
		   // the ability to edit layout
		   content.addChild(FloorplanHTMLModule.getFloorplan(devs, true, false, false));
	    } else {
	    	// No Floor Plan exists. Inform User
	    	content.addChild("<p class=\"errortext\">No Floorplan. Please upload one using form above.</p>");
	    }
	    
	    // Add a Save Button. Form action is this url, so this servlet will handle the submit
	    // method will be 'post' so all hidden form fields will be submitted 
		Form posForm = new Form(request.getRequestURI(), "post");	    
		posForm.addInput(new Input(ACTION_PARAM, "hidden", ACTION_SAVE_POSITIONS));
		// Add a list of hidden input fields for all devices. The name/value pairs will be set 
		// by the various javascript functions when drag n drop events occur. FLOORPLAN_X/Y properties
		// value will be set to -1 if the devices icon is removed from the floorplan div
		if(devs!=null) {
		   Iterator iter = devs.iterator();
		   while(iter.hasNext()) {
			  DeviceInstance inst = (DeviceInstance)iter.next();
			  posForm.addInput(new Input(PARAM_DEV_PREFIX + inst.getId() + ".x", "hidden"));
			  posForm.addInput(new Input(PARAM_DEV_PREFIX + inst.getId() + ".y", "hidden"));
			  posForm.addInput(new Input(PARAM_DEV_PREFIX + inst.getId() + ".v", "hidden"));
		   }
		}
		posForm.addAttribute("name", "posform");
		Input save = new Input("Save Positions", "image", "Save Positions");
		save.setSource(HTMLUtil.getImagePath() + "save.gif");
		posForm.addAttribute("onSubmit", "javascript: getSavePositions(this);");
		posForm.addChild(save);
	    content.addChild(posForm);
		return content.toString();
	}

	private void handleMultipart(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
	      // Create a new file upload handler
			try { 
				List items = getUploadObject(request);
		      // Process the uploaded items
		      Iterator iter = items.iterator();
		      while (iter.hasNext()) {
		          FileItem item = (FileItem) iter.next();
	              if (!item.isFormField()) {
					HTMLService service = HTMLActivator.getHTMLService();
					// Save the uploaded file as the floorplan '/floorplan.gif' in the current skin path
	                File skpath = new File(service.getCurrentSkinPath());	                
	                File uploadedFile = new File(skpath, FLOORPLAN_IMG);
	                if(uploadedFile.exists()) uploadedFile.delete();
	                item.write(uploadedFile);
	              } 

	          }
			  // show the editor with the new floorplan
			  response.sendRedirect(request.getRequestURI());
			} catch(Exception ex) {
				m_logger.fatal("Failed to process upload request", ex);
		        response.sendRedirect("/devicemanager"); 
			}
	}

	protected Object doAction(HTTPContext context, String actionStr) throws IOException {
		int action = -1;
		DeviceManager mgr  = DeviceManager.getInstance();		
		HttpServletRequest request = context.getRequest();
		// Iterate thru all request parameters. We're looking for names with PARAM_DEV_PREFIX
		// Expected formats are <prefix><devid>.x, <prefix><devid>.y, <prefix><devid>.v etc
		if(actionStr!=null) {
		   action = Integer.valueOf(actionStr);
		   switch(action) {
		      case ACTION_SAVE_POSITIONS:
		    	   // Save the position of all devices that have been dragged or removed
		    	   Enumeration params = request.getParameterNames();
		    	   while(params.hasMoreElements()) {
		    		  String name = (String)params.nextElement();
		    		  if(name.startsWith(PARAM_DEV_PREFIX)) {
		    			  String devIdStr = name.substring(PARAM_DEV_PREFIX.length(), name.length()-2);
		    		      DeviceInstance inst = mgr.getDeviceInstance(devIdStr);
		    		      if(inst!=null) {
		    		         String typeStr = name.substring(PARAM_DEV_PREFIX.length() + devIdStr.length() + 1);
		    		         String val = request.getParameter(name);
		    		         if(val!=null && !val.equalsIgnoreCase("")) {
		    		           if(typeStr.equalsIgnoreCase("x")) {
		    		        	   int v = Integer.valueOf(val).intValue();
		    		        	   if(v>=0) {
		    		                  inst.setProperty(PARAM_FLOORPLAN_X, val);
		    		        	   } else {
		    		        		  inst.setProperty(PARAM_FLOORPLAN_X, "-1"); 
		    		        	   }
		    		   		   
		    		           } else if(typeStr.equalsIgnoreCase("y")) {
		    		      	       int v = Integer.valueOf(val).intValue();
		    		        	   if(v>=0) {
		     		                  inst.setProperty(PARAM_FLOORPLAN_Y, val);
		    		        	   } else {
		    		        		  inst.setProperty(PARAM_FLOORPLAN_Y, "-1"); 
		    		        	   }
		    		           } else {
		    		        	   if(val.equalsIgnoreCase("true")) { // Part of a checkbox submit
				              		     inst.setProperty(PARAM_FLOORPLAN_VISIBLE, "on");
		    		        	   } else {
				              		     inst.setProperty(PARAM_FLOORPLAN_VISIBLE, "off");		    		        		   
		    		        	   }
		    		           }
		    		         }  
		    		         mgr.saveDeviceInstance(inst); // Save Position 
		    		      }
		    		  }
		    	   }
		    	   break;
		      case ACTION_RESET_ALL:
		    	  List devs = mgr.getDeviceInstances();
		    	  if(devs!=null) {
		    		 Iterator iter = devs.iterator();
		    		 while(iter.hasNext()) {
		    			 DeviceInstance inst = (DeviceInstance)iter.next();
		    	         inst.setProperty(PARAM_FLOORPLAN_X, "");
		                 inst.setProperty(PARAM_FLOORPLAN_Y, "");
		                 mgr.saveDeviceInstance(inst);
		    		 }
		    	  }
		    	  break;
		      default:
		   }
		}
		return new Integer(action);
	}

	
	private List getUploadObject(HttpServletRequest request) throws FileUploadException {
		DiskFileUpload upload = new DiskFileUpload();

        // Set the maximum allowed size of the request to 1MB
        upload.setSizeMax(1024*1024);

        // Set the size above which uploaded items are written to disk
        upload.setSizeThreshold(4 * 1024);

        // Set the path of the temporary repository
        // used for files larger than the threshold
        upload.setRepositoryPath(".");

        // And now, we parse the request and return the result object
        List items = upload.parseRequest(request);
        return items;		
	}

	/* (non-Javadoc)
	 * @see org.bradelor.utils.html.AbstractPageServlet#getScripts()
	 */
	public String[] getScripts() {
		String[] scripts = new String[2];
		scripts[0] = "/devscripts/wz_dragdrop.js";
		scripts[1] = "/devscripts/floorplan.js";
		return scripts;
	}
	
	public String getAlias() {
		return null;
	}
	
	protected String getTitle() {
		return "Floorplan";
	}


	
}
