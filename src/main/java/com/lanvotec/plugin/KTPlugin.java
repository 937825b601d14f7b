package com.lanvotec.plugin;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The base abstract class for all plugins
 * <p>
 * Actions are methods declared by the plugin class that take a Context
 * (android.content.Context), a HashMap (container of arguments) and a
 * KTPluginExecutor.Callback (asynch callback); they are looked up by name.
 * <p>
 * 
 */
public abstract class KTPlugin {
	
	/**
	 * Invoked by PluginCenter right after the plugin instance is created
	 */
	public abstract void onCreate(Context context);
	
	/**
	 * Return the plugin's name, used as its key in PluginCenter
	 */
	public abstract String getName(Context context);
	
	/**
	 * Plugin category, used to look plugins up by category
	 * 
	 */
	public abstract String getCategory(Context context);
	
	/**
	 * Plugin priority
	 * <p>
	 * Among plugins of the same category, the one with the highest priority is used first
	 * 
	 */
	public abstract int getPriority(Context context);

	/**
	 * Return a localized description of the plugin
	 */
	public abstract String localizedName(Context context);

	/**
	 * Return the version of plugin implementation
	 */
	public abstract String getVersion(Context context);
	
	/**
	 * Return one undeclared property of current plugin
	 */
	public abstract Object property(Context context, String key);
	
	/**
	 * Return a list of plugin integration errors
	 */
	public abstract ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> props);
	
	/**
	 * Looks up only methods declared on the concrete class, not inherited ones, and only with
	 * exactly the parameter types Context, HashMap and KTPluginExecutor.Callback.
	 */
	final Object invokeAction(Context context, String action, HashMap args, KTPluginExecutor.Callback callback) {
		
		try {
			Method m = getClass().getDeclaredMethod(action, Context.class, HashMap.class, KTPluginExecutor.Callback.class);
			
			return m.invoke(this, context, args, callback);

		} catch (Exception e) {
			// Any failure, including one thrown inside the action itself, reaches the callback as
			// action not found, and null is returned.
			e.printStackTrace();
			// action not found
			if (callback != null) {
				callback.onExecutionFailure(KTPluginError.actionNotFoundError(action));
			}
		}
		return null;
	}
	
	/**
	 * Uses the same lookup as invokeAction, so an inherited action counts as unsupported. Null or
	 * empty names give false.
	 */
	public boolean isActionSupported(String action){
		if(!TextUtils.isEmpty(action)) {
			try {
				Method m = getClass().getDeclaredMethod(action, Context.class, HashMap.class, KTPluginExecutor.Callback.class);
				return (m != null);
			} catch (Exception e) {
			}
		}
		return false;
	}
	
	/**
	 * This method used to get property with {@code String} type
	 * If property != null, return it cast to String; else, return defVal
	 */
	public String stringProperty(Context context, String key, String defVal) {
		
		// A non-String property throws ClassCastException instead of returning defVal.
		String temp = (String) property(context, key);
		if(temp != null) {
			return temp;
		}
		
		return defVal;
	}
	
	/**
	 * This method used to get property with boolean type
	 * If property != null && property instanceof Boolean, return it; else, return defVal
	 */
	public boolean booleanProperty(Context context, String key, boolean defVal) {
		
	    Object temp = property(context, key);
		if (temp != null && temp instanceof Boolean) {
			return ((Boolean) temp).booleanValue();
		}
		return defVal;
	}
	
	/**
	 * Accepts an Integer or a numeric String: "42" gives 42, while "4.2", a Long or any other type
	 * gives defVal.
	 */
	public int intProperty(Context context, String key, int defVal) {
		
		Object temp = property(context, key);
		if(temp != null) {
			if (temp instanceof Integer) {
				return ((Integer) temp).intValue();
			} else if(temp instanceof String) {
				try {
					return Integer.parseInt((String)temp);
				}catch(NumberFormatException e){
				}
			}
		}
	
		return defVal;
	}
}
