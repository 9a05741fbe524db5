/**
 * Treats every parameter in this package as non-null unless it is annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.process;

import javax.annotation.ParametersAreNonnullByDefault;
