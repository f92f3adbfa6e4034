/*
 * Checks how a Variable reads a tag out of its XML value: a tag's inner markup or text comes back
 * whole, with entities decoded and a self-closed tag read as empty text.
 */
package com.galdetix.director.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VariableTest {
    @Test
    public void xmlValueIsReadAsTagsWithTheirInnerText() {
        Variable v = new Variable();
        v.setValue("<state><scenes_visible><items><item><id>3</id></item></items></scenes_visible>"
                + "<a><a>inner</a></a><name>A &amp; B</name><empty/><open>x</state>");
        assertEquals("<items><item><id>3</id></item></items>", v.getXMLTagValue("scenes_visible"));
        assertEquals("3", v.getXMLTagValue("id"));
        // The outer a is matched with its own close, past the inner pair, so the nested tag stays
        // in the result.
        assertEquals("<a>inner</a>", v.getXMLTagValue("a"));
        assertEquals("A & B", v.getXMLTagValue("name"));
        assertEquals("", v.getXMLTagValue("empty"));
        // A tag that never closes, or a value that is not XML at all, gives null.
        assertNull(v.getXMLTagValue("open"));
        v.setValue("42");
        assertNull(v.getXMLTagValue("id"));
    }
}
