/*
 * Renders the edit page for one device instance, identified by the dev.instid request parameter.
 * getContent reads the action code handed in as actionRes, then getControl looks up the instance
 * and its helper through DeviceManager and builds the page body with doEditAction. A missing id,
 * an unknown instance or a missing helper redirects to /devicemanager instead.
 */
package org.bradelor.bundle.device;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bradelor.utils.html.HTTPContext;

public class EditDeviceServlet
    extends AbstractDeviceEditServlet
{
    public static final String ALIAS = "/editdevice";

    protected String getTitle()
    {
        return "Edit Device";
    }

    protected String getContent(HTTPContext context, Object actionRes)
        throws IOException
    {

        // add local menu
        addMenuGroup(DeviceHTMLUtil.getLocalMenu());

        String control = null;
        HttpServletRequest request = context.getRequest();
        HttpServletResponse response = context.getResponse();

        String instIdStr = request.getParameter("dev.instid");

        // Without an id nothing can be edited, so control stays null and the caller receives null
        // as content alongside the redirect.
        if (instIdStr == null)
        {
            response.sendRedirect("/devicemanager");
        }
        else
        {
            // The action defaults to 0 when actionRes is null or is not an Integer.
            int action = 0;
            if (actionRes != null && Integer.class.isAssignableFrom(actionRes.getClass()))
            {
                action = ((Integer) actionRes).intValue();
            }
            control = getControl(request, response, instIdStr, action);
        }

        // return
        return control;
    }

    private String getControl(HttpServletRequest request, HttpServletResponse response, String instId, int action)
        throws IOException
    {

        StringBuffer buff = new StringBuffer();
        DeviceManager mgr = DeviceManager.getInstance();

        DeviceInstance inst = mgr.getDeviceInstance(instId);

        if (inst != null)
        {
            // next, get the helper for this instance

            AbstractHelper helper = mgr.getDeviceHelper(inst.getDeviceId());

            if (helper != null)
            {
                buff.append(doEditAction(request, response, action, mgr, inst, helper, null, null));
            }
            else
            {
                response.sendRedirect("/devicemanager");
            }
        }
        else
        {
            response.sendRedirect("/devicemanager");
        }

        // In both redirect branches the buffer stays empty, so an empty string is returned here
        // rather than null.
        return buff.toString();
    }

    public String[] getScripts()
    {
        return null;
    }

    public String getAlias()
    {
        return null;
    }

}
