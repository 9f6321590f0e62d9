// Stand-in for the integration server's documents: creates them from a dom4j Document or from text.
package de.lanritro.integration.util.x4documents;

import org.dom4j.Document;

public class X4DocumentFactory {

	public static X4Document createX4Document(Document document) {
		return new X4Document(document.asXML());
	}

	public static X4Document createX4Document(String content, String encoding, Object properties) {
		return new X4Document(content);
	}
}
