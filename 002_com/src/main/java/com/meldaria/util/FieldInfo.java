/*
 * Has no setters: the seven strings are set once in the constructor and read back only through
 * toString.
 */
package com.meldaria.util;

/**
 * Campo de um bean lido por BeanMetaData.
 */
public class FieldInfo {
	private String name;
	private String label;
	private String type;
	private String mask;
	private String formVariable;
	private String attribImg;
	private String attribTd;

	public FieldInfo(String name, String label, String type, String mask, String formVariable, String attribImg, String attribTd) {
		this.name = name;
		this.label = label;
		this.type = type;
		this.mask = mask;
		this.formVariable = formVariable;
		this.attribImg = attribImg;
		this.attribTd = attribTd;
	}

	/**
	 * ComJobsTest matches substrings of this exact name=value layout.
	 */
	public String toString() {
		return "FieldInfo[name=" + name + ", label=" + label + ", type=" + type + ", mask=" + mask + ", formVariable="
				+ formVariable + ", attribImg=" + attribImg + ", attribTd=" + attribTd + "]";
	}
}
