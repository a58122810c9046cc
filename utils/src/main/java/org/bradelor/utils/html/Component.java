package org.bradelor.utils.html;

/**
 * A part of a page that can be added to an element and printed.
 * Every Element is one.
 */
public interface Component
{
	public String toString(int tabdepth);
}
