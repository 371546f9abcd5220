package com.wellatix.aurelius.checks.util;

import javax.annotation.Nullable;

import org.sonar.plugins.java.api.semantic.Symbol;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.IdentifierTree;
import org.sonar.plugins.java.api.tree.MemberSelectExpressionTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.Tree;

/**
 * Typed views of trees, so checks can test a node's kind and cast it in one step.
 */
public final class TypeConversionUtils {

    private TypeConversionUtils() {
    }

    /**
     * The method select of a call written with a receiver, such as a.b(); null otherwise.
     */
    public static @Nullable MemberSelectExpressionTree getMethodSelectAsMemberSelectExpressionTree(MethodInvocationTree methodInvocation) {
        ExpressionTree methodSelect = methodInvocation.methodSelect();
        return methodSelect.is(Tree.Kind.MEMBER_SELECT) ? (MemberSelectExpressionTree) methodSelect : null;
    }

    /**
     * The method select of a call written as a bare name, such as b(); null otherwise.
     */
    public static @Nullable IdentifierTree getMethodSelectAsIdentifierTree(MethodInvocationTree methodInvocation) {
        ExpressionTree methodSelect = methodInvocation.methodSelect();
        return methodSelect.is(Tree.Kind.IDENTIFIER) ? (IdentifierTree) methodSelect : null;
    }

    public static boolean treeIsNotNullAndIsKind(@Nullable Tree tree, Tree.Kind kind) {
        return tree != null && tree.is(kind);
    }

    /**
     * The return type of the method that the name resolves to, or null when it does not resolve to
     * a known method. The analyzer's unknown method answers an unknown type symbol, not null, so it
     * is tested first.
     */
    public static @Nullable Symbol.TypeSymbol getIdentifierReturnType(IdentifierTree identifier) {
        Symbol symbol = identifier.symbol();
        if (!symbol.isMethodSymbol() || symbol.isUnknown()) {
            return null;
        }
        return ((Symbol.MethodSymbol) symbol).returnType();
    }
}
