/*
 * Holds the bytecode coordinates the instrumentation works with: ASM owner types, method names and
 * JVM descriptors for platform and library methods, tracker methods whose descriptors mirror them,
 * the ASM API level and two lambda bootstrap handles. A tracker descriptor takes the original
 * receiver or result as a parameter; for example, URL.openStream()InputStream pairs with
 * openStream(URL)InputStream. Everything lives in a companion object, so each value is built once
 * and read without an instance.
 */
package com.conviva.sdk.plugin.asm

import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

class AsmConstants {
    companion object {
        const val LOGGER_NAME = "Conviva"

        /**
         * Takes a String and the click lambda as Function0 and returns a Function0, matching the
         * last parameter of the clickable descriptor below.
         */
        val CONVIVA_COMPOSE_ONCLICK_METHOD = Method(
            Type.getObjectType("com/conviva/instrumentation/tracker/ViewInstrumentation"),
            "wrappedOnClick",
            "(Ljava/lang/String;Lkotlin/jvm/functions/Function0;)Lkotlin/jvm/functions/Function0;", true
        )

        val CONVIVA_ONCLICK_METHOD = Method(
            Type.getObjectType("com/conviva/instrumentation/tracker/ViewInstrumentation"),
            "onClick",
            "(Landroid/view/View;)V", true
        )

        val CONVIVA_URLCONN_OPENSTREAM_METHOD = Method(
            Type.getObjectType("com/conviva/instrumentation/tracker/UrlConnectionInstrumentation"),
            "openStream",
            "(Ljava/net/URL;)Ljava/io/InputStream;", true
        )
        /**
         * Unlike openStream and getContent, this takes the URLConnection returned by
         * openConnection rather than the URL, and returns a URLConnection.
         */
        val CONVIVA_URLCONN_OPENCONNECTION_METHOD = Method(
            Type.getObjectType("com/conviva/instrumentation/tracker/UrlConnectionInstrumentation"),
            "instrument",
            "(Ljava/net/URLConnection;)Ljava/net/URLConnection;",
            true
        )

        val CONVIVA_URLCONN_GETCONTENT_METHOD = Method(
            Type.getObjectType("com/conviva/instrumentation/tracker/UrlConnectionInstrumentation"),
            "getContent",
            "(Ljava/net/URL;)Ljava/lang/Object;", true
        )

        /**
         * Its single Object parameter accepts any receiver type, such as a NavController.
         */
        val CONVIVA_NAVIGATION_INSTRUMENT = Method(
            Type.getObjectType("com/conviva/instrumentation/tracker/NavigationInstrumentation"),
            "instrument",
            "(Ljava/lang/Object;)V", false
        )

        /**
         * Same parameters as Fragment.setUserVisibleHint(boolean), with the fragment prepended as
         * an Object.
         */
        val CONVIVA_FRAGMENT_SETUSERVISIBLEHINT = Method(
            Type.getObjectType("com/conviva/instrumentation/tracker/NavigationInstrumentation"),
            "setUserVisibleHint",
            "(Ljava/lang/Object;Z)V", false
        )

        /**
         * A const val, so the ASM9 value is inlined wherever it is read.
         */
        const val ASM_API_VERSION = Opcodes.ASM9

        /**
         * The name carries its suffix exactly as it appears in the compiled class, so a string
         * match fails if that suffix differs.
         */
        val COMPOSE_FOUNDATION_MODIFIER_CLICKABLE = Method(
            Type.getObjectType("androidx/compose/foundation/ClickableKt"),
            "clickable-O2vRcR0",
            "(Landroidx/compose/ui/Modifier;" +
                    "Landroidx/compose/foundation/interaction/MutableInteractionSource;" +
                    "Landroidx/compose/foundation/Indication;ZLjava/lang/String;" +
                    "Landroidx/compose/ui/semantics/Role;" +
                    "Lkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;",
            false
        )

        val VIEW_ONCLICK_METHOD = Method(
            Type.getObjectType("android/view/View\$OnClickListener"),
            "onClick", "(Landroid/view/View;)V", false, 1
        )
        val URL_CONNECTION_OPENSTREAM_METHOD = Method(
            Type.getObjectType("java/net/URL"),
            "openStream", "()Ljava/io/InputStream;", false
        )
        val URL_CONNECTION_OPENCONNECTION_METHOD = Method(
            Type.getObjectType("java/net/URL"),
            "openConnection", "()Ljava/net/URLConnection;", false
        )

        val URL_CONNECTION_GETCONTENT_METHOD = Method(
            Type.getObjectType("java/net/URL"),
            "getContent", "()Ljava/lang/Object;", false
        )

        /**
         * The name <init> with a Context parameter denotes a NavController constructor rather than
         * a regular method.
         */
        val NAV_CONTROLLER_INIT = Method(
            Type.getObjectType("androidx/navigation/NavController"),
            "<init>", "(Landroid/content/Context;)V", false
        )

        val FRAGMENT_SETUSERVISIBLEHINT = Method(
            Type.getObjectType("androidx/fragment/app/Fragment"),
            "setUserVisibleHint", "(Z)V", false
        )

        /**
         * ASM Handle equality compares tag, owner, name, descriptor and interface flag, so this
         * can be checked exactly against an invokedynamic bootstrap method.
         */
        val LAMBDA_METAFACTORY_HANDLE: Handle = Handle(
            Opcodes.H_INVOKESTATIC,
            "java/lang/invoke/LambdaMetafactory",
            "metafactory",
            "(Ljava/lang/invoke/MethodHandles\$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;",
            false
        )

        /**
         * The alternate bootstrap takes its extra arguments as an Object array, which is why its
         * descriptor differs from the one above.
         */
        val LAMBDA_ALT_METAFACTORY_HANDLE: Handle = Handle(
            Opcodes.H_INVOKESTATIC,
            "java/lang/invoke/LambdaMetafactory",
            "altMetafactory",
            "(Ljava/lang/invoke/MethodHandles\$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;[Ljava/lang/Object;)Ljava/lang/invoke/CallSite;",
            false
        )

        val OKHTTP_CLIENT_BUILDER__BUILD: Method = Method(
            Type.getObjectType("okhttp3/OkHttpClient\$Builder"),
            "build", "()Lokhttp3/OkHttpClient;", false
        )
        /**
         * Its parameter and return type both match the return type of Builder.build().
         */
        val CONVIVA_OKHTTP_CLIENT_BUILDER__BUILD: Method = Method(
            Type.getObjectType("com/conviva/instrumentation/tracker/OkHttp3Instrumentation"),
            "instrumentOkHttpClient",
            "(Lokhttp3/OkHttpClient;)Lokhttp3/OkHttpClient;", true
        )

        val ANDROIDX_FRAGMENTACTIVITY_ONNEWINTENT: Method = Method(
            Type.getObjectType("androidx/fragment/app/FragmentActivity"),
            "onNewIntent", "(Landroid/content/Intent;)V", false
        )

        /**
         * The Object first parameter stands for the activity receiver, followed by the Intent from
         * onNewIntent.
         */
        val CONVIVA_ONNEWINTENT: Method = Method(
            Type.getObjectType("com/conviva/instrumentation/tracker/FragmentInstrumentation"),
            "onNewIntent",
            "(Ljava/lang/Object;Landroid/content/Intent;)V", true
        )
    }
}
