/*
 * Empty final class with no fields, methods or constructors.
 */
package com.solritro.signal;

public final class ItutApplication_ComponentTreeDeps {
}
