/*
 * Turns a written HTTP request declaration into parts held as Value objects: a request line, which
 * may run on over following lines that start with a space, then headers, then after a blank line
 * either form parameters or a raw body. build resolves parameter references in those parts to make
 * an outgoing client connector request. match parses an incoming server connector request, checks
 * it against the same parts and returns the values captured along the way. Each thread lazily
 * creates its own builder and parser, and both read the fields that init fills, so init must run
 * first.
 */
package org.mirerex.test.participants.http;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.ConfigurationException;

import org.mirerex.proto.HttpClientConnectorProtocol;
import org.mirerex.proto.HttpServerConnectorProtocol;
import org.mirerex.protocol.Resource;
import org.mirerex.protocol.http.HttpMethod;
import org.mirerex.protocol.http.client.HttpClientProtocol;
import org.mirerex.protocol.http.client.HttpClientRequest;
import org.mirerex.protocol.http.client.HttpRequestBuilder;
import org.mirerex.protocol.http.server.HttpRequestContext;
import org.mirerex.protocol.http.server.HttpRequestParser;
import org.mirerex.protocol.http.server.HttpServerRequest;
import org.mirerex.protocol.mask.Mask;
import org.mirerex.test.ContentFormatter;
import org.mirerex.test.MessageDef;
import org.mirerex.test.Participant;
import org.mirerex.test.TestScriptDef;
import org.mirerex.test.TestScriptDefException;
import org.mirerex.test.Value;
import org.mirerex.util.Config;
import org.mirerex.util.UnexpectedException;
import org.junit.Assert;

public class HttpRequestMessageDef extends MessageDef<HttpServerConnectorProtocol.Request, HttpClientConnectorProtocol.Request> {

    /**
     * Example: "GET /a/b?x=1&y HTTP/1.1" gives method GET, path /a/b and query x=1&y, and the "
     * HTTP/1.1" suffix may be left off.
     */
    private static final Pattern PATTERN_REQUEST_LINE = Pattern.compile(
            "(?<method>[A-Z]+) (?<path>[^ \\?]*)(?:\\?(?<query>[^ ]*))?(?: HTTP/1\\.1)?");

    private static final Pattern PATTERN_HEADER = Pattern.compile("(?<name>[\\w\\-]+)\\s*\\:\\s*(?<value>.*)");

    /**
     * Names may hold word characters, dots and percent signs; unlike query values, the value is
     * kept as written and not URL-decoded.
     */
    private static final Pattern PATTERN_POST_PARAMETER = Pattern.compile("(?<name>[\\w\\.%]+)=(?<value>.*)");

    private String host = "localhost";
    private int port = 8080;
    private HttpMethod method;
    private Value path;
    private Map<String, Value> headers = new LinkedHashMap<>();
    /**
     * Stays null when the request line has no '?', and then build and match skip query parameters
     * entirely.
     */
    private Multimap<String, Value> queryParameters;
    private Multimap<String, Value> postParameters = LinkedHashMultimap.create();
    private Value content;
    private String contentType;
    private ContentFormatter contentFormatter = new ContentFormatter();
    /**
     * One parser per thread, created on the first match call made in that thread.
     */
    private ThreadLocal<HttpRequestParser<Map<String, String>, Void>> threadLocalParser = new ThreadLocal<>();
    private ThreadLocal<HttpRequestBuilder<Map<String, String>, Resource<?, Map<String, String>>>> threadLocalBuilder =
            new ThreadLocal<>();

