/*
 * Base for functions that read classpath resources and take implicit parameters. Implicit
 * parameters come from the declaration of the parameter "<name>_defaults", written as a query
 * string split on "&" and "=", and re-parsed on every lookup. Values are URL-decoded, so for name
 * "sign" and "key=a%2Bb&mode=x%20y", key gives "a+b" and mode gives "x y".
 */
package org.mirerex.test.functions;

import com.google.common.base.Splitter;
import com.google.common.io.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.mirerex.test.Function;

public abstract class FunctionEx extends Function {
	protected abstract String getName();

	private URL getResource(String resourceName) throws FileNotFoundException {
		// Throws FileNotFoundException naming the resource instead of returning null.
		URL resource = getClass().getClassLoader().getResource(resourceName);
		if(resource == null) {
			throw new FileNotFoundException(resourceName);
		}
		return resource;
	}

	protected String getResourceAsString(String resourceName) throws IOException {
		return Resources.toString(getResource(resourceName), StandardCharsets.UTF_8);
	}

	protected byte[] getResourceBytes(String resourceName) throws IOException {
		return Resources.toByteArray(getResource(resourceName));
	}

	private Map<String, String> getImplicitParams() {
		String defaults = getParameterDeclaration(getName() + "_defaults");
		// With no "_defaults" declaration there are no implicit params. A malformed entry makes
		// Guava's splitter throw IllegalArgumentException.
		return defaults == null ? null:
				Splitter.on('&').withKeyValueSeparator("=").split(defaults);
	}

	private String getImplicitParam(String name) {
		Map<String, String> implicitParams = getImplicitParams();
		if(implicitParams == null) {
			return null;
		}
		String value = implicitParams.get(name);
		try {
			// URLDecoder also turns an unescaped "+" into a space.
			return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private String getOptionalImplicitParam(String name, String defaultValue) {
		String value = getImplicitParam(name);
		return value != null ? value: defaultValue;
	}

	protected String getRequiredImplicitParam(String name) {
		String value = getImplicitParam(name);
		if(value == null) {
			// Fails with a message naming both the function and the missing parameter.
			throw new IllegalStateException(String.format("Function '%s' requires param '%s_%s' to be present in test file", getName(), getName(), name));
		}
		return value;
	}
}
