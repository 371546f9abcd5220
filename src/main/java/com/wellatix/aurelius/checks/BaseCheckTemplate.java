/*
 * Gives checks a shared subscription to method invocations, variables, object creations, imports
 * and return statements, plus a dispatcher that casts each visited tree to its specific type and
 * calls the matching protected visitNode overload. The overloads do nothing by default, so a
 * subclass overrides only the node types it inspects and the other kinds pass without effect.
 */
package com.wellatix.aurelius.checks;

import java.util.Arrays;
import java.util.List;

import org.sonar.plugins.java.api.IssuableSubscriptionVisitor;
import org.sonar.plugins.java.api.tree.ImportTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.NewClassTree;
import org.sonar.plugins.java.api.tree.ReturnStatementTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.Tree.Kind;
import org.sonar.plugins.java.api.tree.VariableTree;

/**
 * Basic check template that avoids repeated boilerplate necessary when subscribing to nodes and implements visitors for 
 * common {@link Tree} types which may be inherited and overridden as necessary for individual checks.
 */
abstract class BaseCheckTemplate extends IssuableSubscriptionVisitor {
	@Override 
	public List<Kind> nodesToVisit() {
		return Arrays.asList(
				Kind.METHOD_INVOCATION,				
				Kind.VARIABLE,
				Kind.NEW_CLASS,
				Kind.IMPORT,
				Kind.RETURN_STATEMENT
				);
	}
	
	@Override
	public void visitNode(Tree tree) {
		if(tree.is(Kind.METHOD_INVOCATION)) {
			visitNode((MethodInvocationTree)tree);
		} else if (tree.is(Kind.VARIABLE)) {
			visitNode((VariableTree)tree);
		} else if (tree.is(Kind.NEW_CLASS)) {
			visitNode((NewClassTree)tree);
		} else if (tree.is(Kind.IMPORT)) {
			visitNode((ImportTree)tree);
		} else if (tree.is(Kind.RETURN_STATEMENT)) {
			visitNode((ReturnStatementTree)tree);
		} else {
			// Reached only for a kind outside the five subscribed above, which happens only if a
			// subclass widens nodesToVisit without also overriding this dispatcher.
			throw new IllegalArgumentException("Could not check tree of type " + tree.getClass().getName());
		}
	}
	
	/**
	 * Empty defaults like this one let a check ignore a subscribed kind without writing code of
	 * its own.
	 */
	protected void visitNode(ReturnStatementTree returnStatement) {
		
	}

	protected void visitNode(MethodInvocationTree methodInvocation) {
		
	}
	
	protected void visitNode(VariableTree variable) {
		
	}
	
	protected void visitNode(NewClassTree constructor) {
		
	}
	
	protected void visitNode(ImportTree importTree) {
		
	}
}
