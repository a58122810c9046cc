/*
 * Builds an HTML textarea form field named by the caller, with optional initial text added as its
 * child and optional rows and cols size attributes.
 */
package org.bradelor.utils.html;

/**
 * Class to inplement a textarea
 * 
 */
public class TextArea extends Input {

    public static final String TEXTAREA = "textarea";
    public static final String ROWS     = "rows";
    public static final String COLS     = "cols";

    public TextArea(String name) {
        super(TextArea.TEXTAREA);
        setName(name);
    }

    public TextArea(String name, String value) {
        this(name);
        addChild(value);
    }

    /**
     * Sizes are stored as decimal strings, so rows 5 and cols 40 set the attribute values "5" and
     * "40".
     */
    public TextArea(String name, String value, int rows, int cols) {
        this(name,value);
        setRows(rows);
        setCols(cols);
    }

    private void setCols(int cols) {
        addAttribute(TextArea.COLS,String.valueOf(cols));
    }

    private void setRows(int rows) {
        addAttribute(TextArea.ROWS,String.valueOf(rows));
    }

}
