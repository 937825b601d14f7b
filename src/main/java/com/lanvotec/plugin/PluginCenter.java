/*
 * Registry of KTPlugin instances keyed by getName. setPluginClasses must supply the class names
 * before initialize. initialize runs once: it loads each class by name, creates an instance, calls
 * onCreate, and stores it. The lookup methods read the shared Hashtable and rely on initialize
 * having run.
 */
package com.lanvotec.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * 
 * The plugin management center
 * <p>
 * Instantiates the plugin classes given through setPluginClasses and returns plugins by name or category
 * <p>
 * Some useful methods like getPluginByCategory(context,category),setPluginClasses(),are provided
 * 
 */
public class PluginCenter {
	
	private final static String[] builtinPluginClasses = new String[] {
		"KTPluginSnsBase"
	};
	
	/**
	 * Set to true before any plugin loads, so a later call returns at once even if every plugin
	 * failed.
	 */
	private static boolean initialized = false;
	/**
	 * Null until initialize runs; getPlugin and getPluginsByCategory use it without a null check.
	 */
	private static Hashtable<String, KTPlugin> plugins;
	private static ArrayList<String> pluginClassNames;
	
	/**
	 * Get initialized state of PluginCenter
	 */
	public final static synchronized boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Must be called before initialize, because detectPluginClasses iterates this list directly.
	 */
	public final static void setPluginClasses(ArrayList<String> pluginClassNames) {
		PluginCenter.pluginClassNames = pluginClassNames;
	}
	
	public final static synchronized void initialize(Context context) {
		if(initialized) return;
		
		// Set first, so repeated calls never retry, even after failures.
		initialized = true;
		
		ArrayList<Class<KTPlugin>> pluginClasses = detectPluginClasses(context);

		plugins = new Hashtable<String, KTPlugin>();
		
		if(pluginClasses != null) {
			for (Class<KTPlugin> pluginClass : pluginClasses) {
				
				try {
					// Requires an accessible no-argument constructor; an exception here skips only
					// this plugin and is logged.
					KTPlugin plugin = pluginClass.newInstance();
					plugin.onCreate(context);
					
					String name = plugin.getName(context);
					// A plugin with an empty name is created and receives onCreate but is not
					// registered; with duplicate names, the later class in the list replaces the
					// earlier one.
					if (!TextUtils.isEmpty(name)) {
						plugins.put(name, plugin);
						KTLog.d("KTPluginCenter", "Initialized plugin: " + plugin.getName(context) + ", v" + plugin.getVersion(context));
					}
				} catch (Exception e) {
					KTLog.e("KTPluginCenter", "", e);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static ArrayList<Class<KTPlugin>> detectPluginClasses(Context context) {
		
		ArrayList<Class<KTPlugin>> pluginClasses = new ArrayList<Class<KTPlugin>>();
		
		for(String className : pluginClassNames) {
			
			// For example "com/x/Foo" becomes "com.x.Foo", the form Class.forName accepts.
			className = className.replace('/', '.');
			try {
				Class<?> c = null;
				Log.v("KTPluginCenter", "KTPlugin detect class:" + className);
				try {
					c = Class.forName(className);
				} catch (Exception ee) {
					continue;
				}
				
				// Excludes the abstract base class itself; an abstract subclass passes this check
				// and then fails at newInstance.
				if (c != KTPlugin.class && KTPlugin.class.isAssignableFrom(c)) {
					Log.v("KTPluginCenter", "KTPlugin find class:" + className);
					pluginClasses.add((Class<KTPlugin>) c);
				}
			} catch (Exception e) {
				KTLog.e("KTPluginCenter", "", e);
			}
		}
		
		return pluginClasses;
	}

	public final static KTPlugin getPlugin(String pluginName) {
		// Exact, case-sensitive match on getName; returns null when nothing is registered under
		// that name.
		return plugins.get(pluginName);
	}
	
	/**
	 * Return the implementation of plugin by a given category
	 */
	public final static KTPlugin getPluginByCategory(Context context, String category) {
		
		ArrayList<KTPlugin> plugins = getPluginsByCategory(context, category);
		if(plugins != null && !plugins.isEmpty()) {
			// After the sort, index 0 is the plugin with the highest priority.
			return plugins.get(0);
		}
		
		return null;
	}
	
	/**
	 * Return the implementations of plugins by a given category, highest priority first
	 */
	public final static ArrayList<KTPlugin> getPluginsByCategory(final Context context, String category) {
		
		// A null or empty category returns null, while a category with no matches returns an empty
		// list.
		if(!TextUtils.isEmpty(category)) {

			ArrayList<KTPlugin> plugins = new ArrayList<KTPlugin>();
			for(KTPlugin plugin : PluginCenter.plugins.values()) {
				if(category.equalsIgnoreCase(plugin.getCategory(context))) {
					plugins.add(plugin);
				}
			}
			Collections.sort(plugins, new Comparator(){
				public int compareByPriority(KTPlugin object1,KTPlugin object2) {
					// Sorts in descending order: for priorities 5 and 1, this gives 1 - 5 = -4, so
					// 5 comes first; ties keep the Hashtable's iteration order.
					return object2.getPriority(context) - object1.getPriority(context);
				}
				@Override
				public int compare(Object object1, Object object2) {
					return compareByPriority((KTPlugin) object1, (KTPlugin) object2);
				}
			});
			return plugins;
		}
		return null;
	}
	
	public final static Collection<KTPlugin> getAllPlugins(Context context){
		
		if(plugins != null) {
			// Returns the Hashtable's live values view, not a copy.
			return plugins.values();
		}
		
		return null;
	}
}
