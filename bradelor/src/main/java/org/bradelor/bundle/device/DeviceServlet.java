/*
 * Serves device-manager data as XML over HTTP. Each GET or POST reads up to four request
 * parameters, picks one DeviceManager query and writes its result as text/xml. Parameters are
 * checked in a fixed order: list first, then type, device id and instance id, so only the first
 * one present is used. An unknown list value, or no parameter at all, yields an error element
 * instead of an empty body.
 */
package org.bradelor.bundle.device;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceServlet
    extends HttpServlet
{

    public static final String ALIAS = "/devices";

    public static final String PARAM_LIST = "list";
    public static final String LIST_DEVICES = "devices";
    public static final String LIST_TYPES = "types";
    public static final String LIST_INSTANCES = "instances";
    public static final String LIST_DRIVERS = "drivers";
    public static final String LIST_HELPERS = "helpers";

    public static final String PARAM_TYPE = "type";

    public static final String PARAM_DEVICEID = "deviceid";

    public static final String PARAM_INSTANCEID = "instid";

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // GET is handled exactly like POST, so the same parameters work from a plain URL.
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {

        DeviceManager mgr = DeviceManager.getInstance();

        String content = null;
        // get parameters
        String listStr = request.getParameter(PARAM_LIST);
        String typeStr = request.getParameter(PARAM_TYPE);
        String devidStr = request.getParameter(PARAM_DEVICEID);
        String instidStr = request.getParameter(PARAM_INSTANCEID);

        // The list value is matched case-insensitively, so ?list=Types selects getDeviceTypesXML.
        // A value matching none of the five names leaves content null and falls through to the
        // error reply.
        if (listStr != null)
        {

            // get list of something
            if (listStr.equalsIgnoreCase(LIST_DEVICES))
            {
                content = mgr.getDeviceListXML();
            }
            else if (listStr.equalsIgnoreCase(LIST_TYPES))
            {
                content = mgr.getDeviceTypesXML();
            }
            else if (listStr.equalsIgnoreCase(LIST_INSTANCES))
            {
                content = mgr.getDeviceInstancesXML();
            }
            else if (listStr.equalsIgnoreCase(LIST_DRIVERS))
            {
                content = mgr.getDeviceDriversXML();
            }
            else if (listStr.equalsIgnoreCase(LIST_HELPERS))
            {
                content = mgr.getDeviceHelpersXML();
            }
        }
        else if (typeStr != null)
        {
            // get device info by type
            content = mgr.getDeviceByTypeXML(typeStr);

        }
        else if (devidStr != null)
        {
            // get device info by device id
            content = mgr.getDeviceInfoXML(devidStr);

        }
        else if (instidStr != null)
        {
            // get device instance by id
            content = mgr.getDeviceInstanceXML(instidStr);

        }

        response.setContentType("text/xml");

        // This covers both an unmatched request and a DeviceManager query that returned null, such
        // as a lookup by an id it does not know.
        if (content == null)
        {
            content = "<error>No results</error>";
        }

        PrintWriter out = response.getWriter();
        out.print(content);
        // Flushing pushes the XML to the client before the method returns.
        out.flush();

    }
}
