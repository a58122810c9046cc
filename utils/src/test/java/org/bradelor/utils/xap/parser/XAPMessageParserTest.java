package org.bradelor.utils.xap.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

public class XAPMessageParserTest
{
	private static XAPMessage parse(String text) throws ParseException
	{
		return new XAPMessageParser(new StringReader(text)).getMessage();
	}

	@Test
	public void heartbeatHasHeaderOnly() throws Exception
	{
		XAPMessage msg = parse("xap-hbeat\n{\nv=12\nhop=1\nuid=FF123400\nclass=xap-hbeat.alive\n"
				+ "source=Acme.Widget.Number1\ninterval=60\n}\n");

		assertEquals(12, msg.getVersion());
		assertEquals("xap-hbeat", msg.getMessageClass());
		assertEquals("alive", msg.getMessageType());
		assertEquals("Widget", msg.getDevice());
		assertEquals("60", msg.getHeaderValue("interval"));
		assertTrue(msg.isEmpty());
	}

	@Test
	public void emptyValueIsEmptyString() throws Exception
	{
		XAPMessage msg = parse("xap-header\r\n{\r\nv=12\r\ntarget=\r\n}\r\ndisplay.text\r\n{\r\ntext=\r\nlevel=5\r\n}\r\n");

		assertEquals("", msg.getHeaderValue("target"));
		XAPMessageBlock block = msg.getXAPMessageBlock("display.text");
		assertEquals("", block.getValue("text"));
		assertEquals("5", block.getValue("level"));
	}

	@Test
	public void malformedTextEndsInParseException()
	{
		String[] texts = {
			"",
			"xap-other\n{\nv=12\n}\n",
			"xap-header\n{\nv=12\n",
			"xap-header\n{\nv\n}\n",
			"xap-header\n{\nv=12\n}\nblock\nstate=on\n}\n",
			"xap-header\n{\nv=12\n}\nblock\n{\nstate=on\n",
			"xap-header\n{\nv=12\n}\n}\n",
			"\u0000\u00ff{=}",
		};
		for (int i = 0; i < texts.length; i++)
		{
			try
			{
				parse(texts[i]);
				fail("parsed: " + texts[i]);
			}
			catch (ParseException expected)
			{
			}
		}
	}
}
