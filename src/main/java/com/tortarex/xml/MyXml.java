/*
 * Returns the text between the first plain opening and first closing tag of a given name in a
 * string, or null when either is missing.
 */
package com.tortarex.xml;

public class MyXml {

    public static String getValue(String content, String tag) {
        String tag_start = "<" + tag + ">";
        String tag_end = "</" + tag + ">";
        int index_start = content.indexOf(tag_start);
        if (index_start < 0) {
            return null;
        }
        int pos_start = index_start + tag_start.length();
        int pos_end = content.indexOf(tag_end);
        // Strict comparison means an empty element such as <a></a> gives null, not an empty
        // string, since its end index equals the start.
        if (pos_end > pos_start) {
            return content.substring(pos_start, pos_end);
        }
        return null;
    }
}
