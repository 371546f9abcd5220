/*
 * Reports code that reads AWS environment variables, either directly or through listed SDK classes
 * and methods. Each method call is checked in two ways. The first is System.getenv or Map.get with
 * one argument naming a listed variable. The second is a listed method called on a listed class,
 * including a statically imported one. Object creations are reported when their exact class is one
 * of the listed providers, and a variable argument is followed to its string-literal initializer.
 */
package com.wellatix.aurelius.checks;

import com.wellatix.aurelius.checks.util.TypeConversionUtils;

import java.util.Arrays;
import java.util.List;

import org.sonar.check.Rule;
import org.sonar.plugins.java.api.semantic.Type;
import org.sonar.plugins.java.api.tree.Arguments;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.IdentifierTree;
import org.sonar.plugins.java.api.tree.LiteralTree;
import org.sonar.plugins.java.api.tree.MemberSelectExpressionTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.NewClassTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

@Rule(key = "CTPJAVA010")
public class AWSEnvironmentVariableCheck extends BaseCheckTemplate {
    /**
     * Entries keep their surrounding double quotes because they are compared with
     * LiteralTree.value(), which gives the literal's source text with its quotes.
     */
    private static final List<String> AWS_ENV_VARIABLES = Arrays.asList("\"AWS_ACCESS_KEY_ID\"", "\"AWS_ACCESS_KEY\"",
        "\"AWS_SECRET_KEY\"", "\"AWS_SECRET_ACCESS_KEY\"", "\"AWS_SESSION_TOKEN\"", "\"AWS_REGION\"",
        "\"AWS_CONFIG_FILE\"", "\"AWS_CBOR_DISABLE\"", "\"AWS_ION_BINARY_DISABLE\"", "\"AWS_EXECUTION_ENV\"",
        "\"AWS_CONTAINER_CREDENTIALS_RELATIVE_URI\"", "\"AWS_CREDENTIAL_PROFILES_FILE\"", "\"AWS_PROFILE\"");
    private static final List<String> NON_COMPLIANT_CREDENTIALS_PROVIDERS = Arrays.asList(
        "com.amazonaws.auth.ContainerCredentialsProvider",
        "com.amazonaws.auth.EC2ContainerCredentialsProviderWrapper",
        "com.amazonaws.profile.path.cred.CredentialsEnvVarOverrideLocationProvider",
        "com.amazonaws.regions.AwsEnvVarOverrideRegionProvider",
        "com.amazonaws.auth.EnvironmentVariableCredentialsProvider",
        "com.amazonaws.profile.path.config.ConfigEnvVarOverrideLocationProvider",
        "com.amazonaws.auth.DefaultAWSCredentialsProviderChain",
        "com.amazonaws.auth.profile.ProfileCredentialsProvider");
    private static final List<String> NON_COMPLIANT_UTIL_CLASSES = Arrays.asList(
        "com.amazonaws.util.RuntimeHttpUtils",
        "com.amazonaws.SDKGlobalConfiguration",
        "com.amazonaws.auth.profile.internal.AwsProfileNameLoader",
        "com.amazonaws.auth.DefaultAWSCredentialsProviderChain"
    ); 
    /**
     * The class and method lists are matched independently, so any listed method on any listed
     * class is reported. For example, getInstance counts on RuntimeHttpUtils as well as on
     * DefaultAWSCredentialsProviderChain.
     */
    private static final List<String> NON_COMPLIANT_UTIL_METHODS = Arrays.asList(
        "getUserAgent",
        "isInRegionOptimizedModeEnabled",
        "isCertCheckingDisabled",
        "isCborDisabled",
        "isIonBinaryDisabled",
        "loadProfileName",
        "getInstance");     

    private static final String OBJECT_INITIALIZATION_NON_COMPLIANT_MESSAGE = "Initializing this object indicates use of AWS environment variables";
    private static final String METHOD_CALL_NON_COMPLIANT_MESSAGE = "This method call indicates use of AWS environment variable";

