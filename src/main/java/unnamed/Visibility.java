/*
 * Two-valued visibility state whose only members are Shown and Hidden.
 */
package unnamed;

public enum Visibility {

    Shown,
    Hidden

}
