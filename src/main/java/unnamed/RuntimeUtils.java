package unnamed;

/**
 * The same helpers as LangUtils, under the name some callers use.
 */
public final class RuntimeUtils extends LangUtils {
}
