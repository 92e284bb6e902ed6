/*
 * Stand-in for the Corona engine's CoronaRuntimeTask (a game engine, not rebuilt; see README).
 */
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
