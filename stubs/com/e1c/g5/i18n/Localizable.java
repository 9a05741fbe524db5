// Stand-in for the i18n library's annotation: marks an interface of localizable messages.
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks an interface whose methods return localizable messages.
 */
@Target(ElementType.TYPE)
public @interface Localizable {
}
