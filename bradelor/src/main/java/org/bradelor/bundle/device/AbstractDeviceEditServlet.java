/*
 * Shared request handling for device edit pages. doAction reads the numeric "action" parameter,
 * carries out scans and removals straight away, and returns the code for page rendering.
 * doEditAction then picks one of four outcomes: a device test page, saving the posted properties,
 * an edit form, or the device's summary. When nothing is rendered it redirects to a checked return
 * URL or to "/devicemanager". The edit form posts back ACTION_EDIT_DO with the instance id, device
 * id and type as hidden fields, so the next request can rebuild the same context.
 */
package org.bradelor.bundle.device;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.utils.html.AbstractPageServlet;
import org.bradelor.utils.html.Anchor;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Form;
import org.bradelor.utils.html.HRef;
import org.bradelor.utils.html.HTTPContext;
import org.bradelor.utils.html.Header;
import org.bradelor.utils.html.Img;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Span;
import org.bradelor.utils.html.UnorderedList;

public abstract class AbstractDeviceEditServlet extends AbstractPageServlet
{
	/**
	 * Action codes are negative so they cannot collide with 0, which doCommonAction returns when
	 * no action parameter is present.
	 */
	public static final int ACTION_EDIT = -1;
	public static final int ACTION_CONTROL = -2;
	public static final int ACTION_REMOVE = -3;
	public static final int ACTION_EDIT_DO = -4;
	public static final int ACTION_DEVICE_SCAN = -5;
	public static final int ACTION_DO_TEST = -6;
	
	public static final String PARAM_RETURN_URL = "dev.returl";
	public static final String PARAM_DO_TEST = "dev.dotest";
	public static final String PARAM_DEVICE_INST_ID = "dev.instid";
	public static final String PARAM_DEVICE_TYPE = "dev.devtype";
	public static final String PARAM_ADD_PROPS = "dev.addprops";
	public static final String PARAM_DEVICE_ID = "dev.deviceid";
	
	/***************************************************************
	* AbstractPageServlet
	*/
	@Override
	protected Object doAction(HTTPContext context, String actionStr) throws IOException
	{
		// The actionStr argument is not used; doCommonAction reads the "action" parameter again,
		// and its Integer result is what this method returns.
		return doCommonAction(context.getRequest(),context.getResponse());
	}
	
	/***************************************************************
	* 
	* Helper Methods
	* 
	***************************************************************/
	protected String doEditAction(HttpServletRequest request, HttpServletResponse response, int action, DeviceManager mgr, DeviceInstance inst, AbstractHelper helper, String type, String devId) throws IOException
	{
		// Returns the HTML to append, or an empty string when a redirect was sent instead.
		StringBuffer buff = new StringBuffer();

		DeviceUpdateDetails retState = null;
		String errs = null;
		switch(action)
		{
			case AbstractDeviceEditServlet.ACTION_DO_TEST:
			{
				// Uses the request's devId in preference to the instance's stored device id; if no
				// driver is found the user is sent back to the device list.
				BradeLorDriver dx = mgr.getDeviceDriver(devId != null ? devId : inst.getDeviceId());
				if (dx != null)
					buff.append(getDeviceTest(request,inst,dx,type,devId));
				else
					response.sendRedirect("/devicemanager");
				break;
			}
			
			case AbstractDeviceEditServlet.ACTION_EDIT_DO: // do edit device
			{
				// A validation failure does not throw; the helper reports it through retState, and
				// on failure nothing is saved and the form is drawn again with the messages.
				retState = helper.updateDeviceProperties(inst,request.getParameterMap());
				if (retState.isOK())
				{
					// Applies the request's device id before saving, so the stored instance points
					// at the device chosen in the form.
					if (devId != null)
						inst.setDeviceId(devId);
						
					mgr.saveDeviceInstance(inst);

					// The Test button is an image input, so browsers submit a click as
					// "dev.dotest.x" and "dev.dotest.y"; a ".x" value means Test, not Save, was
					// pressed.
					String doTest = request.getParameter(AbstractDeviceEditServlet.PARAM_DO_TEST + ".x");
					BradeLorDriver driver = mgr.getDeviceDriver(inst.getDeviceId());
					
					// The test page is shown only if the driver exists, supports testing and Test
					// was clicked; in every other case the user is redirected.
					if ( driver != null && driver.canTest() && doTest != null ) // then render test page
					{
						buff.append(getDeviceTest(request,inst,driver,type,devId));
					}
					else
					{
						// getLocalReturnUrl gives null for an absent or rejected value, so the
						// fallback is the device list.
						String retUrl = getLocalReturnUrl(request);
						if (retUrl != null)
						{
							response.sendRedirect(retUrl);
						}
						else
						{
							response.sendRedirect("/devicemanager");
						}
					}
				}
				else // render edit and show err
				{
					errs = getErrors(retState);
					buff.append(addEditForm(request,helper,type,devId,inst,errs));
				}
				break;
			}
			
			case AbstractDeviceEditServlet.ACTION_EDIT: // edit device
			{
				// errs is still null on this path, so the form renders without error messages.
				buff.append(addEditForm(request,helper,type,devId,inst,errs));
				break;
			}
			
			// Any unrecognised action, including 0, shows the helper's summary; a null summary
			// sends the user back to the device list.
			case AbstractDeviceEditServlet.ACTION_CONTROL:
			default: 			
			{
				String control = helper.getSummaryHTML(inst);
				if (control != null)
				{
					buff.append(control);
				}
				else
				{
					response.sendRedirect("/devicemanager");
					break;
				}
				break;
			}
		}
		return buff.toString();

	}
	
