/*
 * Rewrites app bytecode at build time with ASM so that clicks, navigation controller creation,
 * fragment visibility changes, new intents and network calls also reach static tracking hooks.
 * InstrumentationVisitor stores the class type and its interfaces in visit. visitMethod then
 * compares each method against fixed targets and returns either a small visitor that inserts a
 * hook or a ConvivaMethodVisitor. ConvivaMethodVisitor rewrites URL and OkHttp calls, adds a click
 * hook at the start of onClick methods, and records lambda bodies that implement
 * View.OnClickListener in a map shared by all methods of the class. That map is filled while
 * invokedynamic instructions are visited, so a lambda body gets the click hook only if ASM visits
 * it after the method that creates the lambda.
 */
package com.conviva.sdk.plugin.asm

import com.conviva.sdk.plugin.InstrumentationConfig
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.ANDROIDX_FRAGMENTACTIVITY_ONNEWINTENT
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.COMPOSE_FOUNDATION_MODIFIER_CLICKABLE
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.CONVIVA_COMPOSE_ONCLICK_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.CONVIVA_FRAGMENT_SETUSERVISIBLEHINT
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.CONVIVA_NAVIGATION_INSTRUMENT
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.CONVIVA_OKHTTP_CLIENT_BUILDER__BUILD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.CONVIVA_ONCLICK_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.CONVIVA_ONNEWINTENT
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.CONVIVA_URLCONN_GETCONTENT_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.CONVIVA_URLCONN_OPENCONNECTION_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.CONVIVA_URLCONN_OPENSTREAM_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.FRAGMENT_SETUSERVISIBLEHINT
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.LAMBDA_ALT_METAFACTORY_HANDLE
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.LAMBDA_METAFACTORY_HANDLE
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.NAV_CONTROLLER_INIT
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.OKHTTP_CLIENT_BUILDER__BUILD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.URL_CONNECTION_GETCONTENT_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.URL_CONNECTION_OPENCONNECTION_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.URL_CONNECTION_OPENSTREAM_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.VIEW_ONCLICK_METHOD
import org.gradle.api.logging.Logging
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.commons.AdviceAdapter

/**
 * Class visitor that instruments methods for click, navigation, fragment visibility and network tracking.
 */
