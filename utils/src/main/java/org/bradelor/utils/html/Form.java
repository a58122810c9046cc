/*
 * Builds a form element whose inputs and headers become direct children by default. After
 * setLayout(LAYOUT_TWO_COLUMN), each add call instead creates one table row, with the caption in
 * the first column and the inputs in the second. setLayout must come before the content it should
 * lay out; anything added earlier stays outside the table.
 */
package org.bradelor.utils.html;

public class Form
	extends Element
{
	public static final int LAYOUT_TWO_COLUMN = 1;

	public static final String FORM = "form";
	public static final String ACTION_ATT = "action";
	public static final String METHOD_ATT = "method";
	public static final String ENCTYPE_ATT = "enctype";
	public static final String POST = "post";
	public static final String GET = "get";
	public static final String MULTIPART_TYPE = "multipart/form-data";

	/**
	 * Stays null until the two-column layout is chosen, and every add method branches on it.
	 */
	private Table m_table = null;

	public Form(String action, String method)
	{
		super(FORM);

		setAction(action);
		setMethod(method);
	}

	public void setIsMultipart()
	{
		addAttribute(ENCTYPE_ATT, MULTIPART_TYPE);
	}

	private void setMethod(String method)
	{
		addAttribute(METHOD_ATT, method);
	}

	private void setAction(String action)
	{
		addAttribute(ACTION_ATT, action);
	}

	public void setLayout(int layout)
	{
		// Unknown layout values are ignored. A second LAYOUT_TWO_COLUMN call adds another table,
		// and later rows go into that new one.
		switch (layout)
		{
			case LAYOUT_TWO_COLUMN :
				m_table = new Table();
				addChild(m_table);
				break;
		}
	}

	public void addHeader(int size, String text)
	{
		if( m_table != null)
		{
			Table.Row r = m_table.addRow();
			Element col = r.addColumn(new Header(size, text));
			// The header cell spans both columns, so it sits above the caption and input pairs.
			col.addAttribute("colspan", "2");
		}
		else
			addChild(new Header(size, text));
	}

	public void addInput(String caption, Input input)
	{
		// Without a table, the caption is dropped and only the input is added.
		if( m_table != null )
		{
			Table.Row row = m_table.addRow();
			row.addColumn(caption);
			row.addColumn(input);
		}
		else
			addInput(input);
	}

	public void addInput(String caption, Object[] inputs)
	{
		if( m_table != null )
		{
			Table.Row row = m_table.addRow();
			row.addColumn(caption);
			Element col2 = row.addColumn();
			for (int i = 0; i < inputs.length; i++)
			{
				col2.addChild(inputs[i]);
			}
		}
		else
		{
			// Without a table, the caption is dropped and each input becomes a direct child of the
			// form, in array order.
			for (int i = 0; i < inputs.length; i++)
			{
				addChild(inputs[i]);
			}
		}
	}

	public void addInput(Input input)
	{
		addChild(input);
	}
}
