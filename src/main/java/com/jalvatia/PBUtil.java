/*
 * Static helpers that hash a string with SHA-256 into hex, parse XML text into a DOM Document, and
 * read trimmed text from the first node of a NodeList. Parse failures are logged through PBLog and
 * come back as null.
 */
package com.jalvatia;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PBUtil {
	private static final String JALVATIA_UTIL = "PBUtil";

	/**
	 * SHA-256 of the text's UTF-8 bytes, as lower-case hex.
	 */
	public static String SHA256(String text) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] hash = md.digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : hash) {
			// Masking with 0xff keeps each byte's value in 0-255, so byte -1 prints as "ff" and
			// byte 10 as "0a"; the result is always 64 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Parses XML text; returns null when it is not well formed.
	 */
	public static Document buildDocument(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A null xml throws here and, like malformed input, ends in the catch below.
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (Exception e) {
			PBLog.e(JALVATIA_UTIL, "buildDocument ERROR: " + e.toString());
			return null;
		}
	}

	/**
	 * The trimmed text of the first node, or null when there is none.
	 */
	public static String getNodeTrimValue(NodeList nodeList) {
		if (nodeList == null || nodeList.getLength() == 0) {
			return null;
		}
		Node node = nodeList.item(0);
		// getTextContent joins the text of all descendants, so <a> 1<b>2</b> </a> yields "12"
		// after trimming.
		String value = node.getTextContent();
		return value == null ? null : value.trim();
	}
}
