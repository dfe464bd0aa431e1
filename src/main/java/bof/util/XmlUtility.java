package bof.util;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

/**
 * Makes SAX handlers that write XML.
 */
public class XmlUtility {
  private XmlUtility() {
  }

  /** A handler that writes the XML to the stream. */
  public static TransformerHandler newTransformerHandler(OutputStream os) throws SAXException {
    return newTransformerHandler(new StreamResult(os));
  }

  /** A handler that writes the XML to the writer. */
  public static TransformerHandler newTransformerHandler(Writer writer) throws SAXException {
    return newTransformerHandler(new StreamResult(writer));
  }

  private static TransformerHandler newTransformerHandler(Result result) throws SAXException {
    try {
      TransformerHandler handler =
          ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
      handler.setResult(result);
      return handler;
    }
    catch (TransformerConfigurationException e) {
      throw new SAXException(e);
    }
  }
}
