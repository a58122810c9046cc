package org.bradelor.utils.html;

/**
 * A class for centralising constants used in WebMacro templates and core java servlet classes
 */
public interface TemplateConstants {

    public static String VARIABLE_MENU_SITE = "site";
    public static String VARIABLE_MENU_MAIN = "main";

    /**
     * Keys under which SimplePageBuilder puts values into the template context. The page template
     * must use these exact names.
     */
    public static String VARIABLE_TITLE     = "title";
    public static String VARIABLE_SCRIPTS   = "scripts";
    public static String VARIABLE_MENUS     = "menus";
    public static String VARIABLE_CONTENT   = "content";
    public static String VARIABLE_BASPATH   = "basepath";

    public static String TEMPLATE_PAGE      = "page.wm";
}
