// Stand-in for the integration server's documents: an XML document held as text.
package de.lanritro.integration.util.x4documents;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class X4Document {

	private final String content;

	X4Document(String content) {
		this.content = content;
	}

	public Document getAsDocument() throws DocumentException {
		return DocumentHelper.parseText(content);
	}

	@Override
	public String toString() {
		return content;
	}
}
