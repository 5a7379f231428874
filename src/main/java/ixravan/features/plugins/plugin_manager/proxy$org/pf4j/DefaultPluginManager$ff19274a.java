/*
 * Extends the pf4j plugin manager so that each public overridable method can be replaced at
 * runtime by a function held in a persistent map keyed by method name. On every call a method
 * reads the map. If the key has a non-null function, the method invokes it with the instance first
 * and then the call's own arguments, and casts or unboxes the result. Otherwise it runs the
 * inherited implementation. __initClojureFnMappings installs the mappings and
 * __updateClojureFnMappings merges new ones in. Because the lookup repeats on each call, a change
 * takes effect from the next call on, and all overloads of one name share a single key.
 */
package ixravan.features.plugins.plugin_manager.proxy$org.pf4j;

import clojure.lang.IFn;
import clojure.lang.IPersistentCollection;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.RT;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pf4j.DefaultPluginManager;
import org.pf4j.ExtensionFactory;
import org.pf4j.ExtensionFinder;
import org.pf4j.PluginDescriptor;
import org.pf4j.PluginDescriptorFinder;
import org.pf4j.PluginFactory;
import org.pf4j.PluginLoader;
import org.pf4j.PluginRepository;
import org.pf4j.PluginState;
import org.pf4j.PluginStateEvent;
import org.pf4j.PluginStateListener;
import org.pf4j.PluginStatusProvider;
import org.pf4j.PluginWrapper;
import org.pf4j.RuntimeMode;
import org.pf4j.VersionManager;

/**
 * Implementing IProxy lets code that knows only that interface install, merge and read the
 * method-to-function mappings without referring to the pf4j type.
 */
public class DefaultPluginManager$ff19274a extends DefaultPluginManager implements IProxy {
	/**
	 * Volatile, so a map assigned by one thread is seen by calls on another. It stays null until
	 * __initClojureFnMappings runs, and RT.get on a null map yields null, so until then every
	 * method runs the inherited code, including any method the superclass constructor calls.
	 */
	private volatile IPersistentMap __clojureFnMap;

	/**
	 * Hands the root list straight to the superclass; as with the other two constructors, the
	 * mapping field is still null afterwards.
	 */
	public DefaultPluginManager$ff19274a(List pluginsRoots) {
		super(pluginsRoots);
	}

	public DefaultPluginManager$ff19274a(Path[] pluginsRoots) {
		super(pluginsRoots);
	}

	public DefaultPluginManager$ff19274a() {
	}

	/**
	 * Replaces the whole map and drops earlier entries; it has to run before
	 * __updateClojureFnMappings, which dereferences the current map.
	 */
	public void __initClojureFnMappings(IPersistentMap m) {
		__clojureFnMap = m;
	}

	public void __updateClojureFnMappings(IPersistentMap m) {
		// Consing a map onto a persistent map adds each of its entries, so keys in m replace
		// same-named keys and all others stay. For example, a map holding toString and equals,
		// updated with a new toString, keeps the old equals. A null field here throws
		// NullPointerException.
		__clojureFnMap = (IPersistentMap) ((IPersistentCollection) __clojureFnMap).cons(m);
	}

	public IPersistentMap __getClojureFnMappings() {
		// Hands back the field itself; being a persistent map, it cannot be altered through this
		// reference.
		return __clojureFnMap;
	}

