package com.wellatix.aurelius.checks.util;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.sonar.plugins.java.api.tree.BlockTree;
import org.sonar.plugins.java.api.tree.StatementTree;
import org.sonar.plugins.java.api.tree.Tree;

/**
 * Walks from a node to the statements around it.
 */
public final class TreeTraversalUtils {

    private TreeTraversalUtils() {
    }

    /**
     * The nearest statement that holds the tree, the tree itself when it is one; null when none
     * does, as for a call in an enum constant's arguments.
     */
    public static @Nullable StatementTree getEnclosingStatement(Tree tree) {
        Tree current = tree;
        while (current != null && !(current instanceof StatementTree)) {
            current = current.parent();
        }
        return (StatementTree) current;
    }

    /**
     * The statements before this one in the block that directly holds it, in source order; empty
     * when it is not directly in a block.
     */
    public static List<StatementTree> getPreviousBlockStatements(@Nullable StatementTree statement) {
        if (statement == null || !statement.parent().is(Tree.Kind.BLOCK)) {
            return Collections.emptyList();
        }
        List<StatementTree> body = ((BlockTree) statement.parent()).body();
        return body.subList(0, body.indexOf(statement));
    }
}
