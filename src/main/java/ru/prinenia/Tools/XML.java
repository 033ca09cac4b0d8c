package ru.prinenia.Tools;

import android.support.annotation.NonNull;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.prinenia.Target;

public abstract class XML implements Target {

  /**
   * Returns null instead of throwing when the text does not parse, so callers must null-check.
   */
  public static Document fromString(String content) {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader(content)));
    } catch (Throwable x) {
      x.printStackTrace();
      return null;
    }
  }

  /**
   * Text of the first element with this name under elem: a direct child wins over a deeper one,
   * so an order's own "id" is not taken from one of its lines. No such element gives "".
   */
  @NonNull
  public static String getValue(Element elem, String name) {
    for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
        return n.getTextContent();
      }
    }
    final NodeList list = elem.getElementsByTagName(name);
    return list.getLength() > 0 ? list.item(0).getTextContent() : "";
  }
}
