/*
 * Empty marker interface with no methods; implementing it only tags a type.
 */
package fr.talrira.core.types;

public interface WithDetailedView {
}
