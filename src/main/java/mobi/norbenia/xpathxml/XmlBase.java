/*
 * Keeps an XmlNode tree in mxnXml and gives subclasses shared code to render it as indented XML
 * text and to find a node by a slash path. XPathParser turns a path into steps with the root name
 * first, and selectNode walks those steps from step 1 through the child lists. On output, text and
 * attribute values are escaped through the parallel msSafeKeys and msSafeValue tables.
 */
package mobi.norbenia.xpathxml;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Xml基类，提供节点查询、存取方法
 */
public class XmlBase {
	/**
	 * The ampersand comes first so that encoding does not re-escape the ampersands of entities it
	 * has just written.
	 */
	protected final static String[] msSafeKeys = { "&", "<", ">", "\'", "\"" };
	protected final static String[] msSafeValue = { "&amp;", "&lt;", "&gt;", "&apos;", "&quot;" };
	protected XmlNode mxnXml = null;
	protected String msEncoding = "UTF-8";

	protected void resetXmlObj(String sRootName) {
		mxnXml = new XmlNode();
		mxnXml.sTag = sRootName;
	}

	/**
	 * Replaces characters in table order, so "a<b & c" becomes "a&lt;b &amp; c".
	 */
	protected String safeStrEncode(String sStr) {
		int iLoop = msSafeKeys.length;
		for (int i = 0; i < iLoop; i++) {
			if (sStr.indexOf(msSafeKeys[i]) >= 0) {
				sStr = sStr.replaceAll(msSafeKeys[i], msSafeValue[i]);
			}
		}
		return sStr;
	}

	protected String safeStrDecode(String sStr) {
		int iLoop = msSafeKeys.length;
		for (int i = 0; i < iLoop; i++) {
			if (sStr.indexOf(msSafeValue[i]) >= 0) {
				sStr = sStr.replaceAll(msSafeValue[i], msSafeKeys[i]);
			}
		}
		return sStr;
	}

	/**
	 * Attributes come out in Hashtable enumeration order, not insertion order; when there are
	 * none, null is returned and the callers test for it.
	 */
	protected String getXmlNodeAttrib2String(XmlNode xnNode) {
		if (xnNode.htAtt.size() > 0) {
			Enumeration<String> e = xnNode.htAtt.keys();
			StringBuffer sbAtt = new StringBuffer();
			while (e.hasMoreElements()) {
				String sKey = e.nextElement();
				// 多个属性之间以空格分隔
				if (sbAtt.length() > 0) {
					sbAtt.append(" ");
				}
				sbAtt.append(sKey + "=\"" + safeStrEncode(xnNode.htAtt.get(sKey)) + "\"");
			}
			return sbAtt.toString();
		} else {
			return null;
		}

	}

	/**
	 * 将XmlObj转换为Xml文本
	 * 
	 * @param xnNode
	 * @return xml字符串
	 */
	protected String XmlObj2Text(XmlNode xnNode, int iLevel) {
		String sAtt = getXmlNodeAttrib2String(xnNode);
		// A node with children writes only its children, one per line at two spaces per level, and
		// leaves out its sText; a leaf with empty text becomes a self-closing tag.
		if (!xnNode.alChild.isEmpty()) {
			StringBuffer sbParent = new StringBuffer();
			sbParent.append("<" + xnNode.sTag);
			if (sAtt == null) {
				sbParent.append(">\n");
			} else {
				sbParent.append(" " + sAtt + " >\n");
			}

			String sSpace = repeatStr(" ", (iLevel + 1) * 2);
			for (int i = 0; i < xnNode.alChild.size(); i++) {
				sbParent.append(sSpace + XmlObj2Text(xnNode.alChild.get(i), iLevel + 1) + "\n");
			}
			sSpace = repeatStr(" ", iLevel * 2);
			sbParent.append(sSpace + "</" + xnNode.sTag + ">");

			return sbParent.toString();
		} else {
			StringBuffer sbPageNode = new StringBuffer();
			sbPageNode.append("<" + xnNode.sTag);
			if (sAtt == null) {
				if (xnNode.sText.equals("")) {
					sbPageNode.append("/>");
				} else {
					sbPageNode.append(">" + safeStrEncode(xnNode.sText) + "</" + xnNode.sTag + ">");
				}
			} else {
				if (xnNode.sText.equals("")) {
					sbPageNode.append(" " + sAtt + "/>");
				} else {
					sbPageNode.append(" " + sAtt + ">" + safeStrEncode(xnNode.sText) + "</" + xnNode.sTag + ">");
				}
			}
			return sbPageNode.toString();
		}
	}

	protected String repeatStr(String sStr, int iCnt) {
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < iCnt; i++) {
			sb.append(sStr);
		}
		return sb.toString();
	}

	/**
	 * Adds a leading "/" and drops one trailing "/", so "root/a/b(1)/" becomes the steps [root, a,
	 * b(1)].
	 */
	protected static ArrayList<String> XPathParser(String XPath) {
		ArrayList<String> alTmp = null;

		if (XPath.substring(XPath.length()-1).equals("/")) {
			XPath =(XPath.startsWith("/") ? "" : "/") + XPath.substring(0, XPath.length()-1); 
		} else {
			if (!XPath.substring(0, 1).equals("/")) {
				XPath = "/" + XPath;
			}else if(XPath.trim().equals("")){
				return null;
			}
		}

		String[] sList = XPath.trim().split("/");

		if (sList.length >= 1) {
			alTmp = new ArrayList<String>();
			for (int i = 1; i < sList.length; i++) {
				alTmp.add(sList[i]);
			}
		}

		return alTmp;
	}

	/**
	 * The root name at step 0 is never checked against xnRoot's tag, so callers start at iLayer 1.
	 * For [root, a, b(1)] the walk takes root's first a child, then that child's second b child,
	 * and returns it once iLayer reaches 3; any unmatched step returns null.
	 */
	protected static XmlNode selectNode(ArrayList<String> alInPath, XmlNode xnRoot, int iLayer) {
		if (alInPath.size() <= iLayer || alInPath.size() == 1) {// 如果输入的路径层数小于要查询的节点层数，则直接返回根节点
			return xnRoot;
		}

		Pattern p = Pattern.compile("(\\w+)\\((\\d+)\\)");
		Matcher m = p.matcher(alInPath.get(iLayer));
		String sNodeTag;// 查询的节点标示
		int iBrother;// 多个同名节点所处兄弟顺序
		if (m.find()) {
			sNodeTag = m.group(1);
			iBrother = Integer.parseInt(m.group(2));
		} else { // 如果未分出到达的同名节点排序顺序，则跳过判断
			sNodeTag = alInPath.get(iLayer);
			iBrother = 0;
		}

		int iFindCnt = 0;

		for (int i = 0; i < xnRoot.alChild.size(); i++) {
			if (xnRoot.alChild.get(i).sTag.equals(sNodeTag)) {
				if (iFindCnt == iBrother) {
					xnRoot = selectNode(alInPath, xnRoot.alChild.get(i), iLayer + 1);
					return xnRoot;
				} else {
					iFindCnt++;
				}
			}
		}

		return null;
	}
}