    @Override
    protected void visitNode(MethodInvocationTree tree) {
        // A null result means the call has no receiver, as in a statically imported method, so the
        // owning class is taken from the method symbol instead.
        MemberSelectExpressionTree methodSelect = TypeConversionUtils.getMethodSelectAsMemberSelectExpressionTree(tree);
        if (methodSelect == null) {
            checkStaticallyImportedMethod(tree);
            return;
        } 
        Type objectType = methodSelect.expression().symbolType();
        String methodName = methodSelect.identifier().name();

        checkDirectEnvironmentVariableAccess(tree, objectType, methodName);

        if (NON_COMPLIANT_UTIL_CLASSES.contains(objectType.fullyQualifiedName()) && NON_COMPLIANT_UTIL_METHODS.contains(methodName)) {
            reportIssue(tree, METHOD_CALL_NON_COMPLIANT_MESSAGE);
        }
    }

    private void checkStaticallyImportedMethod(MethodInvocationTree tree) {
        IdentifierTree method = TypeConversionUtils.getMethodSelectAsIdentifierTree(tree);
        if (method == null) {
            return;
        }

        // The owner of the method symbol is its declaring class, so a statically imported
        // loadProfileName resolves to AwsProfileNameLoader.
        String className = method.symbol().owner().type().fullyQualifiedName();
        String methodName = method.name();
        if (NON_COMPLIANT_UTIL_CLASSES.contains(className) && NON_COMPLIANT_UTIL_METHODS.contains(methodName)) {
            reportIssue(tree, METHOD_CALL_NON_COMPLIANT_MESSAGE);
        }
    } 

    private void checkDirectEnvironmentVariableAccess(MethodInvocationTree tree, Type expressionType, String identifierName) {
        // Any Map.get counts, not only one on the map from System.getenv(). So
        // config.get("AWS_REGION") on any Map is reported too.
        boolean isEnvVariableAccessed = (expressionType.isSubtypeOf("java.lang.System") && identifierName.equals("getenv")) || (expressionType.isSubtypeOf("java.util.Map") && identifierName.equals("get"));
        if (!isEnvVariableAccessed) {
            return;
        }

        Arguments arguments = tree.arguments();
        // A call with a different argument count, such as System.getenv() with none, is ignored.
        if (arguments.size() != 1) {
            return;
        }

        ExpressionTree argument = arguments.get(0);
        // Only a literal or a bare name is resolved; concatenations, qualified constants such as
        // Holder.NAME and method results are not.
        if (argument.is(Tree.Kind.STRING_LITERAL)) {
            checkEnvVariableWithStringLiteral(tree, (LiteralTree) argument);
        } else if (argument.is(Tree.Kind.IDENTIFIER)) {
            checkEnvVariableWithStringObject(tree, (IdentifierTree) argument);
        }
    }

    private void checkEnvVariableWithStringLiteral(MethodInvocationTree tree, LiteralTree argument) {
        checkAWSEnvVariableAccess(tree, argument.value());
    }

    private void checkAWSEnvVariableAccess(MethodInvocationTree tree, String argumentValue) {
        // Matching is on the whole text, so a different case or extra spaces inside the quotes do
        // not match.
        if (AWS_ENV_VARIABLES.contains(argumentValue)) {
            reportIssue(tree, METHOD_CALL_NON_COMPLIANT_MESSAGE);
        }
    }

    private void checkEnvVariableWithStringObject(MethodInvocationTree tree, IdentifierTree argument) {
        // A name declared in another file or in a library has no declaration tree and is passed over.
        Tree declaration = argument.symbol().declaration();
        if (!TypeConversionUtils.treeIsNotNullAndIsKind(declaration, Tree.Kind.VARIABLE)) {
            return;
        }
        ExpressionTree initializer = ((VariableTree) declaration).initializer();
        // A variable with no initializer, or one set from a non-literal, is not followed further,
        // and later reassignments are never looked at.
        if (initializer == null || !initializer.is(Tree.Kind.STRING_LITERAL)) {
            return;
        }
        checkAWSEnvVariableAccess(tree, ((LiteralTree) initializer).value());
    }

    @Override
    protected void visitNode(NewClassTree tree) {
        // The exact fully qualified name is compared, so subclasses of the listed providers are
        // not reported.
        String classname = tree.identifier().symbolType().fullyQualifiedName();
        if (NON_COMPLIANT_CREDENTIALS_PROVIDERS.contains(classname)) {
            reportIssue(tree, OBJECT_INITIALIZATION_NON_COMPLIANT_MESSAGE);
        }
    }
}
