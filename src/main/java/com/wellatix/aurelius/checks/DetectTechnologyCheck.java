/*
 * Reports uses of classes listed in a configurable, comma-separated property. Each entry is one of
 * three forms: an exact class name, a name ending in '*' that matches classes directly in that
 * package, or a name ending in '**' that also matches sub-packages. Several sources are each
 * turned into a fully qualified name and passed to validateClassName, which compares it against
 * the parsed list. These are imports, object creations, variable types, member-select
 * initializers, the selected member of qualified calls, and identifier or member-select arguments.
 */
package com.wellatix.aurelius.checks;

import com.wellatix.aurelius.checks.util.TypeConversionUtils;
import com.wellatix.aurelius.checks.util.UnknownSymbolUtils;

import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.ImportTree;
import org.sonar.plugins.java.api.tree.MemberSelectExpressionTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.NewClassTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.Tree.Kind;
import org.sonar.plugins.java.api.tree.VariableTree;

/**
 * CTPJAVA011 Usage of Technology Check
 * 
 * Checks to see whether client code uses a blacklisted class
 */
@Rule(key = "CTPJAVA011")
public class DetectTechnologyCheck extends BaseCheckTemplate {

  /**
   * The matching entry is appended, for example "Class(es) configured for detection: com.foo.*".
   */
  private static final String NON_COMPLIANT_MESSAGE = "Class(es) configured for detection: ";
  
  @RuleProperty(
	  key = "ClassesToDetect",
	  description = "Comma-delimited list of classes that should be detected. Use single-asterisk ('*') to detect all classes within a package. " + 
	  "Use a double-asterisk ('**') to detect all classes in all sub-packages. See rule detail for examples.",
	  type = "STRING")
  private String nonCompliantEntities = "";	  
  /**
   * Per instance, so each check uses its own configured list. It is built once, on first use,
   * after the property has been set.
   */
  private volatile String[] parsedNonCompliantEntities;
  
  /**
   * Double-checked locking on the volatile field means the split runs at most once per instance.
   * Once the array is cached, later changes to the property are not seen.
   */
  private String[] getNonCompliantEntities() {
	// Synchronize calls where needed and cache the results as we'll end up calling this handful of times
	if (parsedNonCompliantEntities == null)
    {
	  synchronized(this) {
		if (parsedNonCompliantEntities == null) {
			parsedNonCompliantEntities = nonCompliantEntities.split(",");
		}
	  }
    }
    return parsedNonCompliantEntities;
  }
    
    @Override
    protected void visitNode(ImportTree importTree) {
        validateClassName(importTree, UnknownSymbolUtils.fullImportName(importTree));
    }
    
    private boolean isNonCompliantPackage(String className, String nonCompliantPackage) {
        // Names without a package (e.g. primitive types) cannot be inside a package
        if (className.lastIndexOf(".") < 0) { return false; }
        String classPackage = className.substring(0, className.lastIndexOf("."));
        // For "com.foo.*" the prefix is "com.foo". com.foo.A has package com.foo and matches,
        // while com.foo.bar.B has package com.foo.bar and does not.
        String nonCompliantPackagePrefix = nonCompliantPackage.substring(0, nonCompliantPackage.lastIndexOf("."));
        return classPackage.equals(nonCompliantPackagePrefix);
    }
    
    private boolean isNonCompliantClass(String className, String nonCompliantPackage) { return className.equals(nonCompliantPackage); }
    
    /**
     * A "**" entry matches the package and its sub-packages. For example, "com.foo.**" matches
     * com.foo.A and com.foo.bar.B, but not com.foobar.C.
     */
    private boolean isNonCompliantPackageContent(String className, String nonCompliantPackage) {
        // Names without a package (e.g. primitive types) cannot be inside a package
        if (className.lastIndexOf(".") < 0) { return false; }
        String classPackage = className.substring(0, className.lastIndexOf("."));
        String nonCompliantPackagePrefix = nonCompliantPackage.substring(0, nonCompliantPackage.lastIndexOf("."));
        // Appending a dot to both sides forces the match to end on a package boundary.
        return (classPackage + ".").startsWith(nonCompliantPackagePrefix + ".");
    }
  
    @Override
    protected void visitNode(NewClassTree constructor) {
        validateClassName(constructor, constructor.symbolType().fullyQualifiedName());
    }
    
    /**
     * '**' is tested before '*' because an entry ending in '**' also ends in '*'. The first
     * matching entry reports and returns, so one call raises at most one issue.
     */
    private void validateClassName(Tree tree, final String className) {
        for ( String nonCompliantEntity  : getNonCompliantEntities()) {
            // Trimming lets the property be written as "com.a.B, com.c.*" with spaces after the
            // commas.
            nonCompliantEntity = nonCompliantEntity.trim();
            if (nonCompliantEntity.endsWith("**"))
            {
                if ( isNonCompliantPackageContent(className, nonCompliantEntity)) {
                    reportIssue(tree, NON_COMPLIANT_MESSAGE + nonCompliantEntity);
                    return;
                }
            } else if (nonCompliantEntity.endsWith("*")) {
                if ( isNonCompliantPackage(className, nonCompliantEntity)) {
                    reportIssue(tree, NON_COMPLIANT_MESSAGE + nonCompliantEntity);
                    return;
                }
            } else {
                if (isNonCompliantClass(className, nonCompliantEntity)) {
                    reportIssue(tree, NON_COMPLIANT_MESSAGE + nonCompliantEntity);
                    return;
                }
            }
        }
    }
    
    @Override
    protected void visitNode(VariableTree variable) {
        validateClassName(variable, variable.type().symbolType().fullyQualifiedName());
        // A variable can raise two issues: one for its declared type and one for the owner of a
        // member-select initializer. For example, Object x = Foo.BAR also checks Foo's type.
        ExpressionTree initializer = variable.initializer();
        if (initializer != null && initializer.is(Kind.MEMBER_SELECT)) {
            String initializerClass = ((MemberSelectExpressionTree) initializer).expression().symbolType().fullyQualifiedName();
            validateClassName(variable, initializerClass);
        }
    }
    
    @Override
    protected void visitNode(MethodInvocationTree method) {
        // Calls without arguments are skipped entirely, including the check on the selected
        // member.
        if (method.arguments().isEmpty()) { return; }
        MemberSelectExpressionTree methodSelect = TypeConversionUtils.getMethodSelectAsMemberSelectExpressionTree(method);
        if (methodSelect != null) {
            // Uses the type of the selected identifier, not the type of the receiver expression to
            // its left.
            String methodSelectClass = methodSelect.identifier().symbolType().fullyQualifiedName();
            validateClassName(method, methodSelectClass);
        }
        // Among the arguments, only plain identifiers and member selects are checked; literals,
        // new expressions and nested calls pass unchecked.
        for (ExpressionTree argument : method.arguments()) {
            if (argument.is(Kind.IDENTIFIER)) { 
                String argumentType = argument.symbolType().fullyQualifiedName();
                validateClassName(method, argumentType);
            } else if (argument.is(Kind.MEMBER_SELECT)) {
                String initializerClass = ((MemberSelectExpressionTree) argument).expression().symbolType().fullyQualifiedName();
                validateClassName(method, initializerClass);
            }
        }
    }
}
