package com.wellatix.aurelius.checks.util;

import org.sonar.plugins.java.api.tree.CompilationUnitTree;
import org.sonar.plugins.java.api.tree.IdentifierTree;
import org.sonar.plugins.java.api.tree.ImportClauseTree;
import org.sonar.plugins.java.api.tree.ImportTree;
import org.sonar.plugins.java.api.tree.MemberSelectExpressionTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.Tree;

/**
 * Reads names as written in source, for code whose symbols the analyzer could not resolve because
 * their classes are not on the analysis classpath.
 */
public final class UnknownSymbolUtils {

    private UnknownSymbolUtils() {
    }

    /**
     * The imported name as written, e.g. "java.sql.Connection", or "java.sql.*" for an on-demand
     * import.
     */
    public static String fullImportName(ImportTree importTree) {
        return writtenName(importTree.qualifiedIdentifier());
    }

    /**
     * Whether the call is written on the class itself: its full name, or its simple name in a
     * file that imports the class or its package.
     */
    public static boolean isUnknownStaticMethodInvocationFromClass(MethodInvocationTree methodInvocation, String className) {
        MemberSelectExpressionTree methodSelect = TypeConversionUtils.getMethodSelectAsMemberSelectExpressionTree(methodInvocation);
        if (methodSelect == null) {
            return false;
        }
        String receiver = writtenName(methodSelect.expression());
        if (receiver.equals(className)) {
            return true;
        }
        String packageName = className.substring(0, className.lastIndexOf('.'));
        return receiver.equals(className.substring(packageName.length() + 1))
                && importsName(methodInvocation, className, packageName + ".*");
    }

    private static boolean importsName(Tree tree, String className, String packageImport) {
        Tree compilationUnit = tree;
        while (!compilationUnit.is(Tree.Kind.COMPILATION_UNIT)) {
            compilationUnit = compilationUnit.parent();
        }
        for (ImportClauseTree importClause : ((CompilationUnitTree) compilationUnit).imports()) {
            if (importClause.is(Tree.Kind.IMPORT)) {
                String importName = fullImportName((ImportTree) importClause);
                if (importName.equals(className) || importName.equals(packageImport)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dotted name of a chain of names; empty for any other expression, such as a call.
     */
    private static String writtenName(Tree tree) {
        if (tree.is(Tree.Kind.IDENTIFIER)) {
            return ((IdentifierTree) tree).name();
        }
        if (tree.is(Tree.Kind.MEMBER_SELECT)) {
            MemberSelectExpressionTree memberSelect = (MemberSelectExpressionTree) tree;
            return writtenName(memberSelect.expression()) + "." + memberSelect.identifier().name();
        }
        return "";
    }
}