	/**
	 * Builds a boxed two-column form that posts to the same URI with action ACTION_EDIT_DO, so
	 * submitting it runs the save branch of doEditAction. The helper adds its own fields after the
	 * hidden ones. With a testable driver, Save and Test are grouped in one inline list; otherwise
	 * only Save is added.
	 */
	private String addEditForm(HttpServletRequest request, AbstractHelper helper, String type, String devId, DeviceInstance inst, String errs)
	{
		Div div = new Div();
		div.setStyleClass("box");
		
		Form edit = new Form(request.getRequestURI(),"post");
		edit.setLayout(Form.LAYOUT_TWO_COLUMN);
	
		edit.addInput(new Input("action","hidden",String.valueOf(AbstractDeviceEditServlet.ACTION_EDIT_DO)));
		edit.addInput(new Input(AbstractDeviceEditServlet.PARAM_DEVICE_INST_ID,"hidden",inst.getId()));
		edit.addInput(new Input(AbstractDeviceEditServlet.PARAM_DEVICE_ID,"hidden",devId));
		edit.addInput(new Input(AbstractDeviceEditServlet.PARAM_DEVICE_TYPE,"hidden",type));
		edit.addInput(new Input(AbstractDeviceEditServlet.PARAM_ADD_PROPS,"hidden","true"));
		
		String retUrl = getLocalReturnUrl(request);
		if (retUrl != null)
		{
			edit.addInput(new Input(AbstractDeviceEditServlet.PARAM_RETURN_URL,"hidden",retUrl));
		}
		// Sets devId on the instance before the helper draws its fields, so the helper sees the
		// chosen device id.
		if ( inst != null && devId != null )
			inst.setDeviceId(devId);
			
		helper.getHTMLEditForm(inst,edit);
		
		Input save = new Input("Save","image");
		save.setSource(HTMLUtil.getImagePath() + "save.gif");
		
		DeviceManager mgr = DeviceManager.getInstance();

		BradeLorDriver driver = null;
		if ( devId != null )
		{
			driver = mgr.getDeviceDriver(devId);
		}
		else
		{
			driver = mgr.getDeviceDriver(inst.getDeviceId());
		}

		if ( driver != null && driver.canTest() )
		{
			Object[] buttons = new Object[1];
			UnorderedList ul = new UnorderedList();
			ul.setStyleClass("inline");
			ul.addItem(save);
			Input tst = new Input("dev.dotest","image");
			tst.setSource(HTMLUtil.getImagePath() + "test.gif");
			ul.addItem(tst);
			buttons[0] = ul;
			edit.addInput("",buttons);
		}
		else
		{
			edit.addInput("",save); 
		}
		div.addChild(edit);

		Div contain = new Div();
		
		// Only a named instance gets a header. errs is the HTML built by getErrors and sits above
		// the form box.
		if (inst.getName() != null && !inst.getName().equalsIgnoreCase(""))
			contain.addChild(new Header(2,"Edit Device - " + inst.getName()));
			
		if (errs != null)
			contain.addChild(errs);
			
		contain.addChild(div);
		
		return contain.toString();
	}

	
	/**
	* Return a DeviceTest web page.
	* @param request the HTTP request.
	* @param inst the device instance object.
	* @param driver the device driver that should run the test.
	* @return a web-page representing a summary of the test.
	*/
	protected Div getDeviceTest(HttpServletRequest request, DeviceInstance inst, BradeLorDriver driver, String type, String devId)
	{
		// Runs the driver's test synchronously while building the page; the returned string is
		// added to the page as is.
		String testresp = driver.doTest(inst);
		
		Div content = new Div();
				
		content.addChild(new Header(1,"Device Check - " + inst.getName()));
		content.addChild(testresp);
		
		UnorderedList ul = new UnorderedList();
		ul.setStyleClass("inline");
		
		Img ok = new Img(HTMLUtil.getImagePath() + "ok.gif", "Ok");
		String retUrl = getLocalReturnUrl(request);
		if (retUrl != null)
		{
			Anchor ret = new Anchor(retUrl,ok);
			ul.addItem(ret);
		}
		else
		{
			Anchor ret = new Anchor("/devicemanager",ok);
			ul.addItem(ret);		
		}
		
		// One HRef serves the Cancel, Retry and Edit links. Each later step overwrites only the
		// action (Retry also adds dev.dotest=true) and keeps the instance, return URL, device id
		// and type set here. Cancel's ACTION_REMOVE is handled by doCommonAction.
		HRef ref = new HRef(request.getRequestURI());
		ref.setQueryParam("action",AbstractDeviceEditServlet.ACTION_REMOVE);		
		ref.setQueryParam(AbstractDeviceEditServlet.PARAM_DEVICE_INST_ID,inst.getId());
		ref.setQueryParam(AbstractDeviceEditServlet.PARAM_RETURN_URL,retUrl);
		ref.setQueryParam(AbstractDeviceEditServlet.PARAM_DEVICE_ID,devId);
		ref.setQueryParam(AbstractDeviceEditServlet.PARAM_DEVICE_TYPE,type);
		Img can = new Img(HTMLUtil.getImagePath() + "cancel.gif", "Cancel");
		Anchor rem = new Anchor(ref,can);
		ul.addItem(rem);
		
		// redo test
		ref.setQueryParam("action",AbstractDeviceEditServlet.ACTION_DO_TEST);		
		ref.setQueryParam(AbstractDeviceEditServlet.PARAM_DO_TEST,String.valueOf(true));		
		Img retry = new Img(HTMLUtil.getImagePath() + "retry.gif", "Retry");	
		Anchor ra = new Anchor(ref,retry);
		ul.addItem(ra);

		// edit device
		ref.setQueryParam("action",AbstractDeviceEditServlet.ACTION_EDIT);		
		Img ed = new Img(HTMLUtil.getImagePath() + "edit.gif",	"Edit");
		Anchor ea = new Anchor(ref,ed);		
		ul.addItem(ea);

		content.addChild("<p>");
		content.addChild(ul);
		content.addChild("</p>");
		
		return content;
	}
	
