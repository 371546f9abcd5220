/*
 * Reports AWS credential setups that carry no session token. A creation is non-compliant if its
 * exact type is in a fixed list, or if a per-class validator rejects its argument shape. A
 * credentials provider is also non-compliant if any of its arguments that is not itself a creation
 * turns out non-compliant. Identifiers are followed to their variable's initializer, so
 * isNoncompliantExpression and its helpers recurse until they reach a listed type, a rejected
 * shape or a dead end.
 */
package com.wellatix.aurelius.checks;

import com.wellatix.aurelius.checks.util.TypeConversionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.check.Rule;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.IdentifierTree;
import org.sonar.plugins.java.api.tree.NewClassTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

@Rule(key = "CTPJAVA006")
public class AWSAccessKeysWithoutSTSCheck extends BaseCheckTemplate {
    private static final String VIOLATION_MESSAGE = " Use of credentials without session token ";
    private static final List<String> NEVER_COMPLIANT_CREDENTIAL_PROVIDERS = Arrays.asList(
            "com.amazonaws.auth.BasicAWSCredentials",
            "com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider",
            "com.amazonaws.auth.PropertiesCredentials",
            "com.amazonaws.auth.SystemPropertiesCredentialsProvider",
            "com.amazonaws.auth.PropertiesFileCredentialsProvider",
            "com.amazonaws.auth.EnvironmentVariableCredentialsProvider");
    /**
     * Maps a fully qualified class name to a rule on its constructor arguments. It is filled once
     * in the static block and only read afterwards.
     */
    private static final Map<String, ConstructorValidator> CONSTRUCTOR_VALIDATORS = new HashMap<>();

    static {
        CONSTRUCTOR_VALIDATORS.put("com.amazonaws.auth.profile.ProfilesConfigFile", new ConstructorValidator() {
            @Override
            public boolean isNoncompliantConstructor(NewClassTree constructor) {
                Arguments arguments = constructor.arguments();
                // Two or more arguments, or one argument typed java.io.File, are reported. A call
                // with no arguments, or with one String, passes.
                if (arguments.size() > 1 || (arguments.size() > 0 && arguments.get(0).symbolType().is("java.io.File"))) {
                    return true;
                }
                return false;
            }
        });
        CONSTRUCTOR_VALIDATORS.put("com.amazonaws.auth.profile.ProfileCredentialsProvider", new ConstructorValidator() {
            @Override
            public boolean isNoncompliantConstructor(NewClassTree constructor) {
                Arguments arguments = constructor.arguments();
                // No arguments or one argument passes, and so does exactly (ProfilesConfigFile,
                // String). Any other form with two or more arguments, such as (String, String), is
                // reported.
                if (arguments.size() > 1 && !(arguments.size() == 2
                        && arguments.get(0).symbolType().is("com.amazonaws.auth.profile.ProfilesConfigFile")
                        && arguments.get(1).symbolType().is("java.lang.String"))) {
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void visitNode(NewClassTree constructor) {
        if (isNoncompliantExpression(constructor)) {
            reportIssue(constructor, VIOLATION_MESSAGE);
        }
    }

    private boolean isNoncompliantExpression(ExpressionTree expression) {
        // The test uses the expression's own type, so both a direct creation and a variable of a
        // listed type return true here.
        for (String credentialProvider : NEVER_COMPLIANT_CREDENTIAL_PROVIDERS) {
            if (expression.symbolType().is(credentialProvider)) {
                return true;
            }
        }

        // Only creations and names get further checks; other kinds, such as method calls or
        // literals, give false.
        if (expression.is(Tree.Kind.NEW_CLASS)) {
            return isNoncompliantNewClassTree((NewClassTree) expression);
        }
        if (expression.is(Tree.Kind.IDENTIFIER)) {
            return isNoncompliantIdentifier((IdentifierTree) expression);
        }
        return false;
    }

    private boolean isNoncompliantNewClassTree(NewClassTree constructor) {
        // Because is() tests the exact type, a validator applies only to that class and never to
        // its subclasses.
        for (String credentialProvider : CONSTRUCTOR_VALIDATORS.keySet()) {
            if (constructor.symbolType().is(credentialProvider)
                    && CONSTRUCTOR_VALIDATORS.get(credentialProvider).isNoncompliantConstructor(constructor)) {
                return true;
            }
        }

        if (constructor.symbolType().isSubtypeOf("com.amazonaws.auth.AWSCredentialsProvider")) {
            Arguments arguments = constructor.arguments();
            for (ExpressionTree argument : arguments) {
                // Creations passed as arguments are skipped here; only names and other expressions
                // are examined through the recursion.
                if (argument.is(Tree.Kind.NEW_CLASS)) {
                    continue;
                }
                if (isNoncompliantExpression(argument)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isNoncompliantIdentifier(IdentifierTree identifier) {
        // The declaration is null for a symbol declared outside the analysed file, and the helper
        // rejects null. A parameter has no initializer, so it gives false.
        Tree declaration = identifier.symbol().declaration();
        if (TypeConversionUtils.treeIsNotNullAndIsKind(declaration, Tree.Kind.VARIABLE)) {
            VariableTree variableDeclaration = (VariableTree) declaration;
            if (variableDeclaration != null && variableDeclaration.initializer() != null) {
                return isNoncompliantExpression(variableDeclaration.initializer());
            }
        }
        return false;
    }

    /**
     * Per-class rule on constructor arguments; returning true means the creation is reported.
     */
    interface ConstructorValidator {
        boolean isNoncompliantConstructor(NewClassTree constructor);
    }
}
