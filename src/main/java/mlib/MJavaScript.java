/*
 * Runs JavaScript text through a javax.script engine looked up by the name "javascript", with or
 * without a Bindings of named values, and turns script errors into MException. The main method
 * shows the order of calls: createBindings, put the values, then eval with those bindings.
 */
package mlib;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class MJavaScript {
	public static void main(String[] args) {
		try {
			MJavaScript js = new MJavaScript();
			
			String script = "add(a, b); function add(n1, n2) { return n1 + n2; }";
			
			Bindings b = js.createBindings();
			b.put("a", Integer.valueOf(1));
			b.put("b", Integer.valueOf(2)); 
			
			// The script's value is the result of its last statement, here add(1, 2); the cast
			// expects the engine to hand back that sum as a Double.
			double r = (Double) js.eval(script, b);
			
			System.out.println("Sum: " + r);
			
		} catch(MException e) {
			e.printStackTrace();
		}
	}
	
	private ScriptEngine iEngine;
	
	public MJavaScript() {
		// Load the ScriptEngine
		ScriptEngineManager manager = new ScriptEngineManager();
		// getEngineByName returns null when no engine has this name, and every later call then
		// fails.
		iEngine = manager.getEngineByName("javascript");
	}
	
	public Bindings createBindings() {
		return iEngine.createBindings();
	}
	
	public Object eval(final String js) throws MException {
		try {
			return iEngine.eval(js);
		} catch(ScriptException e) {
			throw new MException(e);
		}
	}
	
	public Object eval(final String js, Bindings b) throws MException {
		try {
			// With no bindings the script runs against the engine's own context.
			if(b == null)
				return iEngine.eval(js);
			else
				return iEngine.eval(js, b);
		} catch(ScriptException e) {
			throw new MException(e);
		}
	}
}
