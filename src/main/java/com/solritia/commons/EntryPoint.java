package com.solritia.commons;

/**This lets code reference analysers know that while a method may look unused, it is actually referenced
by another part of the application executed via reflection*/
public @interface EntryPoint {

}
