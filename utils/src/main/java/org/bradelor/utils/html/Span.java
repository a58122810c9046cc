/*
 * Builds an HTML span element, optionally with a style class, and lets callers set its id
 * attribute through the inherited attribute methods.
 */
package org.bradelor.utils.html;

/**
 * 
 * Generic class to represent an HTML Span tag
 * 
 */
public class Span extends Element {

    public Span() {
        super(Span.SPAN);
    }

    public Span(String styleClass) {
        super(Span.SPAN);
        setStyleClass(styleClass);
    }

    public static final String SPAN = "span";
    public static final String ID_ATT = "id";

    public void setId(String id) {
        addAttribute(ID_ATT, id);
    }
}
