/*
 * An empty class that only fills the role parameter of clickable.
 */
package androidx.compose.ui.semantics

class Role
