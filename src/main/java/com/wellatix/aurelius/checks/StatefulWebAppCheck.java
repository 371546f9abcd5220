/*
 * Flags uses of javax.servlet.http.HttpSession as a sign that a web application keeps per-user
 * server state. A method call is reported when its receiver is a session (invocation message) or
 * when it returns one (object message). A class field is reported when its declared type is a
 * session. Every decision is a subtype check against that single type name.
 */
package com.wellatix.aurelius.checks;

import com.wellatix.aurelius.checks.util.TypeConversionUtils;

import org.sonar.check.Rule;
import org.sonar.plugins.java.api.semantic.Symbol;
import org.sonar.plugins.java.api.semantic.Type;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.IdentifierTree;
import org.sonar.plugins.java.api.tree.MemberSelectExpressionTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

@Rule(key = "CTPJAVA003")
public class StatefulWebAppCheck extends BaseCheckTemplate {

    private static final String NONCOMPLIANT_TYPE = "javax.servlet.http.HttpSession";

    private static final String NONCOMPLIANT_INVOCATION_MESSAGE = "This method invocation indicates stateful web application patterns";
    private static final String NONCOMPLIANT_OBJECT_MESSAGE = "Usage of this object indicates stateful web application patterns";

    @Override
    protected void visitNode(final MethodInvocationTree methodInvocation) {
        final MemberSelectExpressionTree methodSelect = TypeConversionUtils.getMethodSelectAsMemberSelectExpressionTree(methodInvocation);
        // A receiver that is itself a call is skipped. In request.getSession().setAttribute(k, v)
        // the outer call is not judged, while the inner request.getSession() returns a session and
        // can be reported in its own visit.
        if (methodSelect != null && !methodSelect.expression().is(Tree.Kind.METHOD_INVOCATION))
            handleMethodSelectExpression(methodInvocation, methodSelect);

        // An unqualified call such as getSession() has an identifier as its select, so only its
        // return type can be tested.
        final IdentifierTree identifierTree = TypeConversionUtils.getMethodSelectAsIdentifierTree(methodInvocation);
        if (identifierTree != null)
            handleIdentifierExpression(identifierTree);
    }

    private void handleMethodSelectExpression(final MethodInvocationTree methodInvocation, final MemberSelectExpressionTree methodSelect) {
        // The receiver test comes first and the messages exclude each other, so a call on a
        // session is reported once even if it also returns a session.
        if (!isReceiverTypeLegal(methodSelect))
            reportIssue(methodInvocation, NONCOMPLIANT_INVOCATION_MESSAGE);
        else if (!isReturnTypeLegal(methodSelect))
            reportIssue(methodInvocation, NONCOMPLIANT_OBJECT_MESSAGE);
    }

    private boolean isReturnTypeLegal(final MemberSelectExpressionTree methodSelect) {
        final IdentifierTree identifier = methodSelect.identifier();
        final Symbol.TypeSymbol returnType = TypeConversionUtils.getIdentifierReturnType(identifier);
        // An unresolved return type counts as legal and is not reported.
        return returnType == null || !returnType.type().isSubtypeOf(NONCOMPLIANT_TYPE);

    }

    private boolean isReceiverTypeLegal(final MemberSelectExpressionTree methodSelect) {
        final ExpressionTree expression = methodSelect.expression();
        final Type expressionType = expression.symbolType();
        return !expressionType.isSubtypeOf(NONCOMPLIANT_TYPE);

    }

    private void handleIdentifierExpression(final IdentifierTree identifier) {
        final Symbol.TypeSymbol returnType = TypeConversionUtils.getIdentifierReturnType(identifier);
        if (returnType != null && returnType.type().isSubtypeOf(NONCOMPLIANT_TYPE))
            reportIssue(identifier, NONCOMPLIANT_OBJECT_MESSAGE);
    }

    @Override
    protected void visitNode(final VariableTree variable) {
        // If it's in a class file, the code must be directly under a Type
        if (variable.parent().is(Tree.Kind.CLASS)) {
            // Only fields reach this test; local variables and parameters of session type are left
            // to the call checks.
            if (variable.type().symbolType().isSubtypeOf(NONCOMPLIANT_TYPE))
                reportIssue(variable, NONCOMPLIANT_OBJECT_MESSAGE);
        }
    }

}
