/*
 * Walks a user through adding a device in steps, each posting back to the same URI. The steps are:
 * pick a device type, pick a specific device of that type, fill in the helper's property form,
 * then save. getContent chooses the step from the request parameters present and from the action
 * code produced by the inherited doCommonAction. Saving validates through the device's helper and
 * driver. It then redirects to a checked return URL, shows the driver's test page, or shows a
 * success box with a link to add another of the same device.
 */
package org.bradelor.bundle.device;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.device.model.DeviceInfo;
import org.bradelor.device.model.DeviceType;
import org.bradelor.utils.html.Anchor;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Form;
import org.bradelor.utils.html.HRef;
import org.bradelor.utils.html.HTTPContext;
import org.bradelor.utils.html.Header;
import org.bradelor.utils.html.Img;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Select;

public class AddDeviceServlet extends AbstractDeviceEditServlet
{	
	public static final String ALIAS = "/adddevice";
	
	/***************************************************************
	* AbstractPageServlet
	*/
	@Override
	protected String getContent(HTTPContext context, Object actionRes) throws IOException
	{
		// action stays 0 unless an Integer, the value doCommonAction produces, was passed in.
		int action = 0;
		if ( actionRes != null )
		{
			if ( Integer.class.isAssignableFrom(actionRes.getClass()) )
			{
				action = ((Integer)actionRes).intValue();
			}
		}
		
		this.addMenuGroup(DeviceHTMLUtil.getLocalMenu());
		
		StringBuffer buff = new StringBuffer();
		buff.append(new Header(1,"Add New Device"));
				
		HttpServletRequest request = context.getRequest();
		HttpServletResponse response = context.getResponse();
		
		String type = request.getParameter(PARAM_DEVICE_TYPE);
		String deviceId = request.getParameter(PARAM_DEVICE_ID);
		
		// Example route. A first visit has no type and shows the type list. A posted type with
		// action 0 shows the device list. That list posts ACTION_EDIT (-1), which takes the else
		// branch and renders the property form. That form posts ACTION_EDIT_DO (-4) with
		// dev.addprops=true and reaches addConfirmDeviceAdd.
		if (action == 0 || action == AbstractDeviceEditServlet.ACTION_EDIT_DO)
		{			
			String addProps = null;
					
			addProps = request.getParameter(PARAM_ADD_PROPS);
			
			if ( type == null ) // need to add type select
			{
				addDeviceTypeSelect(request,buff);
			}
			else if ( type != null && deviceId == null && addProps == null ) // need to add device select
			{
				addDeviceSelect(request,buff,type);
			}
			else if ( type != null && deviceId != null && addProps == null ) // then display add page
			{
				addSetParamsForm(request,response,action,buff,type,deviceId);
			}
			else // need to confirm new device
			{
				addConfirmDeviceAdd(request,response,action,buff,type,deviceId);
			}
		}
		else
		{
			addSetParamsForm(request,response,action,buff,type,deviceId);
		}
		
		return buff.toString();
	}
	
	private void addSetParamsForm(HttpServletRequest request, HttpServletResponse response, 
		int action, StringBuffer buff, String type, String devId) throws IOException
	{
		// The helper is looked up by the specific device id, not the type; a request without a
		// known instance id gets a fresh DeviceInstance.
		DeviceManager mgr = DeviceManager.getInstance();
		AbstractHelper helper = mgr.getDeviceHelper(devId); 
		
		if (helper != null)
		{
			String instId = request.getParameter(PARAM_DEVICE_INST_ID);
			DeviceInstance inst = null;
			
			if ( instId != null )
				inst = mgr.getDeviceInstance(instId);
	
			if ( inst == null )
				inst = new DeviceInstance();
			
			// Overrides the incoming action so doEditAction only renders the edit form here and
			// never saves.
			action = AbstractDeviceEditServlet.ACTION_EDIT;
			buff.append(doEditAction(request,response,action,mgr,inst,helper,type,devId));
		}
		else
		{
			buff.append("<p>Unable to find installed drivers for this device type.</p>");
		}
	}
	
	private void addDeviceSelect(HttpServletRequest request, StringBuffer buff, String devType)
	{
		DeviceManager mgr = DeviceManager.getInstance();
		// Each DeviceInfo becomes a pair of id and name for the Select; a null or empty list shows
		// a message and a link back to the device list instead.
		List devices = mgr.getDeviceInfoByType(devType,true);
		
		if ( devices != null && devices.size() > 0 )
		{
			Form form = new Form(request.getRequestURI(),"post");
			form.setLayout(Form.LAYOUT_TWO_COLUMN);
		
			Object vals[] = new Object[devices.size()];
			int i = 0;
			Iterator iter = devices.iterator();
			while (iter.hasNext())
			{
				DeviceInfo info = (DeviceInfo) iter.next();
				String val[] = new String[2];
				
				val[0] = String.valueOf(info.getId());
				val[1] = info.getName();

				vals[i] = val;
				
				i++;
			}
			Select sel = new Select(PARAM_DEVICE_ID,false,null,vals);
			form.addInput("Select Specific Device",sel);

			Input next = new Input("Next","image");
			next.setSource(HTMLUtil.getImagePath() + "next.gif");
			form.addInput("",next);
		
			form.addInput(new Input(PARAM_DEVICE_TYPE,"hidden",devType));		
			// The hidden ACTION_EDIT makes the next request skip the parameter routing in
			// getContent and go straight to the property form.
			form.addInput(new Input("action","hidden",AbstractDeviceEditServlet.ACTION_EDIT));

			Div wrap = new Div("box");
			wrap.addChild(form);
		
			buff.append(wrap);
		}
		else
		{
			buff.append("<p>Unable to add devices of this type at this time.</p>");
			Anchor a = new Anchor("/devicemanager","Back to device list");
			Div wrap = new Div("box");
			wrap.addChild(a);		
			buff.append(wrap);
		}
	}
	