class InstrumentationVisitor(
    classVisitor: ClassVisitor,
    val config: InstrumentationConfig
) : ClassVisitor(Opcodes.ASM9, classVisitor) {

    private val logger = Logging.getLogger(InstrumentationVisitor::class.java)
    /**
     * Keyed by implementation method name plus descriptor, with no owner; visitInvokeDynamicInsn
     * fills it, and visitCode of methods visited later reads it.
     */
    private val lambdaTargetMethodMap = HashMap<String, Method>()
    /**
     * Set in visit, which ASM calls before any visitMethod, so visitMethod can build its Method
     * keys from it.
     */
    private lateinit var currentType: Type
    /**
     * Holds only the interfaces this class declares directly, so ConvivaMethodVisitor does not see
     * a listener implemented through a superclass.
     */
    private var interfaces: Array<String>? = null

    override fun visit(
        version: Int,
        access: Int,
        name: String,
        signature: String?,
        superName: String?,
        interfaces: Array<String>?
    ) {
        currentType = Type.getObjectType(name)
        if (config.pluginConfig.logVisits) {
            logger.debug("VISITING CLASS $name   signature: $signature superName: ${superName ?: ""} interfaces: ${interfaces?.joinToString()}")
        }
        this.interfaces = interfaces
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        if (config.pluginConfig.logVisits) {
            logger.debug("Visit method: $name desc: $descriptor signature: $signature exceptions: ${exceptions?.joinToString()}")
        }
        // The downstream visitor is fetched first so every branch below wraps it and forwards the
        // unchanged instructions to it.
        val visitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        val currentMethod = Method(currentType, name, descriptor)

        if (currentMethod == ANDROIDX_FRAGMENTACTIVITY_ONNEWINTENT) {
            return object : MethodVisitor(Opcodes.ASM9, visitor) {
                /**
                 * Turns on only in visitCode, so insertions happen only inside a method body.
                 */
                private var isCodeVisited = false
                override fun visitCode() {
                    super.visitCode()
                    isCodeVisited = true
                }

                override fun visitInsn(opcode: Int) {
                    if (isCodeVisited) {
                        // Before each void RETURN, this and the first argument are pushed and
                        // passed to the static hook, so the hook runs after the original body on
                        // every normal exit; exits by throw get no call.
                        if (opcode == Opcodes.RETURN) {
                            mv.visitVarInsn(Opcodes.ALOAD, 0)
                            mv.visitVarInsn(Opcodes.ALOAD, 1)
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC,CONVIVA_ONNEWINTENT.owner.internalName, CONVIVA_ONNEWINTENT.name, CONVIVA_ONNEWINTENT.desc, false)
                        }
                    }
                    super.visitInsn(opcode)
                }
            }
        }
        else if (currentMethod == NAV_CONTROLLER_INIT) {
            return object : MethodVisitor(Opcodes.ASM9, visitor) {
                private var isCodeVisited = false
                override fun visitCode() {
                    super.visitCode()
                    isCodeVisited = true
                }

                override fun visitInsn(opcode: Int) {
                    if (isCodeVisited) {
                        // Every void RETURN of the constructor pushes the new object and passes it
                        // to the navigation hook, so the hook receives the instance after its
                        // constructor body has run.
                        if (opcode == Opcodes.RETURN) {
                            mv.visitVarInsn(Opcodes.ALOAD, 0)
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC,CONVIVA_NAVIGATION_INSTRUMENT.owner.internalName, CONVIVA_NAVIGATION_INSTRUMENT.name, CONVIVA_NAVIGATION_INSTRUMENT.desc, false)
                        }
                    }
                    super.visitInsn(opcode)
                }
            }
        }
        else if (currentMethod == FRAGMENT_SETUSERVISIBLEHINT) {
            return object : MethodVisitor(Opcodes.ASM9, visitor) {
                private var isCodeVisited = false
                override fun visitCode() {
                    super.visitCode()
                    isCodeVisited = true
                }

                override fun visitInsn(opcode: Int) {
                    if (isCodeVisited) {
                        if (opcode == Opcodes.RETURN) {
                            mv.visitVarInsn(Opcodes.ALOAD, 0)
                            // The boolean argument is loaded with ILOAD because the JVM keeps
                            // booleans as ints in local slots; it sits in slot 1 because slot 0
                            // holds this.
                            mv.visitVarInsn(Opcodes.ILOAD, 1)
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC,CONVIVA_FRAGMENT_SETUSERVISIBLEHINT.owner.internalName, CONVIVA_FRAGMENT_SETUSERVISIBLEHINT.name, CONVIVA_FRAGMENT_SETUSERVISIBLEHINT.desc, false)
                        }
                    }
                    super.visitInsn(opcode)
                }
            }
        }
        else if (currentMethod == COMPOSE_FOUNDATION_MODIFIER_CLICKABLE) {
            return object : MethodVisitor(Opcodes.ASM9, visitor) {
                /**
                 * Slots 4, 6 and 7 are fixed numbers tied to the local layout of this one library
                 * method, and slot 7 is overwritten to park the value.
                 */
                override fun visitMethodInsn(
                    opcode: Int,
                    owner: String?,
                    name: String?,
                    descriptor: String?,
                    isInterface: Boolean
                ) {
                    /** Before the ClickableElement constructor call, the top stack value is kept in local 7,
                     * the value below it is replaced by the Conviva compose click hook called with locals 4 and 6,
                     * and the kept value is pushed back. */
                    if (owner=="androidx/compose/foundation/ClickableElement" && name=="<init>"){
                        super.visitVarInsn(Opcodes.ASTORE, 7)
                        super.visitInsn(Opcodes.POP)
                        super.visitVarInsn(Opcodes.ALOAD, 4)
                        super.visitVarInsn(Opcodes.ALOAD, 6)
                        super.visitMethodInsn(Opcodes.INVOKESTATIC,CONVIVA_COMPOSE_ONCLICK_METHOD.owner.internalName, CONVIVA_COMPOSE_ONCLICK_METHOD.name, CONVIVA_COMPOSE_ONCLICK_METHOD.desc, false)
                        super.visitVarInsn(Opcodes.ALOAD, 7)
                    }
                    // The constructor call always goes through, and after the rewrite it receives
                    // the hook's result in place of the dropped stack value.
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                }
            }
        } else {
            return ConvivaMethodVisitor(
                Opcodes.ASM9,
                visitor,
                access,
                name,
                descriptor,
                lambdaTargetMethodMap,
                currentType,
                interfaces,
                config
            )
        }
    }


    /**
     * Handles every method not matched in visitMethod; it holds the class-wide lambda map by
     * reference, so entries added while visiting one method are seen by methods visited after it.
     */
    class ConvivaMethodVisitor(
        api: Int,
        mv: MethodVisitor,
        access: Int,
        val methodName: String,
        desc: String,
        val lambdaTargetMethodMap: HashMap<String, Method>,
        val currentType: Type,
        val interfaces: Array<String>?,
        val config: InstrumentationConfig
    ) : AdviceAdapter(api, mv, access, methodName, desc) {

        private val logger = Logging.getLogger(ConvivaMethodVisitor::class.java)

        override fun visitCode() {
            super.visitCode()
            logger.debug("Visit code: $methodName desc: $methodDesc")
            if (config.pluginConfig.clickTracking) {
                // Unlike the keys in visitMethod, this Method carries the static flag taken from
                // access.
                val currentMethod =
                    Method(currentType, methodName, methodDesc, (access and Opcodes.ACC_STATIC) != 0)
                // forEach is inline, so the return below leaves visitCode itself, skipping the
                // remaining keys and the listener interface check.
                lambdaTargetMethodMap.keys.forEach { lambdaKey ->
                    val methodFromLambda = lambdaTargetMethodMap[lambdaKey]!!
                    val isLambda = currentMethod.name == methodFromLambda.name
                    // isLambda compares names only, so it holds when this method shares the stored
                    // target's name; an argIndex of 0 then stops click instrumentation of the
                    // whole method.
                    if (isLambda && methodFromLambda.argIndex == 0) {
                        logger.debug("Conviva: skipping ${methodFromLambda.name} on lambda ${currentMethod.name} because of arg0")
                        return
                    }
                    // An exact name-plus-descriptor match marks this method as a recorded lambda
                    // body, so the click hook goes at its entry.
                    if (lambdaKey == (methodName + methodDesc)) {
                        visitOnClickMethod(currentMethod)
                    }
                }
                // In a class that directly implements the listener interface, any method with the
                // target name gets the hook, whatever its descriptor.
                if (interfaces?.contains(VIEW_ONCLICK_METHOD.owner.internalName) == true && methodName == VIEW_ONCLICK_METHOD.name) {
                    visitOnClickMethod(currentMethod)
                }
            }
        }

        /**
         * Taking the last parameter also suits lambda bodies, whose captured values come before
         * the View; a static body with descriptor (LMyActivity;Landroid/view/View;)V has two
         * parameters, so index 1 is used.
         */
        private fun visitOnClickMethod(currentMethod: Method) {
            /** onClick method parameter index is the number of arguments - 1 - since by definition (by interface) View
             * is the only argument. */
            val viewArgIndex =
                currentMethod.parameterTypes.size - 1
            val viewSlotIndex = currentMethod.getLocalsSlotForParameter(viewArgIndex)
            currentMethod.parameterTypes[viewArgIndex]?.let {
                // For object types getOpcode(ILOAD) gives ALOAD; the pushed View is consumed by
                // the static hook, so the stack is as it was at entry.
                visitVarInsn(it.getOpcode(Opcodes.ILOAD), viewSlotIndex)
                visitConvivaMethodInsn(CONVIVA_ONCLICK_METHOD)
            }
        }

        override fun visitMethodInsn(
            opcode: Int,
            owner: String,
            name: String,
            descriptor: String,
            isInterface: Boolean
        ) {
            if (config.pluginConfig.logVisits) {
                logger.debug(
                    "visitMethodInsn opcode: $opcode owner: $owner name: $name desc: $descriptor"
                )
            }
            // With network tracking off, every call is forwarded untouched.
            if (config.pluginConfig.networkTracking) {
                val type = Type.getObjectType(owner)
                val method = Method(type, name, descriptor)
                if (method == URL_CONNECTION_OPENSTREAM_METHOD) {
                    /** The original call is replaced by the Conviva static call. */
                    visitConvivaMethodInsn(CONVIVA_URLCONN_OPENSTREAM_METHOD)
                } else if (method == URL_CONNECTION_OPENCONNECTION_METHOD) {
                    // openConnection runs as before, and its result on the stack is handed
                    // straight to the static call.
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                    visitConvivaMethodInsn(CONVIVA_URLCONN_OPENCONNECTION_METHOD)
                } else if (method == URL_CONNECTION_GETCONTENT_METHOD) {
                    // As with openStream, the original getContent call is dropped and the static
                    // call takes its receiver and arguments from the stack.
                    visitConvivaMethodInsn(CONVIVA_URLCONN_GETCONTENT_METHOD)
                } else if (method == OKHTTP_CLIENT_BUILDER__BUILD) {
                    // build runs first, so the static call receives the built client from the
                    // stack.
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                    visitConvivaMethodInsn(CONVIVA_OKHTTP_CLIENT_BUILDER__BUILD)
                } else {
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                }
            } else {
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            }
        }

        /**
         * Calls super.visitMethodInsn rather than the override, so injected calls are never
         * matched again by the network rewrite.
         */
        private fun visitConvivaMethodInsn(method: Method) {
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                method.owner.internalName,
                method.name,
                method.desc,
                false
            )
            if (config.pluginConfig.logInstrumentation) {
                logger.debug("@@@@@@@@@@ I instrumented a call to $method")
            }
        }

        /**
         * Runs while the method creating a lambda is visited, which is the only place the lambda's
         * implementation method becomes known.
         */
        override fun visitInvokeDynamicInsn(
            name: String?,
            desc: String?,
            bootstrapMethodHandle: Handle?,
            vararg bootstrapMethodArguments: Any?
        ) {

            logger.debug("Conviva: visitInvokeDynamicInsn in name = $name <--> desc=$desc    ===> handle=${bootstrapMethodHandle} ===> \n" +
                    " args[0]=${bootstrapMethodArguments.getOrNull(0)} -- \n  args[1]=${bootstrapMethodArguments.getOrNull(1)}")

            if (config.pluginConfig.clickTracking) {
                if (bootstrapMethodHandle == LAMBDA_METAFACTORY_HANDLE) {
                    /**
                     * Lambdas implementing View.OnClickListener are remembered by their implementation method,
                     * so that visitCode can add the click call to that method.
                     */
                    val returnType = Type.getMethodType(desc).returnType

                    // The invokedynamic descriptor is the factory signature, and its return type
                    // is the functional interface being created.
                    if (returnType.internalName == VIEW_ONCLICK_METHOD.owner.internalName) {
                        // Argument 1 is the handle of the implementation method.
                        val targetMethod = bootstrapMethodArguments[1] as Handle
                        val lambdaMethod =
                            Method(
                                Type.getObjectType(targetMethod.owner),
                                targetMethod.name,
                                targetMethod.desc,
                                targetMethod.tag and Opcodes.H_INVOKESTATIC != 0
                            )
                        // The key uses the same name-plus-descriptor form that visitCode builds,
                        // and the value is always VIEW_ONCLICK_METHOD, whose argIndex visitCode
                        // checks.
                        lambdaTargetMethodMap[lambdaMethod.name + lambdaMethod.desc] =
                            VIEW_ONCLICK_METHOD
                    }
                } else if (bootstrapMethodHandle == LAMBDA_ALT_METAFACTORY_HANDLE) {
                    // Lambdas from altMetafactory are only logged, so their bodies never get the
                    // click hook.
                    logger.debug("Skipping LambdaMetafactory.altMetafactory in  $currentType$name$desc.")
                }
            }
            // The invokedynamic always passes through unchanged; click tracking affects only the
            // map.
            super.visitInvokeDynamicInsn(
                name,
                desc,
                bootstrapMethodHandle,
                *bootstrapMethodArguments
            )
        }
    }
}
