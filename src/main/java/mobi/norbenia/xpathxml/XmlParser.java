/*
 * Reads XML text into the XmlNode tree used by XmlBase and answers path queries on it. LoadData
 * prepares the input, Parser builds the tree with the JDK DOM parser, and the getters then resolve
 * paths against mxnXml through XPathParser and selectNode. Parser consumes the input, so each
 * parse needs a fresh LoadData call before it.
 */
package mobi.norbenia.xpathxml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser extends XmlBase {
	/**
	 * Set by LoadData and cleared after a successful Parser; when it is null, Parser sets the tree
	 * to null and returns 0.
	 */
	private InputSource misXml = null;
	private StringBuffer msbLog = null;
	private int miNodeCnt = 0;

	public void LoadData(String sData) {
		// Removes empty elements without attributes before parsing, such as "<a/>" and "<b> </b>",
		// together with the newlines after them; the second pattern uses a backreference, so the
		// closing tag must match the opening one.
		String s = sData.replaceAll("<\\w+\\s*/>\\n*", "");
		s = s.replaceAll("<(\\w+)\\s*>\\s*</\\1>\\n*", "");

		misXml = new InputSource(new StringReader(s));
	}

	/**
	 * Filled by Parser, so it is only available after a Parser call.
	 */
	public String getParserLog() {
		return msbLog.toString();
	}

	public String getXmlObjString() {

		return XmlObj2Text(mxnXml, 0);
	}

	/**
	 * 获取单个Node内容
	 * 
	 * @param sXPath
	 * @return Node内容, 去除多余空格、换行符
	 */
	public String getSingleNodeText(String sXPath) {
		// Trims only leading and trailing whitespace; line breaks inside the text stay.
		Pattern p = Pattern.compile("^[\\s]*|[\\s]*$");

		ArrayList<String> alPath = XmlBase.XPathParser(sXPath);
		XmlNode xnTmp = XmlBase.selectNode(alPath, mxnXml, 1);

		if (xnTmp != null) {
			return p.matcher(xnTmp.sText).replaceAll("");
		} else {
			return new String();
		}
	}

	/**
	 * 获取指定Node属性内容
	 * 
	 * @param sXPath
	 * @param sKey
	 * @return Attribute内容
	 */
	public String getSingleNodeAttribKey(String sXPath, String sKey) {

		ArrayList<String> alPath = XmlBase.XPathParser(sXPath);
		XmlNode xnTmp = XmlBase.selectNode(alPath, mxnXml, 1);

		if (xnTmp != null) {
			Hashtable<String, String> htTmp = xnTmp.htAtt;

			if (htTmp.containsKey(sKey)) {
				return htTmp.get(sKey);
			}else{
				return null;
			}
		} else {
			// A missing node gives an empty string, while an existing node without the key gives
			// null.
			return new String();
		}

	}

	/**
	 * 获取Node的所有属性
	 * 
	 * @param sXPath
	 * @return 返回Node包含的所有属性Hashtable
	 */
	public Hashtable<String, String> getSingleNodeAttrib(String sXPath) {

		ArrayList<String> alPath = XmlBase.XPathParser(sXPath);
		XmlNode xnTmp = XmlBase.selectNode(alPath, mxnXml, 1);

		if (xnTmp != null) {
			return xnTmp.htAtt;
		} else {
			return null;
		}
	}

	/**
	 * Uses the sibling count to choose the queries: for "/root/item" with three item children it
	 * reads item(0), item(1) and item(2); one sibling uses the plain path, and none returns null.
	 */
	public ArrayList<Hashtable<String, String>> getMultiNodeAttrib(String sXPath) {
		ArrayList<Hashtable<String, String>> list;
		int iCnt = getBrotherCount(sXPath);
		if (iCnt == 1) {
			list = new ArrayList<Hashtable<String, String>>();
			list.add(getSingleNodeAttrib(sXPath));
		} else if (iCnt > 1) {
			list = new ArrayList<Hashtable<String, String>>();
			for (int i = 0; i < iCnt; i++) {
				list.add(getSingleNodeAttrib(sXPath + "(" + String.valueOf(i) + ")"));
			}
		} else {
			list = null;
		}

		return list;
	}

	/**
	 * 返回相同兄弟Node数量
	 * 
	 * @param sXPath
	 * @return
	 */
	public int getBrotherCount(String sXPath) {
		ArrayList<String> alPath = XmlBase.XPathParser(sXPath);
		String sNodeTag;
		int z = 0;

		// The last step is compared literally against the parent's children, so an indexed step
		// like "a(1)" counts nothing. A path naming only the root, or a missing parent, returns 0.
		if (alPath.size() > 1) {
			sNodeTag = alPath.get(alPath.size() - 1);
			// Taking off the last step lets selectNode resolve the parent, whose children are then
			// counted.
			alPath.remove(alPath.size() - 1);

			XmlNode xnTmp = XmlBase.selectNode(alPath, mxnXml, 1);

			for (int i = 0; xnTmp != null && i < xnTmp.alChild.size(); i++) {
				if (xnTmp.alChild.get(i).sTag.equals(sNodeTag)) {
					z++;
				}
			}
		}

		return z;
	}

	/**
	 * 解析Xml文本
	 * 
	 * @return 解析的Xml节点数
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public int Parser() throws Exception {
		// The log and the count are reset on each run, so they describe only the latest parse.
		msbLog = new StringBuffer();
		miNodeCnt = 0;

		// 创建Document
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// 禁止加载外部实体
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// 解析器不支持时保持默认设置
		}
		Document doc = null;
		Element root = null;

		if (misXml == null) {
			mxnXml = null;
			return miNodeCnt;
		}

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(misXml);
			root = doc.getDocumentElement();
			mxnXml = this.recursiveNode(root);

		} catch (ParserConfigurationException pce) {

			throw pce;

		} catch (SAXException se) {

			throw se;

		} catch (IOException ioe) {

			throw ioe;
		}
		// Clearing the input means that a repeat call without LoadData takes the null branch
		// above.
		misXml = null;

		return miNodeCnt;
	}

	/**
	 * 以单个Node 为入口，递归解析
	 * 
	 * @param n
	 * @return 解析生成XmlNode
	 */
	private XmlNode recursiveNode(Node n) {
		int iAttribs;
		XmlNode xntmpNode = new XmlNode();
		Node ntmpText;
		// 递归处理
		if (n.getChildNodes().getLength() > 0) {
			for (int i = 0; i < n.getChildNodes().getLength(); i++) {
				Node nTmpNode = n.getChildNodes().item(i);
				if (nTmpNode.getNodeType() == Node.ELEMENT_NODE) {
					xntmpNode.addChild(this.recursiveNode(nTmpNode));
				}
			}
		}

		// Text is kept only for elements with no element children; it joins getNodeValue of every
		// child node from first to last, so text, CDATA and comment content are merged into one
		// string.
		if (xntmpNode.alChild.size() == 0) {
			StringBuffer sbText = new StringBuffer();
			ntmpText = n.getFirstChild();

			if (ntmpText != null) {
				if (!(ntmpText.equals(n.getLastChild()))) {
					while (!ntmpText.equals(n.getLastChild())) {
						sbText.append(ntmpText.getNodeValue());
						ntmpText = ntmpText.getNextSibling();
					}
					sbText.append(ntmpText.getNodeValue());
				} else {
					sbText.append(ntmpText.getNodeValue());
				}
				xntmpNode.sText = sbText.toString();
			} else {
				xntmpNode.sText = new String();
			}

		}
		xntmpNode.sTag = n.getNodeName();
		// Each attribute is copied under its qualified name as written in the source.
		iAttribs = n.getAttributes().getLength();
		if (iAttribs > 0) {
			for (int ia = 0; ia < iAttribs; ia++) {
				xntmpNode.htAtt.put(n.getAttributes().item(ia).getNodeName(), n.getAttributes().item(ia)
						.getNodeValue());
			}
		}

		msbLog.append("Name:" + xntmpNode.sTag + "\tText:" + xntmpNode.sText + "\tAttribs:" + xntmpNode.htAtt.toString() + "\n");

		miNodeCnt++;
		return xntmpNode;

	}
}
