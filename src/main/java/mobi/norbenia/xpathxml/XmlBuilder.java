/*
 * Builds an XML document in memory. newNode makes a detached node, appendXPathNode attaches it
 * under the node that a path resolves to, and getXmlString renders the whole tree after an XML
 * declaration.
 */
package mobi.norbenia.xpathxml;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 用于生成页面所需的XML格式文本
 * 
 */
public class XmlBuilder extends XmlBase {
	public XmlBuilder(String sRootName) {
		resetXmlObj(sRootName);
	}

	public void clear(String sNewRootName) {
		resetXmlObj(sNewRootName);
	}

	/**
	 * 新建一个Xml节点
	 * 
	 * @param sName
	 *            节点名称
	 * @param sText
	 *            节点文本
	 * @param htAtt
	 *            节点属性
	 * @return 节点XmlNode对象指针
	 */
	public XmlNode newNode(String sName, String sText, Hashtable<String, String> htAtt) {
		XmlNode xnTmp = new XmlNode();
		xnTmp.sTag = sName.trim();
		// Blank or null text keeps the default empty string, which later renders as a self-closing
		// tag.
		if ((sText != null) && (!(sText.trim().equals("")))) {
			xnTmp.sText = sText.trim();
		}
		if (htAtt != null) {
			xnTmp.htAtt = htAtt;
		}
		return xnTmp;
	}

	/**
	 * Returns false only when the path yields no steps; a path that resolves to no node leaves the
	 * tree unchanged.
	 */
	public boolean appendXPathNode(String sXPathParent, XmlNode xnNewChild) {
		boolean z = true;
		ArrayList<String> alPath = XmlBase.XPathParser(sXPathParent);
		if (alPath.size() >= 1) {
			XmlNode xnParent = XmlBase.selectNode(alPath, mxnXml, 1);
			if (xnParent != null) {
				xnParent.alChild.add(xnNewChild);
				xnNewChild.xnParent = xnParent;
			}
		} else {
			z = false;
		}

		return z;
	}

	public String getXmlString() {
		StringBuffer sbXmlBuf = new StringBuffer();
		sbXmlBuf.append("<?xml version=\"1.0\" encoding=\"" + msEncoding + "\"?>\n");
		sbXmlBuf.append(XmlObj2Text(mxnXml, 0));
		return sbXmlBuf.toString();
	}
}