	public Object clone() {
		// The catch lets any checked exception from super.clone() or from the function leave this
		// method, which declares none, without being wrapped.
		try {
			Object fn = RT.get(__clojureFnMap, "clone");
			return (fn != null) ? ((IFn) fn).invoke(this) : super.clone();
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public ExtensionFactory createExtensionFactory() {
		Object fn = RT.get(__clojureFnMap, "createExtensionFactory");
		// The function receives only the instance and must return an ExtensionFactory or nil. Any
		// other type throws ClassCastException at this cast, and nil is returned as null instead
		// of falling back to super. Every reference-returning method below follows the same rule
		// for its own type.
		return (fn != null) ? (ExtensionFactory) ((IFn) fn).invoke(this) : super.createExtensionFactory();
	}

	public ExtensionFinder createExtensionFinder() {
		Object fn = RT.get(__clojureFnMap, "createExtensionFinder");
		return (fn != null) ? (ExtensionFinder) ((IFn) fn).invoke(this) : super.createExtensionFinder();
	}

	public PluginDescriptorFinder createPluginDescriptorFinder() {
		Object fn = RT.get(__clojureFnMap, "createPluginDescriptorFinder");
		return (fn != null) ? (PluginDescriptorFinder) ((IFn) fn).invoke(this)
				: super.createPluginDescriptorFinder();
	}

	public PluginFactory createPluginFactory() {
		Object fn = RT.get(__clojureFnMap, "createPluginFactory");
		return (fn != null) ? (PluginFactory) ((IFn) fn).invoke(this) : super.createPluginFactory();
	}

	public PluginLoader createPluginLoader() {
		Object fn = RT.get(__clojureFnMap, "createPluginLoader");
		return (fn != null) ? (PluginLoader) ((IFn) fn).invoke(this) : super.createPluginLoader();
	}

	public PluginRepository createPluginRepository() {
		Object fn = RT.get(__clojureFnMap, "createPluginRepository");
		return (fn != null) ? (PluginRepository) ((IFn) fn).invoke(this) : super.createPluginRepository();
	}

	public PluginStatusProvider createPluginStatusProvider() {
		Object fn = RT.get(__clojureFnMap, "createPluginStatusProvider");
		return (fn != null) ? (PluginStatusProvider) ((IFn) fn).invoke(this)
				: super.createPluginStatusProvider();
	}

	public List createPluginsRoot() {
		Object fn = RT.get(__clojureFnMap, "createPluginsRoot");
		return (fn != null) ? (List) ((IFn) fn).invoke(this) : super.createPluginsRoot();
	}

	public VersionManager createVersionManager() {
		Object fn = RT.get(__clojureFnMap, "createVersionManager");
		return (fn != null) ? (VersionManager) ((IFn) fn).invoke(this) : super.createVersionManager();
	}

	public ExtensionFactory getExtensionFactory() {
		Object fn = RT.get(__clojureFnMap, "getExtensionFactory");
		return (fn != null) ? (ExtensionFactory) ((IFn) fn).invoke(this) : super.getExtensionFactory();
	}

	public Map getPluginClassLoaders() {
		Object fn = RT.get(__clojureFnMap, "getPluginClassLoaders");
		return (fn != null) ? (Map) ((IFn) fn).invoke(this) : super.getPluginClassLoaders();
	}

	public PluginDescriptorFinder getPluginDescriptorFinder() {
		Object fn = RT.get(__clojureFnMap, "getPluginDescriptorFinder");
		return (fn != null) ? (PluginDescriptorFinder) ((IFn) fn).invoke(this)
				: super.getPluginDescriptorFinder();
	}

	public PluginFactory getPluginFactory() {
		Object fn = RT.get(__clojureFnMap, "getPluginFactory");
		return (fn != null) ? (PluginFactory) ((IFn) fn).invoke(this) : super.getPluginFactory();
	}

	public PluginLoader getPluginLoader() {
		Object fn = RT.get(__clojureFnMap, "getPluginLoader");
		return (fn != null) ? (PluginLoader) ((IFn) fn).invoke(this) : super.getPluginLoader();
	}

	/**
	 * Shares the getPlugins key with the one-argument overload further down, so a mapped function
	 * is called here with just the instance and there with the instance and a PluginState.
	 */
	public List getPlugins() {
		Object fn = RT.get(__clojureFnMap, "getPlugins");
		return (fn != null) ? (List) ((IFn) fn).invoke(this) : super.getPlugins();
	}

	public Path getPluginsRoot() {
		Object fn = RT.get(__clojureFnMap, "getPluginsRoot");
		// Uses its own key, separate from getPluginsRoots, so mapping one leaves the other on the
		// inherited path.
		return (fn != null) ? (Path) ((IFn) fn).invoke(this) : super.getPluginsRoot();
	}

	public List getPluginsRoots() {
		Object fn = RT.get(__clojureFnMap, "getPluginsRoots");
		return (fn != null) ? (List) ((IFn) fn).invoke(this) : super.getPluginsRoots();
	}

	public List getResolvedPlugins() {
		Object fn = RT.get(__clojureFnMap, "getResolvedPlugins");
		return (fn != null) ? (List) ((IFn) fn).invoke(this) : super.getResolvedPlugins();
	}

	public RuntimeMode getRuntimeMode() {
		Object fn = RT.get(__clojureFnMap, "getRuntimeMode");
		return (fn != null) ? (RuntimeMode) ((IFn) fn).invoke(this) : super.getRuntimeMode();
	}

	public List getStartedPlugins() {
		Object fn = RT.get(__clojureFnMap, "getStartedPlugins");
		return (fn != null) ? (List) ((IFn) fn).invoke(this) : super.getStartedPlugins();
	}

	public String getSystemVersion() {
		Object fn = RT.get(__clojureFnMap, "getSystemVersion");
		return (fn != null) ? (String) ((IFn) fn).invoke(this) : super.getSystemVersion();
	}

	public List getUnresolvedPlugins() {
		Object fn = RT.get(__clojureFnMap, "getUnresolvedPlugins");
		return (fn != null) ? (List) ((IFn) fn).invoke(this) : super.getUnresolvedPlugins();
	}

	public String getVersion() {
		Object fn = RT.get(__clojureFnMap, "getVersion");
		return (fn != null) ? (String) ((IFn) fn).invoke(this) : super.getVersion();
	}

	public VersionManager getVersionManager() {
		Object fn = RT.get(__clojureFnMap, "getVersionManager");
		return (fn != null) ? (VersionManager) ((IFn) fn).invoke(this) : super.getVersionManager();
	}

	public int hashCode() {
		Object fn = RT.get(__clojureFnMap, "hashCode");
		// The function's result must be a Number and is narrowed with intValue. A Clojure long of
		// 4294967297 therefore becomes 1, and a non-number throws ClassCastException.
		return (fn != null) ? ((Number) ((IFn) fn).invoke(this)).intValue() : super.hashCode();
	}

	public void initialize() {
		Object fn = RT.get(__clojureFnMap, "initialize");
		// For void methods the function's return value is discarded. A mapped function replaces
		// the inherited initialize outright instead of running alongside it.
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.initialize();
		}
	}

	public boolean isDevelopment() {
		Object fn = RT.get(__clojureFnMap, "isDevelopment");
		// The result must be a java.lang.Boolean. A nil return throws NullPointerException at
		// booleanValue, and any other truthy value, such as a keyword, throws ClassCastException
		// instead of counting as true. The same holds for every boolean method below.
		return (fn != null) ? ((Boolean) ((IFn) fn).invoke(this)).booleanValue() : super.isDevelopment();
	}

	public boolean isExactVersionAllowed() {
		Object fn = RT.get(__clojureFnMap, "isExactVersionAllowed");
		return (fn != null) ? ((Boolean) ((IFn) fn).invoke(this)).booleanValue()
				: super.isExactVersionAllowed();
	}

	public boolean isNotDevelopment() {
		// Looked up under its own key, so a mapping for isDevelopment does not change what this
		// method returns.
		Object fn = RT.get(__clojureFnMap, "isNotDevelopment");
		return (fn != null) ? ((Boolean) ((IFn) fn).invoke(this)).booleanValue() : super.isNotDevelopment();
	}

	public void loadPlugins() {
		// Each bulk lifecycle step (load, resolve, start, stop, unload) has its own key and can be
		// replaced independently of the others.
		Object fn = RT.get(__clojureFnMap, "loadPlugins");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.loadPlugins();
		}
	}