    @Override
    public void init(TestScriptDef testScriptDef, int index, boolean incoming, Participant participant,
            String[] contextParameters, String declaration, Set<String> parameterRefs) throws TestScriptDefException {

        super.init(testScriptDef, index, incoming, participant, contextParameters, declaration, parameterRefs);

        int i = 0;
        // The limit of Integer.MAX_VALUE keeps trailing empty strings, so trailing blank lines
        // stay in the array; both CRLF and LF endings split.
        String[] lines = declaration.split("\r\n|\n", Integer.MAX_VALUE);
        StringBuilder requestLine = new StringBuilder(lines[i++]);
        // Each continuation line loses only its first space before it is appended, so "GET /a"
        // followed by " ?x=1" becomes "GET /a?x=1".
        while (i < lines.length && lines[i].startsWith(" ")) // optionally multiline
            requestLine.append(lines[i++].substring(1));
        Matcher matcher = PATTERN_REQUEST_LINE.matcher(requestLine);
        if ( !matcher.matches())
            throw new TestScriptDefException("Syntax error in HTTP request line: " + requestLine);
        // A name that matches the pattern but is not an HttpMethod constant makes valueOf throw
        // IllegalArgumentException, not TestScriptDefException.
        method = Enum.valueOf(HttpMethod.class, matcher.group("method"));
        path = new Value("Path", matcher.group("path"), testScriptDef);

        String query = matcher.group("query");
        if (query != null) {
            queryParameters = LinkedHashMultimap.create();
            // A piece without '=' becomes a key with a null value; otherwise the value is
            // URL-decoded but the key is not, so "a=%20b&c" gives a -> " b" and c -> null.
            for (String parameter : query.split("&")) {
                int eq = parameter.indexOf('=');
                String key = eq == -1 ? parameter : parameter.substring(0, eq);
                String value = eq == -1 ? null : urlDecode(parameter.substring(eq + 1));
                queryParameters.put(key,
                        value == null ? null : new Value("Query parameter '" + key + "'", value, testScriptDef));
            }
        }

        // Headers end at the first empty line, which leaves i on that separator line or past the
        // end.
        for (; i < lines.length; i++) {
            if (lines[i].isEmpty())
                break;
            matcher = PATTERN_HEADER.matcher(lines[i]);
            if ( !matcher.matches())
                throw new TestScriptDefException("Syntax error in HTTP request header:" + lines[i]);
            String name = matcher.group("name");
            String value = matcher.group("value");
            // The duplicate check matches names by case, so "Host" and "host" are both accepted,
            // while the Content-Type test ignores case.
            if (headers.containsKey(name))
                throw new TestScriptDefException("Duplicate header in HTTP request: " + name);
            headers.put(name, new Value("Header '" + name + "'", value, testScriptDef));
            if ("Content-Type".equalsIgnoreCase(name))
                contentType = value;
        }

        // Only POST may carry content; after any blank lines, one more line of any kind fails the
        // declaration.
        if (method != HttpMethod.POST) {
            while (i < lines.length && lines[i].isEmpty())
                i++;
            if (i < lines.length)
                throw new TestScriptDefException("Content unexpected for method: " + method);
            return;
        }

        // The content type is compared as an exact string, so a value with a charset parameter
        // takes the raw-body branch; i++ steps past the blank separator line and empty lines are
        // skipped.
        if ("application/x-www-form-urlencoded".equals(contentType)) {
            for (i++; i < lines.length; i++) {
                if (lines[i].isEmpty())
                    continue;
                matcher = PATTERN_POST_PARAMETER.matcher(lines[i]);
                if ( !matcher.matches())
                    throw new TestScriptDefException("Syntax error in HTTP post parameter:" + lines[i]);
                String name = matcher.group("name");
                postParameters.put(name,
                        new Value("Post parameter '" + name + "'", matcher.group("value"), testScriptDef));
            }
        } else {
            StringBuilder sb = new StringBuilder();
            for (i++; i < lines.length; i++) {
                // The separator is only added once sb has text, so leading empty lines add nothing
                // to the body.
                if (sb.length() > 0)
                    sb.append("\n");
                sb.append(lines[i]);
            }
            // A body is kept only if it is non-empty, and then a Content-Type is required so that
            // the formatter can normalise it.
            if (sb.length() > 0) {
                if (contentType == null)
                    throw new TestScriptDefException("Content-Type header not specified");
                content = new Value("Body", contentFormatter.format(contentType, sb.toString()), testScriptDef);
            }
        }
    }

