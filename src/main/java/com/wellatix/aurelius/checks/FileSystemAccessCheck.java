/*
 * Flags Java code that reads, writes, moves or deletes local files, reporting at constructors, at
 * method calls and at arguments. The enum describes each tracked kind of file object: its exact
 * type, a broader supertype used to recognise wrapping objects, the method names that count as
 * access, and the java.nio.file.Files and Apache Commons FileUtils factory methods that produce
 * it. Each visited call runs a fixed sequence of tests that stops at the first match. The
 * overloaded determineFileAccessType methods resolve an expression to a kind by recursing through
 * constructors, variable declarations, member selects and factory calls.
 */
package com.wellatix.aurelius.checks;

import com.wellatix.aurelius.checks.util.LogicalTypeUtils;
import com.wellatix.aurelius.checks.util.TypeConversionUtils;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.sonar.check.Rule;
import org.sonar.plugins.java.api.semantic.Type;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.IdentifierTree;
import org.sonar.plugins.java.api.tree.MemberSelectExpressionTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.NewClassTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.VariableTree;

@Rule (key = "CTPJAVA002")
public class FileSystemAccessCheck extends BaseCheckTemplate {

    private static final String NONCOMPLIANT_INIT_MESSAGE = "Initializing this object likely indicates local filesystem access";
    private static final String NONCOMPLIANT_INVOCATION_MESSAGE = "This method invocation accesses the local filesystem";
    private static final String NONCOMPLIANT_OBJECT_PASSED_MESSAGE = "This method invocation passes an object that will likely access the local filesystem";

    private static final String JAVA_NIO_FILES_FQN = "java.nio.file.Files";
    private static final String APACHE_COMMONS_FILE_UTILS_FQN = "org.apache.commons.io.FileUtils";

    // Only FILE and FILE_CHANNEL_COMPLIANT_INITIALIZATION may be created, and only FILE may be
    // passed to another method. FILE_CHANNEL_COMPLIANT_INITIALIZATION shares FileChannel's type
    // and stands for a channel taken from an existing stream via getChannel; its read and write
    // calls are still reported.
    private enum FileAccessType {
        FILE_INPUT_STREAM(false, false, "java.io.FileInputStream", "java.io.InputStream", new String[] {"read"}, new String[] {"newInputStream"}, new String[] {"openInputStream"}),
        FILE_OUTPUT_STREAM(false, false, "java.io.FileOutputStream", "java.io.OutputStream", new String[] {"write"}, new String[] {"newOutputStream"}, new String[] {"openOutputStream"}),
        FILE_READER(false, false, "java.io.FileReader", "java.io.Reader", new String[] {"read"}, new String[] {"newBufferedReader"}, new String[] {}),
        FILE_WRITER(false, false, "java.io.FileWriter", "java.io.Writer", new String[] {"write", "append"}, new String[] {"newBufferedWriter"}, new String[] {}),
        FILE_CHANNEL(false, false, "java.nio.channels.FileChannel", "java.nio.channels.Channel", new String[] {"write", "read"}, new String[] {"newByteChannel"}, new String[] {}),
        FILE_CHANNEL_COMPLIANT_INITIALIZATION(true, false, "java.nio.channels.FileChannel", "java.nio.channels.Channel", new String[] {"write", "read"}, new String[] {}, new String[] {}),
        FILE(true, true, "java.io.File", "java.io.File", new String[] {"renameTo", "delete", "deleteOnExit"}, new String[] {}, new String[] {});

        private final boolean legalToInitialize;
        private final boolean legalToPassAsArgument;
        private final String fullyQualifiedName;
        /**
         * Lets a wrapper take this kind: a BufferedReader is a java.io.Reader, so wrapped around a
         * FileReader it becomes FILE_READER.
         */
        private final String supertypeFullyQualifiedName;
        private final List<String> noncompliantMethods;
        private final List<String> javaNioFilesStaticInitializers;
        private final List<String> apacheCommonsStaticInitializers;

        private FileAccessType(final boolean legalToInitialize,
                               final boolean legalToPassAsArgument,
                               final String fullyQualifiedName,
                               final String supertypeFullyQualifiedName,
                               final String[] noncompliantMethods,
                               final String[] javaNioFilesStaticInitializers,
                               final String[] apacheCommonsStaticInitializers) {
            this.legalToInitialize = legalToInitialize;
            this.legalToPassAsArgument = legalToPassAsArgument;
            this.fullyQualifiedName = fullyQualifiedName;
            this.supertypeFullyQualifiedName = supertypeFullyQualifiedName;
            this.noncompliantMethods = Arrays.asList(noncompliantMethods);
            this.javaNioFilesStaticInitializers = Arrays.asList(javaNioFilesStaticInitializers);
            this.apacheCommonsStaticInitializers = Arrays.asList(apacheCommonsStaticInitializers);
        }

        public boolean isLegalToInitialize() {
            return this.legalToInitialize;
        }

        public boolean isLegalToPassAsArgument() {
            return this.legalToPassAsArgument;
        }

        public boolean is(final Type type) {
            return type.is(this.fullyQualifiedName);
        }

