/*
 * Serves a preferences page with two forms, one for the sunrise/sunset location and one for the
 * skin name, and both post back to the same URI. doAction reads the posted action number and
 * passes the request to savePrefs or setSkin, which store values through ConfUtil properties and
 * return error strings, or null. getContent takes an action result and shows any error strings in
 * it through getErrors, above the forms. The form fields are pre-filled from SunTrigger's current
 * location and the stored skin name.
 */
package com.bradelor.xion;

import com.bradelor.bundle.event.SunTrigger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.bradelor.bundle.cm.ConfUtil;
import org.bradelor.bundle.html.HTMLService;
import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.utils.html.AbstractPageServlet;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Form;
import org.bradelor.utils.html.HTTPContext;
import org.bradelor.utils.html.Header;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.suntimes.SunTimesUtil;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class PrefsServlet extends AbstractPageServlet {
	
	public static final String PARAM_ACTION="action";
	
	/**
	 * Action numbers set by the hidden action fields of getEditHTML: 1 comes from the location
	 * form and 2 from the skin form.
	 */
	public static final int ACTION_SAVE=1;
	public static final int ACTION_SET_SKIN=2;
	public static final String ALIAS="/prefs";
	
	private static final String PARAM_SKIN_NAME="skinname";
	
	
	/**
	 * Parses the action parameter as an integer and returns the chosen handler's error list. With
	 * no action, or a number other than 1 or 2, it returns null. A non-numeric value makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	protected Object doAction(HTTPContext context,String actionStr) throws IOException{
		HttpServletRequest req=context.getRequest();
		List errors=null;
		if (actionStr!=null){
			int action=Integer.valueOf(actionStr).intValue();
			switch(action){
			case ACTION_SAVE:
				errors=savePrefs(req);
				break;
			case ACTION_SET_SKIN:
				errors=setSkin(req);
				break;
			}
		}
		return errors;
	}

	/**Sets the skin, e.g. /prefs?action=2&skinname=autumn
	 */
	private List setSkin(HttpServletRequest req) {
		List errs=null;
		String name=req.getParameter(PARAM_SKIN_NAME);
		if (name!=null){
			// Skins are looked up under a skins directory relative to the process working
			// directory, so skinname=autumn resolves to ./skins/autumn.
			File skinsDir=new File("./skins");
			File newskin=new File(skinsDir,name);
			// The canonical-path check rejects names that leave ./skins, such as ../conf, even
			// when that path exists.
			if (newskin.exists() && isWithinDir(skinsDir,newskin)){
				File skinfo=new File(newskin,"skinfo.xml");
				if (skinfo.exists()){
					// The property is written first, and then the HTML service is reinitialised if
					// one is registered. With no registered service, only the stored name changes.
					ConfUtil.setProperty("org.bradelor.bundle.html","hub.skin.name",name);
					BundleContext context=XIONActivator.getContext();
					ServiceReference ref=context.getServiceReference(HTMLService.class.getName());
					if (ref!=null){
						HTMLService svc=(HTMLService)context.getService(ref);
						svc.initialise();
					}					
				}
				else{
					errs=new ArrayList();
					errs.add("Skinfo file not found");
				}
			}
			else{
				errs=new ArrayList();
				errs.add("Skin directory not found");
			}
		}
		else{
			errs=new ArrayList();
			errs.add("No skinname directory set");
		}
		return errs;
	}

	/**
	 * The trailing separator keeps sibling directories out: with base /app/skins, the path
	 * /app/skinsold/x does not start with /app/skins/ and is rejected. The base itself
	 * (skinname=.) also fails, because its canonical path has no trailing separator. An
	 * IOException while resolving either path counts as outside.
	 */
	private static boolean isWithinDir(File base,File file){
		try{
			String basePath=base.getCanonicalPath()+File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e){
			return false;
		}
	}

	/**
	 * Builds a level-1 heading, then the error block if actionRes holds messages, then the edit
	 * forms inside a Div named content.
	 */
	protected String getContent(HTTPContext context,Object actionRes) throws IOException{
		HttpServletRequest req=context.getRequest();
		Div content=new Div();
		content.addChild(new Header(1,"Preferences"));
		Div innerContent=new Div("content");
		Div errs=getErrors(actionRes);
		if (errs!=null)
			content.addChild(errs);		
		innerContent.addChild(getEditHTML(req));
		content.addChild(innerContent);
		return content.toString();
	}

	/**
	 * Returns null when errors is null, not a List, or empty, and getContent then adds nothing.
	 * Otherwise each element, which must be a String, becomes its own paragraph.
	 */
	private Div getErrors(Object errors) {
		Div err=null;
		if (errors!=null && List.class.isAssignableFrom(errors.getClass()) && ((List)errors).size()>0){
			err=new Div();
			Iterator iter=((List)errors).iterator();
			while (iter.hasNext()){
				String errMsg=(String)iter.next();
				err.addChild("<p>");
				err.addChild(errMsg);
				err.addChild("</p>");
			}
		}
		return err;
	}

	public String[] getScripts() {
		return null;
	}

	public String getAlias() {
		return ALIAS;
	}

	protected String getTitle() {
		return "Preferences";
	}
	
	

	/**
	 * Renders two forms that post to the request URI. The first sends latdegs, latdir, londegs and
	 * londir with action 1. The second sends skinname with action 2 and is pre-filled with the
	 * stored skin, or default when none is set. Between the heading and the first form, the next
	 * sunrise and sunset are computed from SunTrigger's current coordinates.
	 */
	public String getEditHTML(HttpServletRequest req){
		Div content=new Div("box");
		content.addChild(new Header(2,"Sunrise/Sunset Details"));
		Div formDiv=new Div();
		Form form=new Form(req.getRequestURI(),"post");
		form.setLayout(Form.LAYOUT_TWO_COLUMN);
		Object[] lat=getLatitudeInputs();
		form.addInput("Latitude",lat);
		Object[] lon=getLongitudeInputs();
		form.addInput("Longitude",lon);
		Input save=new Input("Save","image","Save");
		save.setSource(HTMLUtil.getImagePath()+"save.gif");

		form.addInput("",save);
		form.addInput(new Input(PARAM_ACTION,"hidden",ACTION_SAVE));
		formDiv.addChild(form);
		Div valsDiv=new Div();
		valsDiv.addChild("<p><b>Next sunrise: ");
		valsDiv.addChild(SunTimesUtil.getSunTime(true,SunTrigger.getLongitude(),SunTrigger.getLattitude()));
		valsDiv.addChild("</b></p><p><b>");
		valsDiv.addChild("Next sunset: ");
		valsDiv.addChild(SunTimesUtil.getSunTime(false,SunTrigger.getLongitude(),SunTrigger.getLattitude()));
		valsDiv.addChild("</b></p>");
		content.addChild(valsDiv);
		content.addChild(formDiv);
		content.addChild(new Header(2,"Skin"));
		String curSkin=ConfUtil.getProperty("org.bradelor.bundle.html","hub.skin.name");
		if (curSkin==null)
			curSkin="default";
		Form form2=new Form(req.getRequestURI(),"post");
		form2.setLayout(Form.LAYOUT_TWO_COLUMN);
		form2.addInput(new Input(PARAM_ACTION,"hidden",ACTION_SET_SKIN));
		form2.addInput("Skin",new Input(PARAM_SKIN_NAME,"text",curSkin));
		Input save2=new Input("Save","image","Save");
		save2.setSource(HTMLUtil.getImagePath()+"save.gif");
		form2.addInput("",save2);
		content.addChild(form2);
		
		return content.toString();
	}



	/**
	 * Nothing is stored unless all four fields are present and neither degrees field is empty.
	 * The values are saved as the submitted strings, without range checks. On success the list is empty rather than null.
	 */
	public List savePrefs(HttpServletRequest req){
		List errors=new ArrayList();
		String latDegs=req.getParameter("latdegs");
		String latDir=req.getParameter("latdir");
		String lonDegs=req.getParameter("londegs");
		String lonDir=req.getParameter("londir");
		// Only the degrees fields are trimmed and checked for content. The direction fields only
		// have to be present.
		if (latDegs!=null && lonDegs!=null && latDir!=null && lonDir!=null
				&& latDegs.trim().length()>0 && lonDegs.trim().length()>0){
			ConfUtil.setProperty("com.bradelor.event","latdegs",latDegs);
			ConfUtil.setProperty("com.bradelor.event","latdir",latDir);
			ConfUtil.setProperty("com.bradelor.event","londegs",lonDegs);
			ConfUtil.setProperty("com.bradelor.event","londir",lonDir);
		}
		else{
			errors.add("You must give a longitude and latitude");
		}
		return errors;
	}
	
	
	
	/**
	 * Returns six items for one form row, alternating inputs and label strings: the degrees box,
	 * the east radio and the west radio. The degrees box accepts at most two characters. The east
	 * radio is checked only when the stored direction is exactly east, and any other value checks
	 * west.
	 */
	private Object[] getLongitudeInputs(){
		Object[] objs=new Object[6];
		Input degs=new Input("londegs","text",SunTrigger.getLongitudeString());
		degs.setMaxlength(2);
		degs.setSize(2);
		String dir=SunTrigger.getLongitudeDirString();
		Input est=new Input("londir","radio","east");
		Input wst=new Input("londir","radio","west");
		if (dir.equals("east")){
			est.setChecked(true);
			
		}
		else
			wst.setChecked(true);
		objs[0]=degs;
		objs[1]="degrees ";
		objs[2]=est;
		objs[3]="east ";
		objs[4]=wst;
		objs[5]="west ";
		return objs;
	}

	
	/**
	 * Uses the same layout as getLongitudeInputs for latitude. North is checked only when the
	 * stored direction is exactly north, and south is checked otherwise.
	 */
	private Object[] getLatitudeInputs() {
		Object[] objs=new Object[6];
		Input degs=new Input("latdegs","text",SunTrigger.getLattitudeString());
		degs.setMaxlength(2);
		degs.setSize(2);
		String dir=SunTrigger.getLattitudeDirString();
		Input nrth=new Input("latdir","radio","north");
		Input sth=new Input("latdir","radio","south");
		if (dir.equals("north")){
			nrth.setChecked(true);
			
		}
		else
			sth.setChecked(true);
		objs[0]=degs;
		objs[1]="degrees ";
		objs[2]=nrth;
		objs[3]="north ";
		objs[4]=sth;
		objs[5]="south ";
		return objs;
	}
}
