package com.meldaria.util;

import java.math.BigDecimal;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * Leitura e escrita de elementos JDOM. Os métodos "Required" lançam IllegalStateException quando
 * falta o que pedem.
 */
public class XMLUtils {

	private XMLUtils() {
	}

	public static String getAttributeAsString(Element elem, String name) {
		return elem.getAttributeValue(name);
	}

	public static String getRequiredAttributeAsString(Element elem, String name) {
		String value = elem.getAttributeValue(name);
		if (value == null) {
			throw new IllegalStateException("Atributo '" + name + "' não encontrado no elemento '" + elem.getName() + "'");
		}
		return value;
	}

	public static String getContentChildAsString(Element elem, String childName) {
		Element child = elem.getChild(childName);
		return child == null ? null : child.getText();
	}

	public static String getRequiredContentChildAsString(Element elem, String childName) {
		return getRequiredChild(elem, childName).getText();
	}

	public static Element getRequiredChild(Element elem, String childName) {
		Element child = elem.getChild(childName);
		if (child == null) {
			throw new IllegalStateException("Elemento '" + childName + "' não encontrado no elemento '" + elem.getName() + "'");
		}
		return child;
	}

	public static BigDecimal getContentChildAsBigDecimal(Element elem, String childName) {
		Element child = elem.getChild(childName);
		return child == null ? null : getContentAsBigDecimal(child);
	}

	public static BigDecimal getContentAsBigDecimal(Element elem) {
		String text = elem.getTextTrim();
		return text.length() == 0 ? null : new BigDecimal(text);
	}

	public static void setAttibuteValue(Element elem, String name, String value) {
		elem.setAttribute(name, value);
	}

	public static void setAttibuteIfNotEmpty(Element elem, String name, String value) {
		if (!StringUtils.isEmpty(value)) {
			elem.setAttribute(name, value);
		}
	}

	public static void addContentElement(Element parent, String name, String value) {
		Element child = new Element(name);
		if (value != null) {
			child.setText(value);
		}
		parent.addContent(child);
	}

	public static void addContentElement(Element parent, String name, BigDecimal value) {
		addContentElement(parent, name, value == null ? null : value.toPlainString());
	}

	public static void addCDATAContentElement(Element parent, String name, String value) {
		Element child = new Element(name);
		child.addContent(new CDATA(value));
		parent.addContent(child);
	}
}
