package plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Where a plug-in class finds its jars and its native libraries, as paths relative to the
 * development tree (the PluginManager copies the libraries in development).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RvPlugin
{
	String[] jarLocations() default {};

	String[] dllLocations() default {};
}
