/*
 * One element of the tree, holding its tag, text, attribute table, ordered children and a back
 * link to its parent.
 */
package mobi.norbenia.xpathxml;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * XML节点类型
 * 
 */
public class XmlNode {
	public String sTag = null;
	public XmlNode xnParent = null;
	public String sText = new String();
	public Hashtable<String, String> htAtt = new Hashtable<String, String>();
	public ArrayList<XmlNode> alChild = new ArrayList<XmlNode>();

	/**
	 * Sets the back link before adding the child and returns the new child count.
	 */
	public int addChild(XmlNode xnNewNode) {
		xnNewNode.xnParent = this;
		alChild.add(xnNewNode);
		return alChild.size();
	}
}
