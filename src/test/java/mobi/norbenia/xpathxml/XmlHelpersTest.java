/*
 * Checks XmlParser and XmlBuilder on small documents. Special characters are escaped on write and
 * restored on read. Path steps like item(n) pick the nth same-named sibling counting from 0. Nodes
 * with neither text nor attributes disappear when loaded.
 */
package mobi.norbenia.xpathxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class XmlHelpersTest {
	private static XmlParser parse(String sXml) throws Exception {
		XmlParser xp = new XmlParser();
		// LoadData must come before Parser, and the getters read what Parser built.
		xp.LoadData(sXml);
		xp.Parser();
		return xp;
	}

	@Test
	public void escapingWorksBothWays() throws Exception {
		String sRaw = "a<b & \"c\" 'd'>";
		Hashtable<String, String> htAtt = new Hashtable<String, String>();
		htAtt.put("k", sRaw);
		XmlBuilder xb = new XmlBuilder("boot");
		xb.appendXPathNode("/boot", xb.newNode("note", sRaw, htAtt));
		String sXml = xb.getXmlString();
		// All five XML special characters are escaped, in text and in attribute values alike.
		assertTrue(sXml, sXml.contains(">a&lt;b &amp; &quot;c&quot; &apos;d&apos;&gt;</note>"));
		assertTrue(sXml, sXml.contains("k=\"a&lt;b &amp; &quot;c&quot; &apos;d&apos;&gt;\""));

		XmlParser xp = parse(sXml);
		assertEquals(sRaw, xp.getSingleNodeText("/boot/note"));
		assertEquals(sRaw, xp.getSingleNodeAttribKey("/boot/note", "k"));
	}

	@Test
	public void indexedPathsPickTheNthBrother() throws Exception {
		XmlParser xp = parse("<r><item v=\"0\"/><item v=\"1\"/><item v=\"2\"><sub>x</sub></item></r>");
		assertEquals("0", xp.getSingleNodeAttribKey("/r/item", "v"));
		assertEquals("1", xp.getSingleNodeAttribKey("/r/item(1)", "v"));
		assertEquals("x", xp.getSingleNodeText("/r/item(2)/sub"));
		// An index past the last sibling gives an empty string, not null.
		assertEquals("", xp.getSingleNodeText("/r/item(5)"));
		// The leading slash is optional and a trailing slash is ignored.
		assertEquals("x", xp.getSingleNodeText("r/item(2)/sub/"));
		assertEquals(3, xp.getBrotherCount("/r/item"));
		// A missing parent counts as zero siblings rather than failing.
		assertEquals(0, xp.getBrotherCount("/r/none/item"));
		assertEquals("2", xp.getMultiNodeAttrib("/r/item").get(2).get("v"));

		XmlBuilder xb = new XmlBuilder("r");
		xb.appendXPathNode("/r", xb.newNode("item", "first", null));
		xb.appendXPathNode("/r", xb.newNode("item", "second", null));
		// item(1) targets the second item, so sub lands under the one holding "second".
		xb.appendXPathNode("/r/item(1)", xb.newNode("sub", "y", null));
		assertEquals("y", parse(xb.getXmlString()).getSingleNodeText("/r/item(1)/sub"));
	}

	@Test
	public void emptyNodesWithoutAttributesAreDroppedOnLoad() throws Exception {
		// Whitespace-only text counts as empty, so b is dropped like both a nodes, while d
		// survives through its attribute.
		XmlParser xp = parse("<r><a/><b>  </b><c>t</c><a></a><d k=\"v\"/></r>");
		assertEquals(0, xp.getBrotherCount("/r/a"));
		assertEquals(0, xp.getBrotherCount("/r/b"));
		assertEquals("t", xp.getSingleNodeText("/r/c"));
		assertEquals("v", xp.getSingleNodeAttribKey("/r/d", "k"));
	}
}
