package com.solritia.commons.settings;

/**
 * Marks code that is accessed via reflection.
 */
public @interface UsedViaReflection {
}
