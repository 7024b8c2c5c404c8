/*
 * Checks that XResponse renders one status, header set and body as JSON, as XML and as a flat
 * string map. It covers an object body, an array body, a body that is not JSON and an error
 * response.
 */
package com.pelvitra.api.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class XResponseTest {

    /**
     * Every response carries status 200 and an X-Answer header, so each test can also check where
     * headers land.
     */
    private static XResponse response(String body) {
        XResponse xr = new XResponse(200, body);
        xr.addHeader("X-Answer", "yes");
        return xr;
    }

    @Test
    public void objectBody() {
        XResponse xr = response("{\"a\":{\"b\":1}}");

        JSONObject json = xr.getJsonForJsonXResponse();
        assertEquals(1, json.getJSONObject("body").getJSONObject("a").getInt("b"));
        assertEquals("yes", json.getJSONObject("headers").getString("X-Answer"));
        assertTrue(xr.getXmlForJsonXResponse().contains("<body><a><b>1</b></a></body>"));
        // Map keys are the prefix followed by a dotted path, for example id.body.a.b for the
        // nested b. Status and headers sit under id.statusCode and id.headers.
        Map<String, String> map = xr.getMapForJsonXResponse("id");
        assertEquals("1", map.get("id.body.a.b"));
        assertEquals("200", map.get("id.statusCode"));
        assertEquals("yes", map.get("id.headers.X-Answer"));
    }

    @Test
    public void arrayBody() {
        XResponse xr = response("[{\"a\":1}]");

        assertEquals(1, xr.getJsonForJsonXResponse().getJSONArray("body").getJSONObject(0).getInt("a"));
        // Array elements become row elements in XML and indexed keys such as id.body[0].a in the
        // map.
        assertTrue(xr.getXmlForJsonXResponse().contains("<body><row><a>1</a></row></body>"));
        assertEquals("1", xr.getMapForJsonXResponse("id").get("id.body[0].a"));
    }

    @Test
    public void bodyThatIsNotJson() {
        XResponse xr = response("<x>1</x>");

        // The JSON-response views replace an unparsable body with a fixed message, while the
        // XML-response views keep the raw text, escaped inside the XML.
        assertEquals("Could not parse json response.", xr.getJsonForJsonXResponse().getString("body"));
        assertTrue(xr.getXmlForJsonXResponse().contains("<body>Could not parse json response.</body>"));
        assertEquals("Could not parse json response.", xr.getMapForJsonXResponse("id").get("id.body"));
        assertEquals("<x>1</x>", xr.getJsonForXmlXResponse().getString("body"));
        assertTrue(xr.getXmlForXmlXResponse().contains("<body>&lt;x&gt;1&lt;/x&gt;</body>"));
    }

    @Test
    public void errorResponseKeepsItsMessage() {
        // The third argument marks an error response; its body is kept as is in every view instead
        // of being parsed.
        XResponse xr = new XResponse(500, "boom", true);

        assertEquals("boom", xr.getJsonForJsonXResponse().getString("body"));
        assertEquals("boom", xr.getJsonForXmlXResponse().getString("body"));
        assertEquals("boom", xr.getMapForJsonXResponse("id").get("id.body"));
        assertEquals("500", xr.getMapForJsonXResponse("id").get("id.statusCode"));
        assertTrue(xr.getXmlForJsonXResponse().contains("<body>boom</body>"));
        assertTrue(xr.getXmlForXmlXResponse().contains("<statusCode>500</statusCode>"));
    }
}
