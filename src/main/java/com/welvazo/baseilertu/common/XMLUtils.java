/*
 * Null-tolerant lookups of the first descendant element with a given tag in a DOM tree. Instead of
 * throwing, they return null, "" or false when the parent is null, the tag is absent, or the node
 * cannot be read.
 */
package com.welvazo.baseilertu.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

    /**
     * item(0) on an empty list yields null, so when no element matches the tag the method returns
     * null.
     */
    public static Element getElement(Element parent, String tag) {
        Element childElem = null;
        try {
            if(parent != null) {
                NodeList nList =  parent.getElementsByTagName(tag);
                Node np = nList.item(0);
                childElem = (Element) np;
            }
        }
        catch (Exception e) {
            return childElem;
        }

        return childElem;
    }

    /**
     * A missing tag makes np null, so getTextContent throws; the exception is caught and "" is
     * returned.
     */
    public static String getString(Element parent, String tag) {
        String result = "";
        try {
            if(parent != null) {
                NodeList nList =  parent.getElementsByTagName(tag);
                Node np = nList.item(0);
                result = np.getTextContent();
            }
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Searches the whole document. Boolean.parseBoolean ignores case, so "TRUE" gives true, while
     * any other text, such as "yes", gives false.
     */
    public static boolean getBoolean(Document root, String tag) {
        boolean ret = false;

        if (root != null) {
            try {
                NodeList nList = root.getElementsByTagName(tag);
                Node np = nList.item(0);
                ret = Boolean.parseBoolean(np.getTextContent());
            } catch (Exception e) {
                return false;
            }
        }
        return ret;
    }
}
