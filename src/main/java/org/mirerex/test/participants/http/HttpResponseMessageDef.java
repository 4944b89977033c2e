/*
 * Turns a written HTTP response declaration into a status code, a reason phrase, headers held as
 * Value objects, a content type and charset, and a body Value. build resolves references to make
 * an outgoing server connector response. match parses a received client connector response, checks
 * the status, the declared headers and the body, and returns the captured values. Each thread
 * lazily creates its own builder and parser, and both read the fields set by init.
 */
package org.mirerex.test.participants.http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ConfigurationException;

import org.mirerex.proto.HttpClientConnectorProtocol;
import org.mirerex.proto.HttpServerConnectorProtocol;
import org.mirerex.protocol.http.client.HttpClientResponse;
import org.mirerex.protocol.http.client.HttpResponseParser;
import org.mirerex.protocol.http.server.HttpRequestContext;
import org.mirerex.protocol.http.server.HttpResponseBuilder;
import org.mirerex.protocol.http.server.HttpServerResponse;
import org.mirerex.protocol.mask.Mask;
import org.mirerex.test.ContentFormatter;
import org.mirerex.test.MessageDef;
import org.mirerex.test.Participant;
import org.mirerex.test.TestScriptDef;
import org.mirerex.test.TestScriptDefException;
import org.mirerex.test.Value;

public class HttpResponseMessageDef extends MessageDef<HttpClientConnectorProtocol.Response, HttpServerConnectorProtocol.Response> {

    /**
     * Example: "404 Not Found" or "HTTP/1.1 404 Not Found" gives status 404 and reason "Not
     * Found"; the reason may be empty.
     */
    private static final Pattern PATTERN_STATUS_LINE = Pattern.compile("(?:HTTP/1\\.1 )?(?<status>[0-9]{3}) (?<reason>.*)");

    private static final Pattern PATTERN_HEADER = Pattern.compile("(?<name>[\\w\\-]+)\\s*\\:\\s*(?<value>.*)");

    /**
     * Parameters must come in this order, an optional action="..." then an optional charset:
     * 'text/xml; charset=ISO-8859-1' gives type text/xml and charset ISO-8859-1, while a charset
     * placed before action fails to match.
     */
    private static final Pattern PATTERN_CONTENT_TYPE = Pattern.compile(
            "(?<type>[^; ]+)(?: *; *action=\"(?<action>.+?)\")?(?: *; *charset=(?<charset>.+))?");

    private int statusCode;
    private String reasonPhrase;
    private Map<String, Value> headers = new LinkedHashMap<>();
    private Value content;
    private String contentType;
    /**
     * Used both to encode the built response body and to decode received content.
     */
    private Charset contentCharset = StandardCharsets.UTF_8;
    private ContentFormatter contentFormatter = new ContentFormatter();
    private ThreadLocal<HttpResponseParser<Map<String, String>>> threadLocalParser = new ThreadLocal<>();
    private ThreadLocal<HttpResponseBuilder<Map<String, String>, Void>> threadLocalBuilder = new ThreadLocal<>();