        /**
         * This matches any subtype of the broad supertype, so any Reader matches FILE_READER here.
         * Callers therefore also require a resolved argument.
         */
        public boolean isSupertypeOf(final Type type) {
            return type.isSubtypeOf(this.supertypeFullyQualifiedName);
        }

        public boolean isNonCompliant(final String methodName) {
            return this.noncompliantMethods.contains(methodName);
        }

        public boolean isJavaNioFilesStaticInitializer(final String methodName) {
            return this.javaNioFilesStaticInitializers.contains(methodName);
        }

        public boolean isApacheCommonsStaticInitializer(final String methodName) {
            return this.apacheCommonsStaticInitializers.contains(methodName);
        }

    }

    // Matched by name alone, so every overload with a listed name counts.
    private static final List<String> JAVA_NIO_FILES_NONCOMPLIANT_METHODS = Arrays.asList("readAllBytes", "readAllLines", "write", "move", "copy", "delete", "deleteIfExists");
    private static final List<String> APACHE_COMMONS_NONCOMPLIANT_METHODS = Arrays.asList("readFileToByteArray", "readLines", "readFileToString", "write", "writeByteArrayToFile",
            "writeLines", "writeStringToFile", "copyInputStreamToFile", "copyFile", "copyInputStreamToFile", "copyDirectory", "copyDirectoryToDirectory",
            "copyFileToDirectory", "copyURLToFile", "copyToFile", "moveDirectory", "moveDirectoryToDirectory", "moveToDirectory", "moveFileToDirectory",
            "moveFile", "deleteQuietly", "deleteDirectory", "forceDelete", "forceDeleteOnExit", "cleanDirectory");

    @Override
    public List<Tree.Kind> nodesToVisit() {
        return Arrays.asList(Tree.Kind.METHOD_INVOCATION, Tree.Kind.NEW_CLASS);
    }

    @Override
    public void visitNode(final Tree tree) {
        // Only the two kinds from nodesToVisit should arrive here; any other kind throws instead
        // of being ignored.
        if (tree.is(Tree.Kind.METHOD_INVOCATION))
            visitNode((MethodInvocationTree) tree);
        else if (tree.is(Tree.Kind.NEW_CLASS))
            visitNode((NewClassTree) tree);
        else
            throw new IllegalArgumentException("Could not check tree of type " + tree.getClass().getName());
    }

    @Override
    protected void visitNode(final MethodInvocationTree methodInvocation) {
        final String methodName = methodInvocation.symbol().name();

        // The call's own result is classified first. Files.newBufferedReader(p) gives FILE_READER,
        // which is reported because that kind may not be created. Whatever the kind, the later
        // tests are skipped, so fis.getChannel() yields no issue at all.
        final FileAccessType methodReturnType = determineFileAccessType(methodInvocation);
        if (methodReturnType != null) {
            if (!methodReturnType.isLegalToInitialize())
                reportIssue(methodInvocation, NONCOMPLIANT_INIT_MESSAGE);
            return;
        }

        // For reader.read(), the select's receiver reader resolves through its declaration:
        // FileReader reader = new FileReader(f) gives FILE_READER, whose list holds read. An
        // unqualified call resolves to a method, not a variable, and gets no kind.
        final FileAccessType methodInvokerType = determineFileAccessType(methodInvocation.methodSelect());
        if (methodInvokerType != null && methodInvokerType.isNonCompliant(methodName)) {
            reportIssue(methodInvocation, NONCOMPLIANT_INVOCATION_MESSAGE);
            return;
        }

        // Any argument resolving to a kind other than FILE gives one report, however many qualify.
        // A File argument passes.
        for (final ExpressionTree methodArgument : methodInvocation.arguments()) {
            final FileAccessType expressionType = determineFileAccessType(methodArgument);

            if (expressionType != null) {
                if (!expressionType.isLegalToPassAsArgument()) {
                    reportIssue(methodInvocation, NONCOMPLIANT_OBJECT_PASSED_MESSAGE);
                    return;
                }
            }
        }

        // Static calls that create no stream, such as Files.readAllBytes(p), are caught last by
        // owner and name.
        if (LogicalTypeUtils.isMethodOwnedBy(methodInvocation, JAVA_NIO_FILES_FQN) && JAVA_NIO_FILES_NONCOMPLIANT_METHODS.contains(methodName)) {
            reportIssue(methodInvocation, NONCOMPLIANT_INVOCATION_MESSAGE);
            return;
        }
        if (LogicalTypeUtils.isMethodOwnedBy(methodInvocation, APACHE_COMMONS_FILE_UTILS_FQN) && APACHE_COMMONS_NONCOMPLIANT_METHODS.contains(methodName)) {
            reportIssue(methodInvocation, NONCOMPLIANT_INVOCATION_MESSAGE);
            return;
        }
    }

    @Override
    protected void visitNode(final NewClassTree constructor) {
        // Matching is by exact type, so new File(f) and wrappers like new BufferedReader(...) are
        // not reported here. A wrapped new FileReader(f) is a NEW_CLASS node of its own and is
        // reported when it is visited.
        for (final FileAccessType type : FileAccessType.values())
            if (type.is(constructor.symbolType()) && !type.isLegalToInitialize())
                reportIssue(constructor, NONCOMPLIANT_INIT_MESSAGE);
    }

