package org.bradelor.utils.html;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.bundle.html.MenuService;
import org.bradelor.utils.html.skin.Skin;
import org.webmacro.Context;
import org.webmacro.InitException;
import org.webmacro.Template;
import org.webmacro.WM;
import org.webmacro.WebMacro;

/**
 * A class to provide a means of wrapping simple html content
 * in a template and render it to the response stream
 */
public class SimplePageBuilder implements TemplateConstants {

    private static final Log m_logger = LogFactory.getLog(SimplePageBuilder.class);

    private Skin     m_skin     = null;
    private String   m_title    = null;
    private String   m_content  = null;
    private String[] m_scripts  = null;
    protected Menu   m_menu     = new Menu();

    /**
     * Shared by all builders. If WM construction throws InitException it stays null, and build
     * then fails inside its try block.
     */
    private static WebMacro m_wm    = null;
    static {
        try {
            m_wm = new WM();
        } catch (InitException e) {
            m_logger.fatal("Failed to start the template engine", e);
        }
    }

    /**
     * A cnstructor that use the HttpServletRequest to determine what's
     * skin we are using.
     * @param request
     */
    public SimplePageBuilder(HttpServletRequest request) {
        // The skin is resolved once, from the request given here. The request passed to build is
        // not used to choose it.
        m_skin = HTMLUtil.getSkin(request);
    }

    /**
     * Sets the title for the page
     * @param title
     */
    public void setTitle(String title) {
        m_title = title;
    }

    /**
     * Sets the content for the page
     * @param content
     */
    public void setContent(String content) {
        m_content = content;
    }

    /**
     * Sets the scripts for the page
     * @param scripts
     */
    public void setScripts(String[] scripts) {
        m_scripts = scripts;
    }


    public void addMenuGroup(MenuGroup mg) {
        m_menu.addMenuGroup(mg);
    }

    /**
     * Render the page to the output sream of the response
     * @param request The HttpServletRequest object
     * @param response The HttpServletResponse object
     * @return null when the page is written, else an error message markup
     */
    public String build(HttpServletRequest request,HttpServletResponse response) {
        try {
            String dirpath = m_skin.getPhysicalDir();
            // Path is the skin's physical dir, a separator and page.wm, e.g. "/opt/hub/default"
            // gives "/opt/hub/default/page.wm".
            Template t = m_wm.getTemplate(dirpath + File.separator+ TEMPLATE_PAGE);
            Context context = m_wm.getContext();
            // Base path is "/skin" followed by the skin path, e.g. "/skin/default".
            context.put(TemplateConstants.VARIABLE_BASPATH,
                               new StringBuffer("/skin")
                               .append(m_skin.getPath()).toString());
            context.put(TemplateConstants.VARIABLE_MENUS,getMenuObjects());
            context.put(TemplateConstants.VARIABLE_SCRIPTS,m_scripts);
            context.put(TemplateConstants.VARIABLE_TITLE,m_title);
            context.put(TemplateConstants.VARIABLE_CONTENT,m_content);
            PrintWriter out = response.getWriter();
            out.println(t.evaluateAsString(context));
            out.flush();
            return null;
        } catch (Exception e) {
            m_logger.fatal("Failed to build the page", e);
        }
        return "<p>There was an error building the page</p>";
    }

    /**
     * Each call puts the "site" group into m_menu, in place of the one an earlier build put there.
     */
    private Menu getMenuObjects() {
        MenuService service = MenuService.getInstance();
        List siteItems   = service.getSiteWideMenuItems();
        if (siteItems != null) {
            MenuGroup mg = new MenuGroup();
            mg.setGroupname(VARIABLE_MENU_SITE);
            mg.setItems(siteItems);
            m_menu.addMenuGroup(mg);
        }
        return m_menu;
    }
}
