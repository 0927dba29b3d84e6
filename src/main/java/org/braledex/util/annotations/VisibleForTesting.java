package org.braledex.util.annotations;

import java.lang.annotation.Documented;

/** Marks an element whose visibility is wider than needed so that tests can use it. */
@Documented
public @interface VisibleForTesting {
}
