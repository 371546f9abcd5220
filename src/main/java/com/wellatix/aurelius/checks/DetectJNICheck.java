/*
 * Reports calls that load native code: any method of the NativeLibLoader or Tomcat JNI Library
 * classes, and System.load or System.loadLibrary. Each call is matched by the owner type of the
 * invoked method's symbol. When that type cannot be resolved, matching falls back to
 * UnknownSymbolUtils, so code analysed without its libraries can still be checked.
 */
package com.wellatix.aurelius.checks;

import com.wellatix.aurelius.checks.util.UnknownSymbolUtils;

import java.util.Arrays;
import java.util.List;

import org.sonar.check.Rule;
import org.sonar.plugins.java.api.IssuableSubscriptionVisitor;
import org.sonar.plugins.java.api.semantic.Type;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.Tree.Kind;

/**
 * CTPJAVA004 Usage of JNI Check
 * 
 * Checks for calls to native libraries that utilize JNI
 */

@Rule(key = "CTPJAVA004")
public class DetectJNICheck extends IssuableSubscriptionVisitor {
    
    private static final String NATIVE_LIB_LOADER = "com.sun.glass.utils.NativeLibLoader";
    private static final String JNI_LIBRARY = "org.apache.tomcat.jni.Library";
    private static final String JAVA_LANG_SYSTEM_LOADER = "java.lang.System";
    private static final String NON_COMPLIANT_INVOCATION_MESSAGE = "Usage of JNI (Java Native Interface)";
    /**
     * Method names are matched exactly, so System.loadLibrary("x") is reported while other System
     * methods such as System.getenv are not.
     */
    private final List<String> NON_COMPLIANT_SYSTEM_METHODS = Arrays.asList("loadLibrary", "load");

    @Override
    public List<Kind> nodesToVisit() {
        return Arrays.asList(Kind.METHOD_INVOCATION);
    }
    
    @Override
    public void visitNode(Tree tree) {
        // Any other kind is ignored rather than rejected, and only method invocations are
        // subscribed in any case.
        if (tree.is(Kind.METHOD_INVOCATION)) {
            visitNode((MethodInvocationTree) tree);
        } 
    }
    
    private void visitNode(MethodInvocationTree methodInvocation) {
        String methodName = methodInvocation.symbol().name();
        // TODO: Handle compiled source library imports as well.
        if (isStaticMethodFromClass(methodInvocation,NATIVE_LIB_LOADER) || isStaticMethodFromClass(methodInvocation,JNI_LIBRARY)) { 
        	reportIssue(methodInvocation, NON_COMPLIANT_INVOCATION_MESSAGE);
        } else if (isStaticMethodFromClass(methodInvocation,JAVA_LANG_SYSTEM_LOADER) && NON_COMPLIANT_SYSTEM_METHODS.contains(methodName)) {
        	reportIssue(methodInvocation, NON_COMPLIANT_INVOCATION_MESSAGE);
        }
    }
    
    private boolean isStaticMethodFromClass(MethodInvocationTree methodInvocation, String className) {
        Type ownerType = methodInvocation.symbol().owner().type();
        if (ownerType.isUnknown()) {
            return UnknownSymbolUtils.isUnknownStaticMethodInvocationFromClass(methodInvocation, className);
        }
        else {
            // Exact type match on the declaring class; subclasses of the named class do not match.
            return ownerType.is(className);
        }
    }
}
