/*
 * Checks ContentFormatter.format, which lays a body out in a fixed form chosen by content type.
 * JSON and XML are re-indented by two spaces, a form declaration with one parameter per line is
 * made to match an ampersand-joined body, and other types pass through. The match helper formats
 * both the declaration and the body, wraps the declaration in a Value and collects the ${...}
 * captures. Whitespace that differs before formatting must therefore be gone after it.
 */
package org.mirerex.test;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ContentFormatterTest {
    private final ContentFormatter formatter = new ContentFormatter();

    // as HttpResponseMessageDef does: the formatted declaration becomes a Value matched against the formatted body
    private Map<String, String> match(String contentType, String declaration, String body) throws TestScriptDefException {
        TestScriptDef testScriptDef = new TestScriptDef("test");
        testScriptDef.parameters.put("id", new ParameterDef(testScriptDef, "id", "[0-9]+"));
        // amount requires exactly two decimal places, as in 10.50.
        testScriptDef.parameters.put("amount", new ParameterDef(testScriptDef, "amount", "[0-9]+\\.[0-9]{2}"));
        Map<String, String> captured = new HashMap<>();
        new Value("Body", formatter.format(contentType, declaration), testScriptDef)
                .match(formatter.format(contentType, body), captured);
        return captured;
    }

    @Test
    public void json() throws Exception {
        String declaration = "{\"id\":\"${id}\",\"amount\":${amount},\"tags\":[\"a, b\", true],\"extra\":{}}";
        String formatted = formatter.format("application/json; charset=UTF-8", declaration);
        assertEquals("{\n  \"id\": \"${id}\",\n  \"amount\": ${amount},\n  \"tags\": [\n    \"a, b\",\n    true\n  ],\n"
                + "  \"extra\": {}\n}", formatted);
        // Formatting is idempotent: text that is already formatted comes back the same.
        assertEquals(formatted, formatter.format("application/json", formatted));
        Map<String, String> captured = match("application/json",
                declaration, "{ \"id\" : \"42\",\n\t\"amount\": 10.50, \"tags\": [ \"a, b\",true ], \"extra\": { } }");
        assertEquals("42", captured.get("id"));
        assertEquals("10.50", captured.get("amount"));
    }

    @Test
    public void xml() throws Exception {
        String declaration = "<?xml version=\"1.0\"?><r a = \"1\"><id>${id}</id><empty></empty>"
                + "<list><i>${amount}</i></list></r>";
        String formatted = formatter.format("text/xml", declaration);
        // The attribute written a = "1" collapses to a="1", and the empty element pair becomes
        // <empty/>.
        assertEquals("<?xml version=\"1.0\"?>\n<r a=\"1\">\n  <id>${id}</id>\n  <empty/>\n  <list>\n"
                + "    <i>${amount}</i>\n  </list>\n</r>", formatted);
        assertEquals(formatted, formatter.format("text/xml", formatted));
        // application/soap+xml is formatted as XML too. CRLF endings, four-space indent, <empty />
        // and the padded " 42 " all still match.
        Map<String, String> captured = match("application/soap+xml", declaration,
                "<?xml version=\"1.0\"?>\r\n<r a=\"1\">\r\n    <id> 42 </id>\r\n    <empty />\r\n"
                        + "    <list><i>10.50</i></list>\r\n</r>\r\n");
        assertEquals("42", captured.get("id"));
        assertEquals("10.50", captured.get("amount"));
    }

    @Test
    public void form() throws Exception {
        // A charset parameter on the content type does not change the form handling.
        Map<String, String> captured = match("application/x-www-form-urlencoded; charset=UTF-8",
                "order=${id}\namount=${amount}\n", "order=42&amount=10.50");
        assertEquals("42", captured.get("id"));
        assertEquals("10.50", captured.get("amount"));
    }

    @Test
    public void otherTypesUnchanged() {
        // A null content type is accepted, and text of other types keeps its leading, trailing and
        // inner whitespace.
        assertEquals("", formatter.format(null, ""));
        assertEquals(" a\n b ", formatter.format("text/plain", " a\n b "));
    }
}