    // Overloads are chosen statically, so callers holding a MethodInvocationTree bypass this
    // dispatch. Other kinds, such as literals, yield null.
    private @Nullable FileAccessType determineFileAccessType(final ExpressionTree expression) {
        if (TypeConversionUtils.treeIsNotNullAndIsKind(expression, Tree.Kind.NEW_CLASS))
            return determineFileAccessType((NewClassTree) expression);
        if (TypeConversionUtils.treeIsNotNullAndIsKind(expression, Tree.Kind.IDENTIFIER))
            return determineFileAccessType((IdentifierTree) expression);
        if (TypeConversionUtils.treeIsNotNullAndIsKind(expression, Tree.Kind.METHOD_INVOCATION))
            return determineFileAccessType((MethodInvocationTree) expression);
        if (TypeConversionUtils.treeIsNotNullAndIsKind(expression, Tree.Kind.MEMBER_SELECT))
            return determineFileAccessType((MemberSelectExpressionTree) expression);
        return null;
    }

    private @Nullable FileAccessType determineFileAccessType(final NewClassTree constructor) {
        // Constants are tried in declaration order, and the first fit wins. For new
        // BufferedReader(new FileReader(f)), the stream kinds fail because BufferedReader is
        // neither an InputStream nor an OutputStream. FILE_READER then matches as a Reader with a
        // resolved argument, so the wrapper takes the wrapper's kind.
        for (final FileAccessType type : FileAccessType.values())
            if (type.is(constructor.symbolType()))
                return type;
            else if (type.isSupertypeOf(constructor.symbolType()))
                for (final ExpressionTree argument : constructor.arguments())
                    if (determineFileAccessType(argument) != null)
                        return type;
        return null;
    }

    private @Nullable FileAccessType determineFileAccessType(final IdentifierTree identifier) {
        // Only a variable declaration can resolve, through its initializer or its declared type,
        // so later reassignments are not followed.
        return determineDeclaredFileAccessType(identifier.symbol().declaration());
    }

    private @Nullable FileAccessType determineFileAccessType(final MethodInvocationTree methodInvocation) {
        final MemberSelectExpressionTree memberSelect = TypeConversionUtils.getMethodSelectAsMemberSelectExpressionTree(methodInvocation);
        final String methodName = methodInvocation.symbol().name();

        // getChannel counts only on a plain identifier whose type is an InputStream or
        // OutputStream, such as fis.getChannel(). In new FileInputStream(f).getChannel() the
        // receiver is not an identifier, so this test does not match.
        if (memberSelect != null && TypeConversionUtils.treeIsNotNullAndIsKind(memberSelect.expression(), Tree.Kind.IDENTIFIER)) {
            final IdentifierTree identifier = (IdentifierTree) memberSelect.expression();
            if ((FileAccessType.FILE_OUTPUT_STREAM.isSupertypeOf(identifier.symbolType()) || FileAccessType.FILE_INPUT_STREAM.isSupertypeOf(identifier.symbolType()))
                    && "getChannel".equals(methodName))
                return FileAccessType.FILE_CHANNEL_COMPLIANT_INITIALIZATION;
        }
        // Files.newByteChannel(p) gives FILE_CHANNEL and FileUtils.openOutputStream(f) gives
        // FILE_OUTPUT_STREAM. Names in neither list give null.
        if (LogicalTypeUtils.isMethodOwnedBy(methodInvocation, JAVA_NIO_FILES_FQN))
            for (final FileAccessType type : FileAccessType.values())
                if (type.isJavaNioFilesStaticInitializer(methodName))
                    return type;
        if (LogicalTypeUtils.isMethodOwnedBy(methodInvocation, APACHE_COMMONS_FILE_UTILS_FQN))
            for (final FileAccessType type : FileAccessType.values())
                if (type.isApacheCommonsStaticInitializer(methodName))
                    return type;
        return null;
    }

    private @Nullable FileAccessType determineFileAccessType(final MemberSelectExpressionTree memberSelect) {
        // Classifies the part left of the dot. This lets Files.newInputStream(p).read resolve to
        // FILE_INPUT_STREAM before read is checked.
        return determineFileAccessType(memberSelect.expression());
    }

    private @Nullable FileAccessType determineDeclaredFileAccessType(final Tree declaration) {
        if (TypeConversionUtils.treeIsNotNullAndIsKind(declaration, Tree.Kind.VARIABLE)) {
            final VariableTree variableDeclaration = (VariableTree) declaration;
            // The initializer decides alone: FileReader r = lookup() yields null although its type
            // is tracked. Only declarations without an initializer, such as a parameter FileReader
            // r, fall back to the exact declared type.
            if (variableDeclaration.initializer() != null)
                return determineFileAccessType(variableDeclaration.initializer());
            for (final FileAccessType type : FileAccessType.values())
                if (type.is(variableDeclaration.type().symbolType()))
                    return type;
        }
        return null;
    }

}
