/*
 * Stand-in for JNLua's LuaState (outside code, see README): the stack API that the project calls,
 * with the Lua work handed to LuaJ. Indices count from 1 at the bottom of the current frame and
 * from -1 at the top. A Java function called from Lua gets a frame of its own holding just its
 * arguments.
 */
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;

public class LuaState {
	private final Globals globals = JsePlatform.standardGlobals();
	private final ArrayList<LuaValue> stack = new ArrayList<LuaValue>();
	private int base = 0;

	/** Compiles a chunk and pushes it as a function. */
	public void load(String chunk, String chunkName) {
		push(globals.load(chunk, chunkName));
	}

	/** Sets global name to a new table of the functions under their names and pushes the table. */
	public void register(String name, NamedJavaFunction[] functions) {
		LuaTable table = new LuaTable();
		for (NamedJavaFunction function : functions) {
			table.set(function.getName(), wrap(function));
		}
		globals.set(name, table);
		push(table);
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void getField(int index, String key) {
		push(value(index).get(key));
	}

	/** Sets t[key] to the value on top, where t is at index, and pops that value. */
	public void setField(int index, String key) {
		LuaValue table = value(index);
		table.set(key, value(-1));
		pop(1);
	}

	public void rawGet(int index, int key) {
		push(value(index).rawget(key));
	}

	/** The length of the value, as Lua's # operator gives it. */
	public int tableSize(int index) {
		return value(index).length();
	}

	public void newTable() {
		push(new LuaTable());
	}

	public LuaType type(int index) {
		return LuaType.values()[value(index).type()];
	}

	public double toNumber(int index) {
		return value(index).todouble();
	}

	public int toInteger(int index) {
		return value(index).toint();
	}

	/** The string or number at index as a string; null for any other type. */
	public String toString(int index) {
		LuaValue v = value(index);
		return v.isstring() ? v.tojstring() : null;
	}

	public boolean toBoolean(int index) {
		return value(index).toboolean();
	}

	public void checkType(int index, LuaType type) {
		if (type(index) != type) {
			throw new LuaError("bad argument #" + index + " (" + type.displayText() + " expected, got " + type(index).displayText() + ")");
		}
	}

	public String checkString(int index) {
		return value(index).checkjstring();
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushJavaFunction(JavaFunction function) {
		push(wrap(function));
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			stack.remove(stack.size() - 1);
		}
	}

	/**
	 * Calls the function below the nargs arguments on top, pops both, and pushes nresults results
	 * (all of them when nresults is -1).
	 */
	public void call(int nargs, int nresults) {
		int at = stack.size() - nargs - 1;
		LuaValue function = stack.get(at);
		LuaValue[] args = stack.subList(at + 1, stack.size()).toArray(new LuaValue[0]);
		stack.subList(at, stack.size()).clear();
		Varargs results = function.invoke(args);
		int count = nresults < 0 ? results.narg() : nresults;
		for (int i = 1; i <= count; i++) {
			push(results.arg(i));
		}
	}

	private LuaValue wrap(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int savedBase = base;
				base = stack.size();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						push(args.arg(i));
					}
					int count = function.invoke(LuaState.this);
					LuaValue[] results = stack.subList(stack.size() - count, stack.size()).toArray(new LuaValue[0]);
					return LuaValue.varargsOf(results);
				} catch (LuaError e) {
					throw e;
				} catch (RuntimeException e) {
					throw new LuaError(e);
				} finally {
					stack.subList(base, stack.size()).clear();
					base = savedBase;
				}
			}
		};
	}

	private void push(LuaValue v) {
		stack.add(v);
	}

	/** The value at index; nil for an index past the top, as for a missing argument. */
	private LuaValue value(int index) {
		int at = index > 0 ? base + index - 1 : stack.size() + index;
		return at < stack.size() ? stack.get(at) : LuaValue.NIL;
	}
}
