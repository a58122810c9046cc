/*
 * Checks that ObjectTable, given objects, getter names and column titles, still renders an empty
 * cell for a getter that returns null, so the columns stay aligned. All whitespace is stripped
 * from the HTML before matching, so layout does not affect the result.
 */
package org.bradelor.utils.html;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ObjectTableTest {

	public static class Lamp {
		public String getName() {
			return "Hall";
		}

		public String getRoom() {
			return null;
		}

		public String getState() {
			return "On";
		}
	}

	@Test
	public void aMissingValueKeepsItsCell() {
		String html = new ObjectTable(Arrays.asList(new Lamp()), new String[] {"getName", "getRoom", "getState"},
				new String[] {"Name", "Room", "State"}).toString().replaceAll("\\s", "");
		assertTrue(html, html.contains("<tr><td>Hall</td><td/><td>On</td></tr>"));
	}
}
