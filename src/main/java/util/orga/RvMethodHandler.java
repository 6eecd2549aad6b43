package util.orga;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import rv3D.Nullable;

import util.logging.Rvlog;

/**
 * Calls a method of an object by its name, as the configuration files and table descriptions
 * give it: "name", "name()", "name('text')" (string arguments separated by ',') or, as the browser
 * tables write it, "name#text" (each argument after a '#').
 * Every name that could not be called is remembered for {@link #logMisses()}.
 */
public class RvMethodHandler
{
	/** "Class.method" of the calls that failed */
	private static final Set<String> s_misses = ConcurrentHashMap.newKeySet();

	private final String m_methodName;
	@Nullable private final Object m_target;
	/** The method found by the last getMethod */
	@Nullable private Method m_method;

	public RvMethodHandler(String methodName, @Nullable Object target)
	{
		m_methodName = methodName;
		m_target = target;
	}

	/**
	 * The public method of the handler's name that the target has and that takes one argument of
	 * the parameter's type, null when there is none.
	 */
	@Nullable public Method getMethod(@Nullable Object target, @Nullable Object parameter)
	{
		m_method = null;
		if (target == null) return null;
		for (Method m : target.getClass().getMethods())
		{
			if (!m.getName().equals(m_methodName) || m.getParameterCount() != 1) continue;
			if (parameter == null || m.getParameterTypes()[0].isInstance(parameter))
			{
				m_method = m;
				break;
			}
		}
		if (m_method == null) miss(target, m_methodName);
		return m_method;
	}

	/** Calls the method found by getMethod with the parameter; null if there is none or it fails */
	@Nullable public Object invokeMethodWithParameter(Object parameter)
	{
		if (m_method == null && getMethod(m_target, parameter) == null) return null;
		try
		{
			return m_method.invoke(m_target, parameter);
		}
		catch (IllegalAccessException | InvocationTargetException e)
		{
			Rvlog.logger.error("call of " + m_methodName + " failed: " + Rvlog.toString(e instanceof InvocationTargetException ite ? ite.getCause() : e));
			return null;
		}
	}

	/**
	 * The public method that the target has for the handler's text form (its name, taking its
	 * arguments), null when there is none.
	 */
	@Nullable public Method getMethod(@Nullable Object target)
	{
		m_method = target == null ? null : find(target.getClass(), name(m_methodName), arguments(m_methodName).length);
		if (m_method == null && target != null) miss(target, m_methodName);
		return m_method;
	}

	/** Calls the handler's method (in the text form of the class comment) on its target; null if it has none or the call fails */
	@Nullable public Object invokeMethod()
	{
		if (getMethod(m_target) == null) return null;
		try
		{
			return m_method.invoke(m_target, (Object[]) arguments(m_methodName));
		}
		catch (ReflectiveOperationException e)
		{
			Rvlog.logger.error("call of " + m_methodName + " failed: " + Rvlog.toString(e instanceof InvocationTargetException ite ? ite.getCause() : e));
			return null;
		}
	}

	/** Calls the method given in the text form on the target; null if it has none or it fails */
	@Nullable public static Object invokeMethod(String methodNameWithArguments, @Nullable Object target)
	{
		try
		{
			return new RvMethodHandler(methodNameWithArguments, target).invokeMethod();
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/** The calls that failed so far, one a line */
	public static String logMisses()
	{
		List<String> misses = new ArrayList<>(s_misses);
		misses.sort(null);
		return String.join("\n", misses);
	}

	private static void miss(Object target, String methodName)
	{
		s_misses.add(target.getClass().getSimpleName() + "." + methodName);
	}

	private static String name(String text)
	{
		int i = text.indexOf('(');
		if (i < 0) i = text.indexOf('#');
		return (i < 0 ? text : text.substring(0, i)).trim();
	}

	private static String[] arguments(String text)
	{
		int i = text.indexOf('(');
		int h = text.indexOf('#');
		if (i < 0 && h >= 0) return text.substring(h + 1).split("#");
		int j = text.lastIndexOf(')');
		if (i < 0 || j <= i + 1) return new String[0];
		String inside = text.substring(i + 1, j).trim();
		if (inside.isEmpty()) return new String[0];
		String[] args = inside.split(",");
		for (int k = 0; k < args.length; k++) args[k] = args[k].trim().replaceAll("^['\"]|['\"]$", "");
		return args;
	}

	/** The public method of that name taking that many String arguments */
	@Nullable private static Method find(Class<?> cls, String name, int nbArgs)
	{
		for (Method m : cls.getMethods())
		{
			if (!m.getName().equals(name) || m.getParameterCount() != nbArgs) continue;
			boolean ok = true;
			for (Class<?> p : m.getParameterTypes()) ok &= p.isAssignableFrom(String.class);
			if (ok) return m;
		}
		return null;
	}
}
