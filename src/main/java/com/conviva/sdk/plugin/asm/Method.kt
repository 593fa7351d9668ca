/*
 * Gives the bytecode hooks a method as a key and maps its parameters to local slots. For example,
 * a non-static method with descriptor (JLjava/lang/Object;)V puts parameter 1 at slot 2 + 1 = 3,
 * or at 2 if the method is static.
 */
package com.conviva.sdk.plugin.asm

import java.util.Objects
import org.objectweb.asm.Type

/**
 * A method by its owner, name and descriptor; two methods are equal when these three are.
 * [isStatic] places the parameters in the local slots, and [argIndex] is the index of the
 * argument that a hook is interested in.
 */
class Method(
    val owner: Type,
    val name: String,
    val desc: String,
    val isStatic: Boolean = false,
    val argIndex: Int = 0
) {
    /**
     * The types are parsed from desc again on every read.
     */
    val parameterTypes: Array<Type> get() = Type.getArgumentTypes(desc)

    /** Local-variable slot of parameter [i]: after `this` unless static, long and double taking two. */
    fun getLocalsSlotForParameter(i: Int): Int =
        parameterTypes.take(i).sumOf { it.size } + if (isStatic) 0 else 1

    override fun equals(other: Any?) =
        other is Method && owner == other.owner && name == other.name && desc == other.desc

    override fun hashCode() = Objects.hash(owner, name, desc)

    override fun toString() = "${owner.internalName}.$name$desc"
}
