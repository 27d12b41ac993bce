/*
 * Thin wrapper around one BeanShell Interpreter. The import and add calls set up its namespace and
 * variables, and eval runs scripts against that shared state. Variables set through add stay
 * visible to later eval calls on the same instance.
 */
package com.valbetor.jraf.util;

import bsh.Interpreter;

public class BeanShell {
	private Interpreter beanshell;

	public BeanShell() {
		this.beanshell = new Interpreter();
	}

	public void importClass(String cls) {
		beanshell.getNameSpace().importClass(cls);
	}

	public void importPackage(String pkg) {
		beanshell.getNameSpace().importPackage(pkg);
	}

	public void importStatic(Class cls) {
		beanshell.getNameSpace().importStatic(cls);
	}

	public Object eval(String expression) throws Exception {
		return beanshell.eval(expression);
	}

	public void add(String param, Object value) throws Exception {
		beanshell.set(param, value);
	}

	/**
	 * The primitive overloads pass straight to the matching Interpreter.set overloads, so scripts
	 * see them as primitive values.
	 */
	public void add(String param, int value) throws Exception {
		beanshell.set(param, value);
	}

	public void add(String param, double value) throws Exception {
		beanshell.set(param, value);
	}

	public void add(String param, long value) throws Exception {
		beanshell.set(param, value);
	}

	public void add(String param, float value) throws Exception {
		beanshell.set(param, value);
	}

	public void add(String param, boolean value) throws Exception {
		beanshell.set(param, value);
	}

}