    @Override
    public HttpClientConnectorProtocol.Request build(Map<String, String> parameters) throws ConfigurationException {
        HttpRequestBuilder<Map<String, String>, Resource<?, Map<String, String>>> builder = threadLocalBuilder.get();
        if (builder == null) {
            // The anonymous builder reads this object's fields at each call, so one builder per
            // thread serves every build.
            builder = new HttpRequestBuilder<Map<String, String>, Resource<?, Map<String, String>>>() {
                @Override
                protected void buildHttpRequest(Map<String, String> parameters, IdentityHashMap<String, Mask> valueMasks, HttpClientRequest request,
                        Resource<?, Map<String, String>> resource) {
                    request.setAddress(host, port);
                    request.setMethod(method);
                    request.setPath(path.resolveRefs(parameters));
                    if (queryParameters != null) {
                        for (Map.Entry<String, Value> entry : queryParameters.entries()) {
                            Value value = entry.getValue();
                            // A null query value (a key written without '=') is passed on as null
                            // rather than resolved.
                            String valueResolved = value != null ? value.resolveRefs(parameters) : null;
                            request.addQueryParameter(entry.getKey(), valueResolved);
                        }
                    }
                    for (Map.Entry<String, Value> entry : headers.entrySet()) {
                        request.setHeader(entry.getKey(), entry.getValue().resolveRefs(parameters));
                    }
                    // This uses the same exact content-type test as init, so post parameters are
                    // sent only when init stored them, and otherwise the body is sent if one was
                    // declared.
                    if ("application/x-www-form-urlencoded".equals(contentType)) {
                        for (Map.Entry<String, Value> entry : postParameters.entries()) {
                            request.addPostParameter(entry.getKey(), entry.getValue().resolveRefs(parameters));
                        }
                    } else if (content != null) {
                        request.setContent(content.resolveRefs(parameters), contentType);
                    }
                }
            };
            // 8 * 1024 gives a connection limit of 8192.
            builder.setConfig(new Config().put(HttpClientProtocol.CONNECTION_LIMIT, 8 * 1024));
            threadLocalBuilder.set(builder);
        }
        return builder.build(parameters, null, null).getConnectorMessage();
    }

    @Override
    public Map<String, String> match(HttpServerConnectorProtocol.Request connectorMessage) throws Exception {
        HttpRequestParser<Map<String, String>, Void> parser = threadLocalParser.get();
        if (parser == null) {
            parser = new HttpRequestParser<Map<String, String>, Void>() {
                @Override
                protected Map<String, String> handleHttpRequest(HttpServerRequest request,
                        HttpRequestContext<Void> requestContext) throws ParseException {
                    // The map collects what path, query, header and body matching capture, and is
                    // returned as the match result.
                    Map<String, String> result = new HashMap<>();
                    Assert.assertEquals("Request method", method, request.getMethod());
                    path.match(request.getPath(), result);
                    if (queryParameters != null) {
                        matchParams("Query parameters", queryParameters, request.getQueryParameterMultimap(), result);
                    }
                    for (Map.Entry<String, Value> header : headers.entrySet())
                        header.getValue().match(request.getHeader(header.getKey()), result);
                    if ("application/x-www-form-urlencoded".equals(contentType)) {
                        matchParams("Post parameters", postParameters, request.getPostParameterMultimap(), result);
                    } else if (content != null) {
                        // The body is read as UTF-8 and passed through the same formatter as the
                        // declaration before matching.
                        content.match(contentFormatter.format(contentType, new String(request.getBody(),
                                StandardCharsets.UTF_8)), result);
                    }
                    return result;
                }
            };
            threadLocalParser.set(parser);
        }
        return parser.parse(connectorMessage).getMessage();
    }

    /**
     * Compares the ordered key lists first, so names, count and order must all agree: expected [a,
     * b] against actual [b, a] fails. Then it walks the values pairwise, and a null expected value
     * (a flag parameter) requires an empty actual value.
     */
    private static void matchParams(String message, Multimap<String, Value> expected, Multimap<String, String> actual,
            Map<String, String> result) {
        Assert.assertEquals(message,
                expected.entries().stream().map(Map.Entry<String, Value>::getKey).collect(Collectors.toList()),
                actual.entries().stream().map(Map.Entry<String, String>::getKey).collect(Collectors.toList()));
        Iterator<Value> expectedIterator = expected.values().iterator();
        Iterator<String> actualIterator = actual.values().iterator();
        while (expectedIterator.hasNext() && actualIterator.hasNext()) {
            Value value = expectedIterator.next();
            String actualValue = actualIterator.next();
            if (value != null)
                value.match(actualValue, result);
            else
                Assert.assertEquals(message, "", actualValue);
        }
    }

    private static String urlDecode(String value) {
        try {
            // URLDecoder also turns '+' into a space; UTF-8 is always supported, so the checked
            // exception is wrapped as unexpected.
            return value != null ? URLDecoder.decode(value, StandardCharsets.UTF_8.name()) : null;
        } catch (UnsupportedEncodingException e) {
            throw new UnexpectedException(e);
        }
    }

}