	public void resolvePlugins() {
		Object fn = RT.get(__clojureFnMap, "resolvePlugins");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.resolvePlugins();
		}
	}

	public void startPlugins() {
		Object fn = RT.get(__clojureFnMap, "startPlugins");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.startPlugins();
		}
	}

	public void stopPlugins() {
		Object fn = RT.get(__clojureFnMap, "stopPlugins");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.stopPlugins();
		}
	}

	public String toString() {
		Object fn = RT.get(__clojureFnMap, "toString");
		// A function returning anything but a String, including a number, fails here with
		// ClassCastException.
		return (fn != null) ? (String) ((IFn) fn).invoke(this) : super.toString();
	}

	public void unloadPlugins() {
		Object fn = RT.get(__clojureFnMap, "unloadPlugins");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.unloadPlugins();
		}
	}

	public void addPluginStateListener(PluginStateListener listener) {
		Object fn = RT.get(__clojureFnMap, "addPluginStateListener");
		// The listener becomes the function's second argument after the instance.
		if (fn != null) {
			((IFn) fn).invoke(this, listener);
		} else {
			super.addPluginStateListener(listener);
		}
	}

	public void checkPluginId(String pluginId) {
		Object fn = RT.get(__clojureFnMap, "checkPluginId");
		if (fn != null) {
			((IFn) fn).invoke(this, pluginId);
		} else {
			super.checkPluginId(pluginId);
		}
	}

	public boolean deletePlugin(String pluginId) {
		Object fn = RT.get(__clojureFnMap, "deletePlugin");
		return (fn != null) ? ((Boolean) ((IFn) fn).invoke(this, pluginId)).booleanValue()
				: super.deletePlugin(pluginId);
	}

	public boolean disablePlugin(String pluginId) {
		Object fn = RT.get(__clojureFnMap, "disablePlugin");
		return (fn != null) ? ((Boolean) ((IFn) fn).invoke(this, pluginId)).booleanValue()
				: super.disablePlugin(pluginId);
	}

	public boolean enablePlugin(String pluginId) {
		Object fn = RT.get(__clojureFnMap, "enablePlugin");
		return (fn != null) ? ((Boolean) ((IFn) fn).invoke(this, pluginId)).booleanValue()
				: super.enablePlugin(pluginId);
	}

	public boolean equals(Object other) {
		Object fn = RT.get(__clojureFnMap, "equals");
		// The function receives the instance and the other object, which may be null, and must
		// return a Boolean as described for isDevelopment.
		return (fn != null) ? ((Boolean) ((IFn) fn).invoke(this, other)).booleanValue() : super.equals(other);
	}

	public void firePluginStateEvent(PluginStateEvent event) {
		Object fn = RT.get(__clojureFnMap, "firePluginStateEvent");
		if (fn != null) {
			((IFn) fn).invoke(this, event);
		} else {
			super.firePluginStateEvent(event);
		}
	}

	public Set getExtensionClassNames(String pluginId) {
		Object fn = RT.get(__clojureFnMap, "getExtensionClassNames");
		return (fn != null) ? (Set) ((IFn) fn).invoke(this, pluginId) : super.getExtensionClassNames(pluginId);
	}

	public List getExtensionClasses(Class type) {
		// This overload and the String, List and two-argument forms all look up
		// getExtensionClasses. The one function therefore receives a Class, a String or a List as
		// its second argument, or a Class and a String, and has to dispatch on argument count and
		// type.
		Object fn = RT.get(__clojureFnMap, "getExtensionClasses");
		return (fn != null) ? (List) ((IFn) fn).invoke(this, type) : super.getExtensionClasses(type);
	}

	public List getExtensionClasses(String pluginId) {
		Object fn = RT.get(__clojureFnMap, "getExtensionClasses");
		return (fn != null) ? (List) ((IFn) fn).invoke(this, pluginId) : super.getExtensionClasses(pluginId);
	}

	public List getExtensionClasses(List extensionWrappers) {
		Object fn = RT.get(__clojureFnMap, "getExtensionClasses");
		return (fn != null) ? (List) ((IFn) fn).invoke(this, extensionWrappers)
				: super.getExtensionClasses(extensionWrappers);
	}

	public List getExtensions(Class type) {
		// As with getExtensionClasses, every getExtensions overload shares this key, so the
		// function sees a Class, a String, a List, or a Class followed by a plugin id.
		Object fn = RT.get(__clojureFnMap, "getExtensions");
		return (fn != null) ? (List) ((IFn) fn).invoke(this, type) : super.getExtensions(type);
	}

	public List getExtensions(String pluginId) {
		Object fn = RT.get(__clojureFnMap, "getExtensions");
		return (fn != null) ? (List) ((IFn) fn).invoke(this, pluginId) : super.getExtensions(pluginId);
	}

	public List getExtensions(List extensionWrappers) {
		Object fn = RT.get(__clojureFnMap, "getExtensions");
		return (fn != null) ? (List) ((IFn) fn).invoke(this, extensionWrappers)
				: super.getExtensions(extensionWrappers);
	}

	public PluginWrapper getPlugin(String pluginId) {
		Object fn = RT.get(__clojureFnMap, "getPlugin");
		return (fn != null) ? (PluginWrapper) ((IFn) fn).invoke(this, pluginId) : super.getPlugin(pluginId);
	}

	public ClassLoader getPluginClassLoader(String pluginId) {
		Object fn = RT.get(__clojureFnMap, "getPluginClassLoader");
		return (fn != null) ? (ClassLoader) ((IFn) fn).invoke(this, pluginId) : super.getPluginClassLoader(pluginId);
	}

	public String getPluginLabel(PluginDescriptor descriptor) {
		Object fn = RT.get(__clojureFnMap, "getPluginLabel");
		return (fn != null) ? (String) ((IFn) fn).invoke(this, descriptor) : super.getPluginLabel(descriptor);
	}

	public List getPlugins(PluginState state) {
		// Here the function receives the instance and the state, so a function mapped to
		// getPlugins must accept both one and two arguments.
		Object fn = RT.get(__clojureFnMap, "getPlugins");
		return (fn != null) ? (List) ((IFn) fn).invoke(this, state) : super.getPlugins(state);
	}

	public String idForPath(Path pluginPath) {
		Object fn = RT.get(__clojureFnMap, "idForPath");
		return (fn != null) ? (String) ((IFn) fn).invoke(this, pluginPath) : super.idForPath(pluginPath);
	}

	public boolean isPluginDisabled(String pluginId) {
		Object fn = RT.get(__clojureFnMap, "isPluginDisabled");
		return (fn != null) ? ((Boolean) ((IFn) fn).invoke(this, pluginId)).booleanValue()
				: super.isPluginDisabled(pluginId);
	}

	public boolean isPluginValid(PluginWrapper pluginWrapper) {
		Object fn = RT.get(__clojureFnMap, "isPluginValid");
		return (fn != null) ? ((Boolean) ((IFn) fn).invoke(this, pluginWrapper)).booleanValue()
				: super.isPluginValid(pluginWrapper);
	}

	public String loadPlugin(Path pluginPath) {
		// Returns whatever String the function produces, null included, with no check on it.
		Object fn = RT.get(__clojureFnMap, "loadPlugin");
		return (fn != null) ? (String) ((IFn) fn).invoke(this, pluginPath) : super.loadPlugin(pluginPath);
	}

	public PluginWrapper loadPluginFromPath(Path pluginPath) {
		Object fn = RT.get(__clojureFnMap, "loadPluginFromPath");
		return (fn != null) ? (PluginWrapper) ((IFn) fn).invoke(this, pluginPath)
				: super.loadPluginFromPath(pluginPath);
	}

	public void removePluginStateListener(PluginStateListener listener) {
		Object fn = RT.get(__clojureFnMap, "removePluginStateListener");
		if (fn != null) {
			((IFn) fn).invoke(this, listener);
		} else {
			super.removePluginStateListener(listener);
		}
	}

	public void setExactVersionAllowed(boolean exactVersionAllowed) {
		Object fn = RT.get(__clojureFnMap, "setExactVersionAllowed");
		if (fn != null) {
			((IFn) fn).invoke(this, (exactVersionAllowed) ? Boolean.TRUE : Boolean.FALSE);
		} else {
			super.setExactVersionAllowed(exactVersionAllowed);
		}
	}

	public void setSystemVersion(String version) {
		Object fn = RT.get(__clojureFnMap, "setSystemVersion");
		if (fn != null) {
			((IFn) fn).invoke(this, version);
		} else {
			super.setSystemVersion(version);
		}
	}

	public PluginState startPlugin(String pluginId) {
		Object fn = RT.get(__clojureFnMap, "startPlugin");
		// startPlugin has one overload, so its function is always called with exactly two
		// arguments.
		return (fn != null) ? (PluginState) ((IFn) fn).invoke(this, pluginId) : super.startPlugin(pluginId);
	}

	public PluginState stopPlugin(String pluginId) {
		// Shares the stopPlugin key with the two-argument overload below, so the function may get
		// either two or three arguments.
		Object fn = RT.get(__clojureFnMap, "stopPlugin");
		return (fn != null) ? (PluginState) ((IFn) fn).invoke(this, pluginId) : super.stopPlugin(pluginId);
	}

	public boolean unloadPlugin(String pluginId) {
		// Shares the unloadPlugin key with the overload that takes a dependents flag, and must
		// return a Boolean.
		Object fn = RT.get(__clojureFnMap, "unloadPlugin");
		return (fn != null) ? ((Boolean) ((IFn) fn).invoke(this, pluginId)).booleanValue()
				: super.unloadPlugin(pluginId);
	}

	public void validatePluginDescriptor(PluginDescriptor descriptor) {
		// Any exception the function throws propagates straight to the caller, so a mapped
		// function can reject a descriptor by throwing.
		Object fn = RT.get(__clojureFnMap, "validatePluginDescriptor");
		if (fn != null) {
			((IFn) fn).invoke(this, descriptor);
		} else {
			super.validatePluginDescriptor(descriptor);
		}
	}

	public PluginWrapper whichPlugin(Class clazz) {
		Object fn = RT.get(__clojureFnMap, "whichPlugin");
		return (fn != null) ? (PluginWrapper) ((IFn) fn).invoke(this, clazz) : super.whichPlugin(clazz);
	}

	public List getExtensionClasses(Class type, String pluginId) {
		// The function receives the instance, the Class and the plugin id, in that order.
		Object fn = RT.get(__clojureFnMap, "getExtensionClasses");
		return (fn != null) ? (List) ((IFn) fn).invoke(this, type, pluginId) : super.getExtensionClasses(type,
				pluginId);
	}

	public List getExtensions(Class type, String pluginId) {
		Object fn = RT.get(__clojureFnMap, "getExtensions");
		return (fn != null) ? (List) ((IFn) fn).invoke(this, type, pluginId) : super.getExtensions(type, pluginId);
	}

	public PluginState stopPlugin(String pluginId, boolean stopDependents) {
		Object fn = RT.get(__clojureFnMap, "stopPlugin");
		// The dependents flag is boxed to a canonical Boolean and arrives as the third argument.
		return (fn != null) ? (PluginState) ((IFn) fn).invoke(this, pluginId, (stopDependents) ? Boolean.TRUE : Boolean.FALSE)
				: super.stopPlugin(pluginId, stopDependents);
	}

	public boolean unloadPlugin(String pluginId, boolean unloadDependents) {
		Object fn = RT.get(__clojureFnMap, "unloadPlugin");
		// The function must return a Boolean even though this form also passes a boxed flag.
		return (fn != null) ? ((Boolean) ((IFn) fn).invoke(this, pluginId, (unloadDependents) ? Boolean.TRUE : Boolean.FALSE))
				.booleanValue() : super.unloadPlugin(pluginId, unloadDependents);
	}

	public PluginWrapper createPluginWrapper(PluginDescriptor descriptor, Path pluginPath, ClassLoader pluginClassLoader) {
		Object fn = RT.get(__clojureFnMap, "createPluginWrapper");
		// All three arguments follow the instance, so the mapped function takes four parameters.
		return (fn != null) ? (PluginWrapper) ((IFn) fn).invoke(this, descriptor, pluginPath, pluginClassLoader)
				: super.createPluginWrapper(descriptor, pluginPath, pluginClassLoader);
	}

	// Throws any throwable, checked or not, without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the type variable is erased and performs no check at runtime, so the
		// original throwable leaves unchanged. At the call site T is inferred as RuntimeException,
		// so callers need no throws clause. The declared RuntimeException return type only lets a
		// caller write throw rethrow(t); the method never returns normally.
		throw (T) thrown;
	}
}
