/*
 * Stand-in for JNLua's NamedJavaFunction (outside code, see README): a Java function with the name
 * under which LuaState.register stores it.
 */
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
