package com.wellatix.aurelius.checks.util;

import java.util.List;

import org.sonar.plugins.java.api.tree.MethodInvocationTree;

/**
 * Tests of type names and method owners shared by the checks.
 */
public final class LogicalTypeUtils {

    private LogicalTypeUtils() {
    }

    /**
     * False when the name starts with one of the prefixes, else true.
     */
    public static boolean isPackagePrefixCompliant(String fullyQualifiedName, List<String> nonCompliantPrefixes) {
        for (String prefix : nonCompliantPrefixes) {
            if (fullyQualifiedName.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the invoked method is declared by exactly this type; subtypes do not match.
     */
    public static boolean isMethodOwnedBy(MethodInvocationTree methodInvocation, String fullyQualifiedName) {
        return methodInvocation.symbol().owner().type().is(fullyQualifiedName);
    }
}
