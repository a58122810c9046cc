/*
 * Builds an HTML floorplan view: a background image with one absolutely positioned div per device
 * instance. Inline script registers each div with the page's drag-and-drop script and moves it
 * relative to the floorplan's origin. getHTML uses this for every DeviceManager instance, fixed in
 * place and with status tooltips; getFloorplan can also add a show/hide selector table and allow
 * dragging. addDeviceNode appends script and markup for one instance to the shared scriptStr,
 * fplayer and selTable, so these are created before the loop and the script is closed after it.
 */
package org.bradelor.bundle.device;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bradelor.bundle.html.HTMLModule;
import org.bradelor.bundle.html.HTMLUtil;
import org.bradelor.device.model.DeviceInfo;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Header;
import org.bradelor.utils.html.Img;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Table;
import org.bradelor.utils.html.skin.Skin;

public class FloorplanHTMLModule
    implements HTMLModule
{
	public FloorplanHTMLModule()
	{
		super();
	}

	public String getName()
	{
		return "floorplan";
	}

	public String getHTML(Map params, Skin skin)
	{
		// get device for state
		DeviceManager mgr = DeviceManager.getInstance();
		List devs = mgr.getDeviceInstances();
		if (devs != null)
		{
			return getFloorplan(devs, false, true, true);
		}
		else
		{
			return "";
		}
	}

	/**
	 * showSelecta adds the radio selector table, fixed turns dragging off, and statustips adds
	 * hover status text and loads the tooltip script.
	 */
	public static String getFloorplan(List devs, boolean showSelecta, boolean fixed, boolean statustips)
	{
		// add dd
		DeviceManager mgr = DeviceManager.getInstance();
		Div content = new Div();

		content.addChild(new Header(3, "Floorplan"));

		Div fplayer = new Div();

		// add background image
		Div backdiv = new Div();
		backdiv.addAttribute("id", "floorplan");
		String bystyle = "position: relative;";
		backdiv.addAttribute("style", bystyle);

		Img fp = new Img("/skin/floorplan.gif", "Floorplan");
		backdiv.addChild(fp);
		fplayer.addChild(backdiv);

		content.addChild(fplayer);

		StringBuffer scriptStr = new StringBuffer();
		// The floorplan element is registered first so its x and y can be read into fpx and fpy,
		// which every device moveTo call below offsets from.
		scriptStr
				.append("<script type=\"text/javascript\"><!--\r\nSET_DHTML(CURSOR_MOVE, TRANSPARENT, \"floorplan\"+SCALABLE+RESET_Z+NO_DRAG);\r\n");
		scriptStr
				.append("var fpx = dd.elements.floorplan.x;\r\n var fpy = dd.elements.floorplan.y;\r\n");

		// add devices
		if (devs != null && fplayer != null)
		{
			int count = 0;

			Table selTable = null;
			if (showSelecta)
			{
				content.addChild(new Header(3, "Device Selector"));
				selTable = new Table();
				content.addChild(selTable);
			}

			Iterator iter = devs.iterator();
			while (iter.hasNext())
			{
				DeviceInstance inst = (DeviceInstance) iter.next();

				AbstractHelper drv = mgr.getDeviceHelper(inst.getDeviceId());
				addDeviceNode(drv, showSelecta, fixed, statustips, mgr, fplayer, scriptStr, selTable, inst);

				count++;
			}

		}

		// The inline script is closed before the tooltip library tag is appended, and both go into
		// the page as one child after all device divs.
		scriptStr.append("\r\n//--></script>");

		if (statustips)
		{
			scriptStr
					.append("<script language=\"JavaScript\" type=\"text/javascript\" src=\""
							+ DevicesActivator.ALIAS_SCRIPTS
							+ "/"
							+ DevicesActivator.TT_LIB + "\"></script>");
		}

		content.addChild(scriptStr);

		return content.toString();
	}

	private static void addDeviceNode(AbstractHelper drv, boolean showSelecta, boolean fixed, boolean statustips,
			DeviceManager mgr, Div fplayer, StringBuffer scriptStr, Table selTable, DeviceInstance inst)
	{
		// move to position
		scriptStr.append("ADD_DHTML(\"" + inst.getId() + "\");\r\n");

		String devStr = "dd.elements[\"" + inst.getId() + "\"]";

		// get coords
		String visStr = inst.getProperty("dev.floorplan.vis");
		String xStr = inst.getProperty("dev.floorplan.x");
		String yStr = inst.getProperty("dev.floorplan.y");

		// Only an instance whose dev.floorplan.vis property is a checked checkbox value is placed;
		// with x "40" and y "25" the script becomes moveTo(fpx+40.0, fpy+25.0). Any other instance
		// is parked at -1,-1 and hidden.
		if (visStr != null && Input.checkboxValue(visStr))
		{
			scriptStr.append(devStr + ".moveTo(fpx+" + toScriptNumber(xStr));
			scriptStr.append(", fpy+" + toScriptNumber(yStr) + ");\r\n");
		}
		else
		{
			scriptStr.append(devStr + ".moveTo(-1,-1);\r\n");
			scriptStr.append(devStr + ".hide();\r\n");
		}

		// not draggable
		if (fixed)
		{
			scriptStr.append(devStr + ".setDraggable(false);\r\n");
		}

		if (showSelecta)
		{
			Table.Row selRow = selTable.addRow();
			selRow.addColumn(escapeHTML(inst.getName()));
			selRow.addColumn("Show");
			// Both radio buttons share the name "sho" plus the instance id, so they form one
			// exclusive group, and showDev and hideDev receive that shared name.
			Input chkShow = new Input("sho" + inst.getId(), "radio", "on");
			chkShow.addAttribute("onClick", "javascript: showDev(this.name);");
			selRow.addColumn(chkShow);
			selRow.addColumn("Hide");
			Input chkHide = new Input("sho" + inst.getId(), "radio", "off");
			chkHide.addAttribute("onClick", "javascript: hideDev(this.name);");
			selRow.addColumn(chkHide);

			if (visStr != null && Input.checkboxValue(visStr))
			{
				chkShow.setChecked(true);
			}
			else
			{
				chkHide.setChecked(true);
			}
		}

		DeviceInfo info = mgr.getDeviceInfo(inst.getDeviceId());
		String name = info == null ? null : info.getIconURL();

		Div draglayer = new Div();
		draglayer.addAttribute("id", inst.getId());

		// No icon is added when the device info or its icon URL is missing or empty; the instance
		// name is still shown below the line break.
		if (name != null && !name.equalsIgnoreCase(""))
		{
			Img di = new Img(HTMLUtil.getImagePath() + name, escapeHTML(inst.getName()));

			draglayer.addChild(di);

		}

		draglayer.addChild("<br/>");
		draglayer.addChild(escapeHTML(inst.getName()));

		String styletext = "text-align: center; width: 50px; z-index: 10; position:absolute;";

		draglayer.addAttribute("style", styletext);

		// add title hoover
		if (statustips && visStr != null && Input.checkboxValue(visStr) && drv != null)
		{
			// add title - make hoover over text
			String stat = drv.getStatusHTML(inst);
			// Quotes become escaped single quotes and line breaks are dropped so the status HTML
			// fits inside the single-quoted string of the onmouseover handler; for example, say
			// "on" becomes say \'on\'.
			if (stat != null)
			{
				stat = stat.replaceAll("\'", "\\\\'");
				stat = stat.replaceAll("\"", "\\\\'");
				stat = stat.replaceAll("\r", "");
				stat = stat.replaceAll("\n", "");

				draglayer
						.addAttribute(
								"onmouseover",
								"this.T_BGCOLOR='#b0d0dd'; this.T_STATIC=true; this.T_STICKY=true; return escape('"
										+ stat + "');");

			}
		}

		// add that child when ready!!
		fplayer.addChild(draglayer);
	}

	/**
	 * Only a parsed double or NaN is written into the script, never the raw property text. A null
	 * or non-numeric value lands in the catch and yields NaN, while " 12 " yields 12.0.
	 */
	private static String toScriptNumber(String value)
	{
		try
		{
			return String.valueOf(Double.parseDouble(value.trim()));
		}
		catch (Exception e)
		{
			return "NaN";
		}
	}

	/**
	 * Escapes the five HTML-special characters; for example, a<b"c becomes a&lt;b&quot;c. A null
	 * input is returned as null.
	 */
	private static String escapeHTML(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

}