	private void addDeviceTypeSelect(HttpServletRequest request, StringBuffer buff)
	{
		Form form = new Form(request.getRequestURI(),"post");
		form.setLayout(Form.LAYOUT_TWO_COLUMN);
				
		DeviceManager mgr = DeviceManager.getInstance();
		List types = mgr.getDeviceTypes(true);
		
		// With a null type list the form has only the Next button, so submitting it posts no type
		// and returns the user to this same step.
		if ( types != null )
		{
			Object vals[] = new Object[types.size()];
			int i = 0;
			Iterator iter = types.iterator();
			while( iter.hasNext())
			{
				DeviceType type = (DeviceType) iter.next();
				String val[] = new String[2];
				val[0] = String.valueOf(type.getId());
				val[1] = type.getType();
				vals[i] = val;
				i++;
			}
			Select sel = new Select(PARAM_DEVICE_TYPE,false,null,vals);
			
			form.addInput("Select Device Type",sel);
		}

		Input next = new Input("Next","image");
		next.setSource(HTMLUtil.getImagePath() + "next.gif");
		form.addInput("",next);
		
		Div wrap = new Div("box");
		wrap.addChild(form);
		
		buff.append(wrap);
	}
	
	private void addConfirmDeviceAdd(HttpServletRequest request, HttpServletResponse response,
		int action, StringBuffer buff, String type, String devId) throws IOException
	{
		DeviceUpdateDetails dud = null;
		DeviceManager mgr = DeviceManager.getInstance();
		// Always starts from a new DeviceInstance, so each successful confirm saves a new
		// instance. If either the helper or the driver for devId is missing, nothing is appended
		// beyond the page header.
		DeviceInstance inst = new DeviceInstance();
		AbstractHelper helper = mgr.getDeviceHelper(devId);
		BradeLorDriver driver = mgr.getDeviceDriver(devId);
		
		if ( helper != null && driver != null )
		{
			inst.setDeviceId(devId);
			dud = helper.updateDeviceProperties(inst,request.getParameterMap());

			if ( dud != null && dud.isOK() )
			{
				inst.setDeviceId(devId);
				mgr.saveDeviceInstance(inst);
				
				// A valid return URL takes precedence over the test page: the test is offered only
				// when no return URL was posted.
				String retUrl = getLocalReturnUrl(request);
				if (retUrl != null)
				{
					response.sendRedirect(retUrl);
				}
				else
				{
					String doTest = getDoTest(request);
					if ( driver.canTest() && doTest != null ) // then render test page
					{
						Div test = getDeviceTest(request,inst,driver, type, devId);
						buff.append(test);
					
					}
					else
					{
						Div okbox = getAddOkBox(request,type, devId);
						buff.append(okbox);
					}
				}
				// successfully did add device
			}
			else
			{
				buff.append("<p class=\"errortext\">Failed to update device properties</p>");
				// didnt add device. let go around once more and add message
				if ( dud != null )
				{
					java.util.List msgs = dud.getMsgs();
					Iterator iter = msgs.iterator();
					while(iter.hasNext())
					{
						String msg = (String) iter.next();
						buff.append("<p class=\"errortext\">").append(msg).append("</p>");
					}
				}
				// After the error messages, the property form is drawn again below them for
				// another attempt.
				addSetParamsForm( request, response, action, buff, type, devId); // do local form
			}
		}

	}
	
	private static String getLocalReturnUrl(HttpServletRequest request)
	{
		// Repeats the base class's check, since that method is private: a path on this host, no
		// backslash, no control characters.
		String retUrl = request.getParameter(AbstractDeviceEditServlet.PARAM_RETURN_URL);
		if (retUrl == null || !retUrl.startsWith("/") || retUrl.startsWith("//") || retUrl.indexOf('\\') >= 0)
			return null;
		for (int i = 0; i < retUrl.length(); i++)
		{
			if (retUrl.charAt(i) < 0x20 || retUrl.charAt(i) == 0x7f)
				return null;
		}
		return retUrl;
	}
	
	private Div getAddOkBox(HttpServletRequest request, String type, String devId)
	{
		Div okdiv = new Div("box center");
		okdiv.addChild("<p><b>Device added successfully.</b></p>");
		Img ok = new Img(HTMLUtil.getImagePath() + "ok.gif", "Okay");
		Anchor a = new Anchor("/devicemanager",ok);
		
		Img an = new Img(HTMLUtil.getImagePath() + "another.gif", "Another");
		// The Another link carries the type and device id but no action, so getContent routes it
		// straight to the property form for the same device.
		HRef ref = new HRef(request.getRequestURI());
		ref.setQueryParam(PARAM_DEVICE_TYPE,type);
		ref.setQueryParam(PARAM_DEVICE_ID,devId);
		Anchor ana = new Anchor(ref,an);
		okdiv.addChild(a);
		okdiv.addChild(ana);

		return okdiv;
	}
	
	
	/***************************************************************
	* AbstractPageServlet
	*/
	@Override
	protected String getTitle()
	{
		return "Add Manual Device";
	}
	
	@Override
	public String[] getScripts()
	{
		return null;
	}
	
	@Override
	public String getAlias()
	{
		return null;
	}
}
