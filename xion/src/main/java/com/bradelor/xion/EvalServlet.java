/*
 * Shows an evaluation registration page or, once an evaluation id exists, checks the license and
 * redirects home. doAction runs submitEvalParams only for the "geteval" action and returns its
 * error list. getContent places that list in the template context as "errs" along with the stored
 * id and the application name.
 */
package com.bradelor.xion;

import java.io.IOException;
import java.util.List;

import org.bradelor.bundle.cm.ConfUtil;
import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.utils.html.HTTPContext;
import org.bradelor.utils.html.skin.Skin;
import org.webmacro.Context;
import org.webmacro.Template;

public class EvalServlet extends AbstractServerUtils {

	private static final String ALIAS="/";
	
	private static final String TEMPLATE_EVAL_REG="/evalregister.wm";
	
	private static final String VARIABLE_ERRS="errs";	
	
	public EvalServlet(){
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
		return "Evaluation Registration";
	}

	@Override
	protected String getContent(HTTPContext context, Object actionRes)
			throws IOException {
		try{
			Template template;
			Context wmcontext = getContext();
			Skin skin=HTMLUtil.getSkin(context.getRequest());
	        if(skin!=null){
	            String urlalias=skin.getPath();
	            wmcontext.put("basepath","/skin"+urlalias);
	            
	        }
			
			// Both values are read from the com.bradelor.xion configuration; evl decides whether
			// registration is still needed.
			String evil = ConfUtil.getProperty("com.bradelor.xion", "evl");                        
			String id = ConfUtil.getProperty("com.bradelor.xion", "id");
			wmcontext.put("genid",id);
			wmcontext.put("application","com.bradelor.xion");
			wmcontext.put(VARIABLE_ERRS,actionRes);
			// No eval id and no errors shows the form; an eval id with no errors leads to a
			// license check and a redirect; any errors re-show the form.
			if(evil==null && actionRes==null){
				//No eval id. Lets generate one and present a registration form
				template = getTemplate("./skins"+TEMPLATE_EVAL_REG);
			}else if(actionRes==null){
				XIONActivator.checkLicense(XIONActivator.getContext());
				context.getResponse().sendRedirect("/");
				return null;
			}else{
				template = getTemplate("./skins"+TEMPLATE_EVAL_REG);
			}
			return template.evaluateAsString(wmcontext);
		}catch(Exception e){
			m_logger.warn("Failed to setup eval view", e);
			return "";			
		}
	}

	@Override
	protected Object doAction(HTTPContext context, String actionStr)
			throws IOException {
		String action = actionStr;
		List errs=null;
		// Matching is case-insensitive; other actions return null, which getContent treats as "no
		// errors".
		if (action != null && action.equalsIgnoreCase("geteval")) {
			errs = submitEvalParams();
		}
		return errs;		
	}

}
