/*
 * Builds an HTML table whose head, foot and body sections are created up front, so header rows go
 * into thead and data rows into tbody. Callers add rows through Table and then fill cells through
 * the returned Row, which wraps each value in a th or td element.
 */
package org.bradelor.utils.html;

/**
 * Generic class to represent an HTML table tag
 * 
 */
public class Table extends Element {

    public static final String TABLE = "table";
    public static final String ROW = "tr";
    public static final String COLUMN = "td";
    public static final String HEADING = "th";
    public static final String TBODY = "tbody";
    public static final String THEAD = "thead";
    public static final String TFOOT = "tfoot";

    Element m_tbody = null;
    Element m_thead = null;
    Element m_tfoot = null;

    /**
     * The three sections are created and attached once here. Every later row method appends to one
     * of them rather than to the table itself.
     */
    public Table() {
        super(Table.TABLE);
        m_thead = new Element(Table.THEAD);
        m_tfoot = new Element(Table.TFOOT);
        m_tbody = new Element(Table.TBODY);
        addChild(m_thead);
        addChild(m_tfoot);
        addChild(m_tbody);
    }

    //Methods for table body
    public void addBodyStyleClass(String style) {
        m_tbody.setStyleClass(style);
    }
    public void addBodyAttribute(String name, String value) {
        m_tbody.addAttribute(name, value);
    }

    //Methods for table head
    public void addHeadStyleClass(String style) {
        m_thead.setStyleClass(style);
    }
    public void addHeadAttribute(String name, String value) {
        m_thead.addAttribute(name, value);
    }

    /**
     * Appends an empty row to tbody and returns it, so the caller can add cells with the Row
     * methods.
     */
    public Row addRow() {
        final Row row = new Row();
        m_tbody.addChild(row);
        return row;
    }

    public Row addHeaderRow() {
        final Row row = new Row();
        m_thead.addChild(row);
        return row;
    }

    /**
     * Each heading string becomes one th cell in a new row inside thead. An empty array gives an
     * empty header row, and a null array throws on headings.length.
     */
    public Element setHeadings(final String[] headings) {
        final Element row = addHeaderRow();
        for (int i = 0; i < headings.length; i++) {
            final Element col = new Element(Table.HEADING);
            col.addChild(headings[i]);
            row.addChild(col);
        }
        return row;
    }

    /**
     * Values become td cells in array order; for example {"a", 3} gives a row with two cells,
     * holding "a" and 3.
     */
    public Row addRow(final Object[] values) {
        final Row row = addRow();
        for (int i = 0; i < values.length; i++) {
            final Element col = new Element(Table.COLUMN);
            col.addChild(values[i]);
            row.addChild(col);
        }
        return row;
    }

    /**
     * Nested class to represent an HTML table row.
     * 
     */
    public class Row extends Element {

        /**
         * Row is an inner class tied to its Table. Its constructor is protected, so rows normally
         * come from addRow or addHeaderRow.
         */
        protected Row() {
            super(Table.ROW);
        }

        public Element addColumn() {
            final Element col = new Element(Table.COLUMN);
            addChild(col);
            return col;
        }

        public Element addColumn(Object obj) {
            final Element col = new Element(Table.COLUMN);
            addChild(col);
            col.addChild(obj);
            return col;
        }

        /**
         * The int is turned into its decimal text before it is added; for example 42 becomes the
         * cell text "42".
         */
        public Element addColumn(int obj) {
            final Element col = new Element(Table.COLUMN);
            addChild(col);
            col.addChild(String.valueOf(obj));
            return col;
        }

        public Element addHeading() {
            final Element col = new Element(Table.HEADING);
            addChild(col);
            return col;
        }

    }
}