	/**
	 * Builds the Properties and Remove icon links for one instance; both target /editdevice with
	 * the instance id and differ only in action (ACTION_EDIT, then ACTION_REMOVE).
	 */
	protected Span getDeviceActions(DeviceInstance inst)
	{
		Span sp = new Span();
		
		HRef ref = new HRef("/editdevice");
		ref.setQueryParam(PARAM_DEVICE_INST_ID,inst.getId());
		ref.setQueryParam("action",AbstractDeviceEditServlet.ACTION_EDIT);
		Img props = new Img(HTMLUtil.getImagePath() + "properties-sml.gif", "Properties");			
		Anchor aEdit = new Anchor(ref, props);
		
		ref.setQueryParam("action",AbstractDeviceEditServlet.ACTION_REMOVE);		
		Img rem = new Img(HTMLUtil.getImagePath() + "remove-sml.gif", "Remove");
		Anchor aRemove = new Anchor(ref, rem);
		
		sp.addChild(aEdit);
		sp.addChild(aRemove);
				
		return sp;
	}
	
	
	
	protected Integer doCommonAction(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		int action = 0;
		String actionStr = request.getParameter("action");
		if ( actionStr != null ) 
		{
			DeviceManager mgr = DeviceManager.getInstance();
			String instIdStr = null;
		
			// Integer.valueOf throws NumberFormatException for a non-numeric action, and it
			// propagates out of doAction.
			action = Integer.valueOf(actionStr).intValue();
			switch (action) 
			{
				// Scans and removals finish here, before any page content is built; every other
				// code is only returned.
				case AbstractDeviceEditServlet.ACTION_DEVICE_SCAN: // device scan
				{
					mgr.deviceScan();
					break;
				}
				case AbstractDeviceEditServlet.ACTION_REMOVE: // do remove device
				{
					instIdStr = request.getParameter(AbstractDeviceEditServlet.PARAM_DEVICE_INST_ID);
					// Without an instance id nothing is removed and no redirect is sent, so the
					// page renders as for an unhandled action.
					if ( instIdStr != null ) 
					{
						mgr.removeDeviceInstance(instIdStr);
						response.sendRedirect("/devicemanager");
					}					
					break;
				}
			}
		}
		// Example: action=-3 with dev.instid set removes the instance, redirects and still returns
		// -3; a request without an action parameter returns 0.
		return new Integer(action);
	}
		
	private static String getLocalReturnUrl(HttpServletRequest request)
	{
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
	
	protected String getDoTest(HttpServletRequest request)
	{
		// Uses the same ".x" convention as the image Test button; returns null when Test was not
		// clicked.
		return request.getParameter(AbstractDeviceEditServlet.PARAM_DO_TEST + ".x");
	}
	
	protected String getErrors(DeviceUpdateDetails retState)
	{
		// Wraps each message in its own errortext paragraph. An empty message list gives an empty
		// string, which is not null, so addEditForm still adds it.
		StringBuffer buff = new StringBuffer();
		List msgs = retState.getMsgs();
		Iterator iter = msgs.iterator();
		while(iter.hasNext())
		{
			String err = (String) iter.next();
			buff.append("<p class=\"errortext\">").append(err).append("</p>");
		}
		return buff.toString();
	}
}
