package org.bradelor.utils.xap.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads one xAP message: a header "xap-header" or "xap-hbeat", "{", name=value lines, "}", then
 * blocks "keyword { name=value ... }". Token kinds and lexical states are those of
 * XAPMessageParserConstants. A value is the rest of its line and may be empty. Any malformed
 * input ends in a ParseException.
 */
public class XAPMessageParser implements XAPMessageParserConstants
{
	private static final String HEADER_HBEAT = "xap-hbeat";
	private static final String SPACE = " \t\r\n";
	private static final String PUNCT = "{}=";

	private Reader m_reader = null;
	private String m_text = null;
	private int m_pos = 0;
	private int m_state = DEFAULT;
	// the current token
	private int m_kind = EOF;
	private String m_image = null;
	private int m_start = 0;

	public XAPMessageParser(Reader reader)
	{
		m_reader = reader;
	}

	public XAPMessage getMessage() throws ParseException
	{
		StringBuffer buff = new StringBuffer();
		try
		{
			char[] chars = new char[1024];
			for (int n; (n = m_reader.read(chars)) > -1;)
			{
				buff.append(chars, 0, n);
			}
		}
		catch (IOException e)
		{
			throw new ParseException("Failed to read xAP message: " + e.getMessage());
		}
		m_text = buff.toString();
		m_pos = 0;
		m_state = DEFAULT;

		XAPMessage message = new XAPMessage();
		next();
		consume(XAPHEADER);
		consume(HEADER_START);
		while (m_kind == HEADER_NAME)
		{
			String name = consume(HEADER_NAME);
			consume(H_EQ);
			message.addHeaderValue(name, consume(HEADER_VALUE));
		}
		consume(HEADER_END);
		while (m_kind == MESSAGE_KEYWORD)
		{
			XAPMessageBlock block = new XAPMessageBlock();
			block.setKeyword(consume(MESSAGE_KEYWORD));
			consume(MESSAGE_START);
			while (m_kind == MESSAGE_NAME)
			{
				String name = consume(MESSAGE_NAME);
				consume(M_EQ);
				block.addValue(name, consume(MESSAGE_VALUE));
			}
			consume(MESSAGE_END);
			message.addXAPMessageBlock(block);
		}
		consume(EOF);
		return message;
	}

	/**
	 * Checks that the current token is of the given kind and moves on to the next one.
	 * @return the image of the checked token
	 */
	private String consume(int kind) throws ParseException
	{
		if (m_kind != kind)
		{
			int line = 1;
			for (int i = 0; i < m_start; i++)
			{
				if (m_text.charAt(i) == '\n') line++;
			}
			throw new ParseException("Encountered " + (m_kind == EOF ? tokenImage[EOF] : "\"" + m_image + "\"")
					+ " at line " + line + ". Was expecting " + tokenImage[kind]);
		}
		String image = m_image;
		if (kind != EOF)
		{
			next();
		}
		return image;
	}

	/**
	 * Reads the next token in the current lexical state and moves to the state that follows it.
	 */
	private void next()
	{
		if (m_state == HeaderValue || m_state == MessageValue)
		{
			int end = m_text.indexOf('\n', m_pos);
			end = (end < 0) ? m_text.length() : end;
			m_start = m_pos;
			m_image = m_text.substring(m_pos, (end > m_pos && m_text.charAt(end - 1) == '\r') ? end - 1 : end);
			m_pos = end;
			m_kind = (m_state == HeaderValue) ? HEADER_VALUE : MESSAGE_VALUE;
			m_state = (m_state == HeaderValue) ? HeaderValues : MessageValues;
			return;
		}
		while (m_pos < m_text.length() && SPACE.indexOf(m_text.charAt(m_pos)) > -1)
		{
			m_pos++;
		}
		m_start = m_pos;
		if (m_pos == m_text.length())
		{
			m_kind = EOF;
			return;
		}
		int punct = PUNCT.indexOf(m_text.charAt(m_pos));
		if (punct > -1)
		{
			m_pos++;
			m_image = m_text.substring(m_start, m_pos);
			m_kind = LBRACE + punct;
			if (m_state == DEFAULT && punct == 0)
			{
				m_kind = HEADER_START;
				m_state = HeaderValues;
			}
			else if (m_state == HeaderValues && punct > 0)
			{
				m_kind = (punct == 1) ? HEADER_END : H_EQ;
				m_state = (punct == 1) ? Messages : HeaderValue;
			}
			else if (m_state == Messages && punct == 0)
			{
				m_kind = MESSAGE_START;
				m_state = MessageValues;
			}
			else if (m_state == MessageValues && punct > 0)
			{
				m_kind = (punct == 1) ? MESSAGE_END : M_EQ;
				m_state = (punct == 1) ? Messages : MessageValue;
			}
			return;
		}
		while (m_pos < m_text.length() && SPACE.indexOf(m_text.charAt(m_pos)) < 0 && PUNCT.indexOf(m_text.charAt(m_pos)) < 0)
		{
			m_pos++;
		}
		m_image = m_text.substring(m_start, m_pos);
		if (m_state == DEFAULT)
		{
			m_kind = (m_image.equals(XAPMessage.XAP_HEADER) || m_image.equals(HEADER_HBEAT)) ? XAPHEADER : IDENTIFIER;
		}
		else
		{
			m_kind = (m_state == HeaderValues) ? HEADER_NAME : (m_state == Messages) ? MESSAGE_KEYWORD : MESSAGE_NAME;
		}
	}
}
