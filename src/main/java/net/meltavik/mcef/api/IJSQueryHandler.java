/*
 * Has no methods; registerJSQueryHandler accepts implementations of it.
 */
package net.meltavik.mcef.api;

public interface IJSQueryHandler {
}
