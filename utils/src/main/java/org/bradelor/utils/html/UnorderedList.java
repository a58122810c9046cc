/*
 * Builds an HTML ul element whose items are li elements, each holding nothing, a child element or
 * a text string.
 */
package org.bradelor.utils.html;

/**
 * Generic class to represent an HTML unordered list
 * 
 */
public class UnorderedList extends Element {
    public static final String UL = "ul";
    public static final String LI = "li";

    public UnorderedList() {
        super(UnorderedList.UL);
    }

    /**
     * Both other overloads build on this one: it appends a new empty li and returns it for
     * filling.
     */
    public Element addItem() {
        Element li = new Element(UnorderedList.LI);
        addChild(li);
        return li;
    }
    
    public Element addItem(Element elem) {
        Element li = addItem();
        li.addChild(elem);
        return li;
    }

    public Element addItem(String text) {
        Element li = addItem();
        li.addChild(text);
        return li;
    }

}
