/*
 * Parses an XML stream once, inside the private constructor, with SAX, acting as its own content
 * handler. The result maps each bean element's name attribute to the FieldInfo objects built from
 * the field elements that follow it. initShared must run before getSharedInstance returns anything
 * but null, and each call replaces the shared instance. External entities are turned off on the
 * factory before the parser is created.
 */
package com.meldaria.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lê um XML de metadados de beans e guarda, por nome de bean, a lista de campos (FieldInfo).
 * A instância compartilhada é obtida pelo método getSharedInstance.
 */
public class BeanMetaData extends DefaultHandler {
	/**
	 * Keys are bean names, and a missing name attribute gives a null key. Values are ArrayLists of
	 * FieldInfo in document order, and a repeated bean name replaces the earlier list.
	 */
	private HashMap map = new HashMap();
	/**
	 * Field elements go into the list of the most recent bean element, so a field that appears
	 * before any bean throws NullPointerException.
	 */
	private ArrayList currentBean;
	
	@SuppressWarnings("unused")
	private String currentBeanName;
	private static BeanMetaData shared = null;
	private static String BEAN_TAG = "bean";
	private static String FIELD_TAG = "field";
	
	private BeanMetaData(InputStream source) throws Exception {
		// Use the default (non-validating) parser
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = spf.newSAXParser();

		XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setContentHandler(this);
		xmlReader.setErrorHandler(this);
		InputSource inSource = new InputSource(source);
		xmlReader.parse(inSource);
	}
	
	/**
	 * Only qName is compared, so nesting is not checked and every other element is ignored.
	 */
	public synchronized void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if( qName.equals(BEAN_TAG)) {
			currentBean = new ArrayList();
			map.put(atts.getValue("name"),currentBean);
		}else if( qName.equals(FIELD_TAG)) {
			FieldInfo field = new FieldInfo(atts.getValue("name"),atts.getValue("label"),atts.getValue("type"),atts.getValue("mask"),atts.getValue("formvariable"),atts.getValue("attribimg"),atts.getValue("attribtd"));
			currentBean.add(field);
		}
	}
	
	/**
	 * Returns null for a name that never appeared as a bean.
	 */
	public Collection getFields(String beanName) {
		return (Collection) map.get(beanName);
	}
	
	public static void initShared(InputStream in) throws Exception {
		shared = new BeanMetaData( in);
	}
	
	public static BeanMetaData getSharedInstance() {
		return shared;
	}
	
	/**
	 * Command-line check: parses the file named in the first argument and prints each field of the
	 * bean "Parceiro".
	 */
	public static void main(String args[]) {
		if( args == null || args.length == 0) {
			System.out.println("falta o nome do arquivo XML");
			return ;
		}
		try {
			InputStream in = new FileInputStream(args[0]);
			initShared(in);
			
			BeanMetaData meta = getSharedInstance();
			
			Collection c = meta.getFields("Parceiro");
			Iterator ite = c.iterator();
			FieldInfo field;
			
			while(ite.hasNext()) {
				field = (FieldInfo) ite.next();
				System.out.println(field);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	
	}
	
}
