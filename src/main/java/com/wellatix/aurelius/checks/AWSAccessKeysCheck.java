/*
 * Flags object creations that likely put AWS keys straight into code. Each creation handed to
 * visitNode is sorted by type, and a credentials subtype is tested before a provider subtype, so a
 * class that is both only gets the credentials check. A credentials object is reported when all of
 * its two or three arguments are string literals. A credentials provider is reported when one of
 * its arguments is a bare variable whose type is a credentials subtype.
 */
package com.wellatix.aurelius.checks;

import org.sonar.check.Rule;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.NewClassTree;
import org.sonar.plugins.java.api.tree.Tree;

@Rule(key = "CTPJAVA007")
public class AWSAccessKeysCheck extends BaseCheckTemplate {
    private static final String NONCOMPLIANT_OBJECT_INITIALIZATION = "Initializing this object likely indicates explicit use of AWS keys";
    private static final String NONCOMPLIANT_OBJECT_PASSING = "Passing this object likely indicates explicit use of AWS keys";
    private static final String AWS_CREDENTIALS_BASE = "com.amazonaws.auth.AWSCredentials";
    private static final String AWS_CREDENTIALS_PROVIDER_BASE = "com.amazonaws.auth.AWSCredentialsProvider";

    @Override
    protected void visitNode(NewClassTree newClassTree) {
        if (newClassTree.identifier().symbolType().isSubtypeOf(AWS_CREDENTIALS_BASE)) {
            visitCredentialsConstructor(newClassTree);
        } else if (newClassTree.identifier().symbolType().isSubtypeOf(AWS_CREDENTIALS_PROVIDER_BASE)) {
            visitCredentialsProviderConstructor(newClassTree);
        }
    }

    private void visitCredentialsConstructor(NewClassTree newClassTree) {
        Arguments constructorArguments = newClassTree.arguments();
        // Only constructors with 2 or 3 arguments are checked
        if (constructorArguments.size() < 2 || constructorArguments.size() > 3) {
            return;
        }

        // Only when all of the arguments are String literals do we deem this
        // expression to be likely non-compliant
        for (Tree argument : constructorArguments) {
            // A single non-literal argument ends the check without a report, such as a variable, a
            // concatenation or a method call.
            if (!argument.is(Tree.Kind.STRING_LITERAL)) {
                return;
            }
        }
        reportIssue(newClassTree, NONCOMPLIANT_OBJECT_INITIALIZATION);
    }

    private void visitCredentialsProviderConstructor(NewClassTree newClassTree) {
        Arguments constructorArguments = newClassTree.arguments();
        // Passing a credentials variable to a credentials provider is reported
        for (ExpressionTree argument : constructorArguments) {
            // Only bare names count, so a method call or a creation that yields credentials is not
            // reported. One report is made per matching argument, so two credential variables give
            // two reports.
            if (argument.is(Tree.Kind.IDENTIFIER)
                    && argument.symbolType().isSubtypeOf(AWS_CREDENTIALS_BASE)) {
                reportIssue(newClassTree, NONCOMPLIANT_OBJECT_PASSING);
            }
        }
    }
}
