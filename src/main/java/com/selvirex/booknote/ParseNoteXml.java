/*
 * Reads one note from an XML string into two pieces of state that the getters then return: the
 * root element's attributes, and the text of a Notes element wrapped in its tag again. Each
 * ParseNoteXmlData call replaces what the previous call left, so call the getters after a parse
 * and before the next one.
 */
package com.selvirex.booknote;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 解析笔记XML：根元素的属性（NoteID、SelText、SelTextPos、Type、Time）及其中的Notes元素。
 * 例如 &lt;Note NoteID="1" SelText="..." SelTextPos="120,135" Type="9" Time="..."&gt;&lt;Notes&gt;hi&lt;/Notes&gt;&lt;/Note&gt;
 */
public class ParseNoteXml {
	private Context mcontext;
	private Map<String, String> mapAttribute = new HashMap<String, String>();
	private String strXmlData = "";

	public ParseNoteXml(Context context) {
		mcontext = context;
	}

	/** 解析一条笔记，之前的结果被清除；无法解析时属性与数据为空 */
	public void ParseNoteXmlData(String strXml) {
		mapAttribute.clear();
		strXmlData = "";
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(strXml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// Depth 1 is the root element, so only its attributes are kept and attributes
					// on nested elements are ignored.
					if (parser.getDepth() == 1) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							mapAttribute.put(parser.getAttributeName(i), parser.getAttributeValue(i));
						}
					} else if (parser.getName().equals("Notes")) {
						// nextText leaves the parser on the closing tag, so the next() below moves
						// past it; if there are several Notes elements, the last one wins.
						strXmlData = "<Notes>" + parser.nextText() + "</Notes>";
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 笔记内容，形如&lt;Notes&gt;内容&lt;/Notes&gt;；没有Notes元素时为空串 */
	public String GetXmlData() {
		return strXmlData;
	}

	/** 根元素的属性值，没有时为空串 */
	public String GetAttributeValue(String strName) {
		String value = mapAttribute.get(strName);
		return value == null ? "" : value;
	}
}
