/*
 * An empty type, so that ClickableElement can be returned as a Modifier.
 */
package androidx.compose.ui

interface Modifier
