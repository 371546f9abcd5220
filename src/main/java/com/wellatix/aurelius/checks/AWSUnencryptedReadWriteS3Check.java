package com.wellatix.aurelius.checks;

import com.wellatix.aurelius.checks.util.TreeTraversalUtils;
import com.wellatix.aurelius.checks.util.TypeConversionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.check.Rule;
import org.sonar.plugins.java.api.semantic.Symbol;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.ExpressionStatementTree;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.IdentifierTree;
import org.sonar.plugins.java.api.tree.MemberSelectExpressionTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.ReturnStatementTree;
import org.sonar.plugins.java.api.tree.StatementTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

@Rule(key = "CTPJAVA012")
public class AWSUnencryptedReadWriteS3Check extends BaseCheckTemplate {
    private static final String METHOD_INVOCATION_NON_COMPLIANT_MESSAGE = "This method invocation indicates no encryption of data in S3";
    private static final String RETURN_STATEMENT_NON_COMPLIANT_MESSAGE = "Returning PutObjectRequest without setting any encryption key parameters";
    /**
     * Per class, the method names whose calls get the argument check; the class is the exact name
     * of the receiver's static type.
     */
    private static final Map<String, List<String>> AMAZON_S3_METHODS = new HashMap<>();
    private static final String PUT_OBJECT_REQUEST_CLASS = "com.amazonaws.services.s3.model.PutObjectRequest";
    private static final List<String> ENCRYPTION_KEY_METHODS;
    private static final List<String> ENCRYPTION_MATERIALS_METHODS;

    static {
        AMAZON_S3_METHODS.put("com.amazonaws.services.s3.AmazonS3",
                Arrays.asList("putObject", "getObject"));
        AMAZON_S3_METHODS.put("com.amazonaws.services.s3.transfer.TransferManager",
                Arrays.asList("upload", "download"));
        AMAZON_S3_METHODS.put(PUT_OBJECT_REQUEST_CLASS,
                Arrays.asList("setMetadata"));
        // setMetadata is also listed here, so setting metadata on a request satisfies the chain
        // check, while setMetadata(null) is reported.
        ENCRYPTION_KEY_METHODS = Arrays.asList(
                "withSSEAwsKeyManagementParams",
                "withSSECustomerKey",
                "setSSEAlgorithm",
                "setSSECustomerKey",
                "setMetadata");
        ENCRYPTION_MATERIALS_METHODS = Arrays.asList("setEncryptionMaterials", "withEncryptionMaterials");
    }

    /**
     * The encryption-client check returns after reporting, so the same call is not reported again
     * by the later checks.
     */
    @Override
    protected void visitNode(MethodInvocationTree method) {
        MemberSelectExpressionTree methodSelect = TypeConversionUtils.getMethodSelectAsMemberSelectExpressionTree(method);
        if (methodSelect == null) {
            return;
        }
        String methodName = methodSelect.identifier().name();

        // A build() or defaultClient() yielding an AmazonS3Encryption client needs encryption
        // materials, either in the chain or on the same variable earlier in the block.
        if ((methodName.equals("build") || methodName.equals("defaultClient"))
                && method.symbolType().isSubtypeOf("com.amazonaws.services.s3.AmazonS3Encryption")
                && !checkEncryptClientCreation(method)) {
            reportIssue(method, METHOD_INVOCATION_NON_COMPLIANT_MESSAGE);
            return;
        }

        if (ENCRYPTION_KEY_METHODS.contains(methodName)) {
            Arguments arguments = method.arguments();
            // Only a literal null in the first position counts; a variable holding null is not
            // detected.
            boolean isArgumentNull = arguments.size() > 0
                    && arguments.get(0).is(Tree.Kind.NULL_LITERAL);

            if (isArgumentNull) {
                reportIssue(method, METHOD_INVOCATION_NON_COMPLIANT_MESSAGE);
                return;
            }
        }

        String className = methodSelect.expression().symbolType().fullyQualifiedName();
        if (AMAZON_S3_METHODS.containsKey(className)
                && AMAZON_S3_METHODS.get(className).contains(methodName)) {
            checkAmazonClientMethodInvocation(method);
        }
    }

    /**
     * Checks whether the encryption client is created with a call to
     * 'withEncryptionMaterials' or 'setEncryptionMaterials', either in the
     * method chain itself or in the previous statements on the same variable.
     */
    private boolean checkEncryptClientCreation(MethodInvocationTree tree) {
        // The statement that encloses the invocation, however deeply nested, is the one whose
        // earlier siblings are searched.
        return checkBlockStatements(tree, ENCRYPTION_MATERIALS_METHODS, TreeTraversalUtils.getEnclosingStatement(tree));
    }

