// Stand-in for the i18n library's factory: each message method answers with its own @DefaultString.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;

/**
 * Creates instances of {@link Localizable} interfaces.
 */
public final class LocalizableFactory {
	private LocalizableFactory() {
	}

	/**
	 * Returns an instance of the interface whose methods return the text of their {@link DefaultString}.
	 */
	public static <T> T create(Class<T> messages) {
		return messages.cast(Proxy.newProxyInstance(messages.getClassLoader(), new Class<?>[] { messages },
				(proxy, method, args) -> method.getAnnotation(DefaultString.class).value()));
	}
}
