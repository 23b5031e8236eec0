package com.apple.cie.rio.servicetrace;

import javax.annotation.Nonnull;

/**
 * Pairs an HTTP header name with the format used to parse and print its value.
 */
public interface TraceKeyType {
	/**
	 * Returns the HTTP header that provides this TraceKey's value. This method
	 * should return a value as cheaply as possible since it can be used extensively.
	 * @return name of HTTP header that provides this header value
	 */
	@Nonnull
	String getHeaderName();
	
	/**
	 * Returns this identifier's format.
	 * @return this identifier's format
	 */
	@Nonnull
	TraceKeyFormat getFormat();
}
