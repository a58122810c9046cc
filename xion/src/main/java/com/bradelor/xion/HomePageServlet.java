/*
 * Renders the home page. When at least one device instance exists, the controls template is taken
 * from the request's skin directory and given the current devices. With no devices, a welcome
 * template from ./skins is given the list of comm ports. Either way the skin's URL path is exposed
 * as basepath and addStandardVariables fills the shared template variables. doLocalAction passes a
 * numeric action code and the request to GenericActionService.
 */
package com.bradelor.xion;

import javax.servlet.http.HttpServletRequest;

import org.bradelor.bundle.device.DeviceManager;
import org.bradelor.bundle.device.GenericActionService;
import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.drivers.comm.CommPortDriver;
import org.bradelor.utils.html.HTTPContext;
import org.bradelor.utils.html.skin.Skin;
import org.webmacro.Context;
import org.webmacro.PropertyException;
import org.webmacro.ResourceException;
import org.webmacro.Template;

public class HomePageServlet extends AbstractDevicesPage {

	/**
	 * Template variable names: the device list, a dimmer value and the comm port list.
	 */
	public static final String VARIABLE_DEVICES="devices";
	
	public static final String VARIABLE_DIMVAL="dimval";
	
	public static final String VARIABLE_PORTS="ports";	
	
	public static final String ALIAS="/";
	
	private static final String TITLE="Home Page";
	
	private static final String TEMPLATE_CONTROLS="/controls.wm";		
	
	private static final String TEMPLATE_WELCOME="/welcome.wm";
	
	public HomePageServlet(){
		super();
	}
	
	@Override
	public String getAlias(){
		return ALIAS;
	}
	
	protected String getTitle() {
		return TITLE;
	}

	/**
	 * Any template failure is logged and an empty body returned.
	 */
	@Override
	protected String getContent(HTTPContext context,Object action) {
		try{				
			return getControlsView(context);
		}catch(Exception e){
			m_logger.warn("Failed to setup device view", e);
			return "";			
		}
	}
	
	private String getControlsView(HTTPContext context) throws ResourceException, PropertyException{
		HttpServletRequest request=context.getRequest();
		DeviceManager mgr = DeviceManager.getInstance();
		int count=mgr.getDeviceInstanceCount();
		Template template;
		Context wmcontext = getContext();
		String dirpath = "";
		String urlalias = "";		
		Skin skin=HTMLUtil.getSkin(request);
        // With no skin, dirpath stays empty, so the controls template resolves to "/controls.wm"
        // and no basepath is set.
        if(skin!=null){
            dirpath = skin.getPhysicalDir();
            urlalias = skin.getPath();
            wmcontext.put("basepath","/skin"+urlalias);
            
        }
		addStandardVariables(context,wmcontext);
		if(count>0){
			wmcontext.put(VARIABLE_DEVICES,getCurrentDevices(context));
			template = getTemplate(dirpath+TEMPLATE_CONTROLS);
			return template.evaluateAsString(wmcontext);
		}else{
			wmcontext.put(VARIABLE_PORTS,CommPortDriver.getComPorts());
			// The welcome template is always loaded from ./skins, not from the skin's physical
			// directory.
			template = getTemplate("./skins"+TEMPLATE_WELCOME);
			return template.evaluateAsString(wmcontext);			
		}	
	}

	@Override
	public String[] getScripts() {
		// Returns an empty array, unlike the other pages, which return null.
		return new String[]{};
	}
	
	protected Object doLocalAction(HTTPContext context, String actionStr) {
		try{
			// Integer.parseInt throws NumberFormatException for both null and non-numeric input,
			// so those requests are silently ignored.
			int action = Integer.parseInt(actionStr);
			GenericActionService.performControlAction(action,context.getRequest());
		}catch(NumberFormatException e){
			//Do nothing
		}
		return null;		
	}

}
