package org.bradelor.utils.html.skin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A bean for configuration of skins for displaying HTML
 * in web environments
 */
public class Skin {

    private int    type      = 1;
    private String path      = null;
    private List   headers   = new ArrayList();
    private List   parameters   = new ArrayList();

    /**
     * DO NOT SET THIS VALUE - IT IS SET AT RUN TIME BY THE
     * OWNING SKINFO.
     */
    private transient Skinfo m_parent = null;

    /**
     * @return
     */
    public List getHeaders() {
        return headers;
    }

    /**
     * @param headers
     */
    public void setHeaders(List headers) {
        this.headers = headers;
    }

    /**
     * @return
     */
    public List getParameters() {
        return parameters;
    }

    /**
     * @param parameters
     */
    public void setParameters(List parameters) {
        this.parameters = parameters;
    }

    /**
     * @return
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return
     */
    public int getType() {
        return type;
    }

    /**
     * @param type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Evaluates a HTTP request to see if this skin is applicable
     * @param request the request
     * @return true if this skin is applicable to this request 
     */
    public boolean checkMatch(HttpServletRequest request) {
        //First check headers
        if (headers != null && headers.size() > 0) {
            Iterator iter = headers.iterator();
            while (iter.hasNext()) {
                Header hdr = (Header)iter.next();
                String headerVal = request.getHeader(hdr.getName());
                String value = hdr.getValue();
                // "*" matches when the header is present with any value. Otherwise the test is a
                // case-insensitive substring, e.g. "mobile" matches "Mozilla/5.0 (Mobile)".
                if (value.equals("*") && headerVal != null) {
                    return true;
                }
                else if (headerVal != null && headerVal.toLowerCase().indexOf(value.toLowerCase()) > -1) {
                    return true;
                }
            }
        }

        //Then check parameters
        if (parameters != null && parameters.size() > 0) {
            Iterator iter = parameters.iterator();
            while (iter.hasNext()) {
                Parameter prm = (Parameter)iter.next();
                String prmVal = request.getParameter(prm.getName());
                String value = prm.getValue();
                if (value.equals("*") && prmVal != null) {
                    return true;
                }
                else if (prmVal != null && prmVal.toLowerCase().indexOf(value.toLowerCase()) > -1) {
                    return true;
                }
            }
        }

        // No rules, or no matching rule, means this skin does not apply.
        return false;
    }

    public void setSkinfo(Skinfo parent) {
        m_parent = parent;
    }

    public String getPhysicalDir() {
        // Requires setSkinfo, which Skinfo.getSkin calls. No separator is added, e.g. "/opt/skins"
        // and "/mobile" give "/opt/skins/mobile".
        return m_parent.getPhysicalDir() + getPath();
    }
}