    /**
     * Checks that the previous statements of certain statements use methods
     * with names from methodNames
     */
    private boolean checkBlockStatements(ExpressionTree expressionTree, List<String> methodNames, StatementTree statementTree) {
        // First check the method chain of the expression itself
        if (checkMethodChain(expressionTree, methodNames)) {
            return true;
        }

        // Walks down to the receiver at the root of the chain, e.g. client in client.a().b().
        ExpressionTree methodObject = getMethodObject(expressionTree);
        // A chain rooted in a fresh constructor has no earlier statements to set it up, so only
        // the chain itself counts.
        if (methodObject.is(Tree.Kind.NEW_CLASS)) {
            return false;
        }
        // Roots that are neither a constructor nor a plain name, such as fields or unqualified
        // calls, are assumed compliant.
        if (methodObject.is(Tree.Kind.IDENTIFIER)) {
            List<StatementTree> statements = TreeTraversalUtils.getPreviousBlockStatements(statementTree);
            if (!checkStatements((IdentifierTree) methodObject, statements, methodNames)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recursively checks whether a method chain contains a call to one of
     * the methodNames specified.
     */
    private boolean checkMethodChain(Tree expression, List<String> methodNames) {
        // Recursion ends at the first link that is not a method invocation, e.g. the receiving
        // variable, which counts as no match.
        if (!(expression.is(Tree.Kind.METHOD_INVOCATION))) {
            return false;
        }
        MemberSelectExpressionTree method = TypeConversionUtils.getMethodSelectAsMemberSelectExpressionTree((MethodInvocationTree) expression);
        if (method == null) {
            return false;
        }

        // A method of unknown return type, or a PutObjectRequest returned from a
        // method outside the S3 packages, is assumed to be compliant
        Symbol.TypeSymbol returnType = TypeConversionUtils.getIdentifierReturnType(method.identifier());
        boolean isMethodExternal = !method.expression().symbolType()
                .fullyQualifiedName().startsWith("com.amazonaws.services.s3");
        if (returnType == null
                || (returnType.type().isSubtypeOf(PUT_OBJECT_REQUEST_CLASS)
                && isMethodExternal)) {
            return true;
        }

        // Recursively checks the method chain
        String methodName = method.identifier().symbol().name();
        if (!methodNames.contains(methodName)
                && !checkMethodChain(method.expression(), methodNames)) {
            return false;
        }
        return true;
    }

    private ExpressionTree getMethodObject(ExpressionTree expression) {
        if (!(expression.is(Tree.Kind.METHOD_INVOCATION))) {
            return expression;
        }
        MemberSelectExpressionTree method = TypeConversionUtils.getMethodSelectAsMemberSelectExpressionTree((MethodInvocationTree) expression);
        return method != null
                ? getMethodObject(method.expression())
                : expression;
    }

    /**
     * Checks through the statements to determine if any of the calls on methodObject
     * match the methodNames specified
     */
    private boolean checkStatements(IdentifierTree methodObject, List<StatementTree> statements, List<String> methodNames) {
        // Statements are matched against the variable's simple name.
        String variableName = methodObject.name();
        for (StatementTree statement : statements) {
            if (checkStatement(statement, variableName, methodNames)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks a specific statement to determine if the method invocations setting
     * the variableName match the methodNames specified
     */
    private boolean checkStatement(StatementTree statement, String variableName, List<String> methodNames) {
        // A declaration counts through its initializer chain, and one without an initializer never
        // matches; an assignment statement's root is the assignment itself, so it never matches.
        if (statement.is(Tree.Kind.VARIABLE)
                && ((VariableTree) statement).symbol().name().equals(variableName)) {
            return ((VariableTree) statement).initializer() != null
                    && checkMethodChain(((VariableTree) statement).initializer(), methodNames);
        }

        if (statement.is(Tree.Kind.EXPRESSION_STATEMENT)) {
            return checkStatementExpression((ExpressionStatementTree) statement, variableName, methodNames);
        }
        return false;
    }

    /**
     * Checks if the method chain uses correct methods (methodNames) when the
     * chain is called on the variable that we are checking
     */
    private boolean checkStatementExpression(ExpressionStatementTree statement, String variableName, List<String> methodNames) {
        ExpressionTree expression = statement.expression();
        ExpressionTree methodExpression = getMethodObject(expression);
        if (methodExpression.is(Tree.Kind.IDENTIFIER)
                && ((IdentifierTree) methodExpression).name().equals(variableName)) {
            return checkMethodChain(expression, methodNames);
        }
        return false;
    }

    /**
     * Checks if an AmazonS3 method invocation is non-compliant and adds
     * a warning if it is.
     */
    private void checkAmazonClientMethodInvocation(MethodInvocationTree tree) {
        Arguments arguments = tree.arguments();
        // No-argument calls carry nothing to inspect and are skipped.
        if (arguments.size() == 0) {
            return;
        }

        ExpressionTree firstArgument = arguments.get(0);
        // A String first argument selects an overload with no request or metadata object to
        // inspect, so it is always reported.
        if (firstArgument.symbolType().isSubtypeOf("java.lang.String")) {
            reportIssue(tree, METHOD_INVOCATION_NON_COMPLIANT_MESSAGE);
            return;
        }

        StatementTree statement = TreeTraversalUtils.getEnclosingStatement(tree);
        // Only request or metadata arguments are traced; other argument types pass.
        boolean shouldArgumentBeEncrypted = firstArgument.symbolType().isSubtypeOf(PUT_OBJECT_REQUEST_CLASS)
                || firstArgument.symbolType().isSubtypeOf("com.amazonaws.services.s3.model.ObjectMetadata");

        if (shouldArgumentBeEncrypted
                && !checkBlockStatements(firstArgument, ENCRYPTION_KEY_METHODS, statement)) {
            reportIssue(tree, METHOD_INVOCATION_NON_COMPLIANT_MESSAGE);
        }
    }

    @Override
    protected void visitNode(ReturnStatementTree tree) {
        // A bare return has no expression; only PutObjectRequest returns are checked, anchored at
        // the return statement itself.
        if (tree.expression() == null
                || !tree.expression().symbolType().isSubtypeOf(PUT_OBJECT_REQUEST_CLASS)) {
            return;
        }
        if (!checkBlockStatements(tree.expression(), ENCRYPTION_KEY_METHODS, tree)) {
            reportIssue(tree, RETURN_STATEMENT_NON_COMPLIANT_MESSAGE);
        }
    }
}