    @Override
    public void init(TestScriptDef testScriptDef, int index, boolean incoming, Participant participant,
            String[] contextParameters, String declaration, Set<String> parameterRefs) throws TestScriptDefException {

        super.init(testScriptDef, index, incoming, participant, contextParameters, declaration, parameterRefs);

        int i = 0;
        // The split breaks only on LF and, with the default limit, drops trailing empty strings,
        // so trailing blank lines vanish.
        String[] lines = declaration.split("\n");
        Matcher matcher = PATTERN_STATUS_LINE.matcher(lines[i]);
        if ( !matcher.matches())
            throw new TestScriptDefException("Syntax error in HTTP request line: " + lines[i]);
        statusCode = Integer.parseInt(matcher.group("status"));
        reasonPhrase = matcher.group("reason");

        for (i++; i < lines.length; i++) {
            if (lines[i].isEmpty())
                break;
            matcher = PATTERN_HEADER.matcher(lines[i]);
            if ( !matcher.matches())
                throw new TestScriptDefException("Syntax error in HTTP request header:" + lines[i]);
            String name = matcher.group("name");
            String value = matcher.group("value");
            if (headers.containsKey(name))
                throw new TestScriptDefException("Duplicate header in HTTP request: " + name);
            headers.put(name, new Value("Header '" + name + "'", value, testScriptDef));
            if ("Content-Type".equalsIgnoreCase(name)) {
                Matcher contentTypeMatcher = PATTERN_CONTENT_TYPE.matcher(value);
                if ( !contentTypeMatcher.matches())
                    throw new TestScriptDefException("Invalid Content-Type value");
                contentType = contentTypeMatcher.group("type");
                if (contentTypeMatcher.group("charset") != null)
                    contentCharset = Charset.forName(contentTypeMatcher.group("charset"));
            }
        }

        StringBuilder sb = new StringBuilder();
        // i++ skips the blank separator line; the remaining lines are joined with "\n".
        for (i++; i < lines.length; i++) {
            if (sb.length() > 0)
                sb.append("\n");
            sb.append(lines[i]);
        }
        // A Content-Type is required only when the body has text.
        if (sb.length() > 0 && contentType == null)
            throw new TestScriptDefException("Content-Type header not specified");
        // An incoming body is passed through the formatter here, so it compares with received
        // content formatted the same way in match; an outgoing body is kept as written. The
        // content is always set, even when empty.
        String contentDeclaration = incoming ? contentFormatter.format(contentType, sb.toString()) : sb.toString();
        content = new Value("Body", contentDeclaration, testScriptDef);
    }

    @Override
    public HttpServerConnectorProtocol.Response build(Map<String, String> parameters) throws ConfigurationException {
        HttpResponseBuilder<Map<String, String>, Void> builder = threadLocalBuilder.get();
        if (builder == null) {
            builder = new HttpResponseBuilder<Map<String, String>, Void>() {
                @Override
                protected void buildHttpResponse(Map<String, String> parameters, IdentityHashMap<String, Mask> valueMasks,
                        HttpServerResponse response, HttpRequestContext<Void> requestContext) {
                    response.setStatusCode(statusCode, reasonPhrase);
                    for (Map.Entry<String, Value> entry : headers.entrySet())
                        response.setHeader(entry.getKey(), entry.getValue().resolveRefs(parameters));
                    // The content, which may be an empty string, is always set with the stored
                    // type and charset.
                    response.setContent(content.resolveRefs(parameters), contentType, contentCharset);
                }
            };
            threadLocalBuilder.set(builder);
        }
        return builder.build(parameters, null,
                new HttpRequestContext<Void>(null, null)).getConnectorMessage();
    }

    @Override
    public Map<String, String> match(HttpClientConnectorProtocol.Response connectorMessage) throws Exception {
        HttpResponseParser<Map<String, String>> parser = threadLocalParser.get();
        if (parser == null) {
            parser = new HttpResponseParser<Map<String, String>>() {
                @Override
                protected Map<String, String> handleHttpResponse(HttpClientResponse response) {
                    Map<String, String> result = new HashMap<>();
                    // Only the numeric code is compared; the reason phrase is never checked.
                    if (statusCode != response.getStatusCode())
                        throw new AssertionError("Status code mismatch (declaration: " + statusCode
                                + ", value: " + response.getStatusCode() + ")");
                    for (Map.Entry<String, Value> header : headers.entrySet()) {
                        String key = header.getKey();
                        String value = response.getHeader(key);
                        // If the declared Content-Type has no charset, a trailing ";
                        // charset=utf-8" in any case is removed before matching, so "text/plain;
                        // charset=UTF-8" matches a declared "text/plain".
                        if ("Content-Type".equalsIgnoreCase(key) && value != null &&
                                !header.getValue().getDeclaration().contains("charset")) { // ignore implicit charset
                            value = value.replaceAll("; charset=[uU][tT][fF]-8$", "");
                        }
                        header.getValue().match(value, result);
                    }
                    // Received bytes are decoded with the declared charset, or UTF-8 by default,
                    // and formatted before matching the body.
                    content.match(contentFormatter.format(contentType,
                            new String(response.getContent(), contentCharset)), result);
                    return result;
                }
            };
            threadLocalParser.set(parser);
        }
        return parser.parse(connectorMessage).getMessage();
    }

}
