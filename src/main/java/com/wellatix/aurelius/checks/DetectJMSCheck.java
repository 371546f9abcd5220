package com.wellatix.aurelius.checks;

import com.wellatix.aurelius.checks.util.LogicalTypeUtils;
import com.wellatix.aurelius.checks.util.TypeConversionUtils;

import java.util.Arrays;
import java.util.List;

import org.sonar.check.Rule;
import org.sonar.plugins.java.api.semantic.Symbol;
import org.sonar.plugins.java.api.tree.IdentifierTree;
import org.sonar.plugins.java.api.tree.MemberSelectExpressionTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.NewClassTree;
import org.sonar.plugins.java.api.tree.Tree;
import org.sonar.plugins.java.api.tree.Tree.Kind;
import org.sonar.plugins.java.api.tree.TypeCastTree;
import org.sonar.plugins.java.api.tree.VariableTree;

/**
 * CTPJAVA008 Possible JMS Code Detection Check
 * 
 * Checks to see if JMS objects are being initialized or method invocations from JMS objects are being invoked.
 */
@Rule(key = "CTPJAVA008")
public class DetectJMSCheck extends BaseCheckTemplate {
  private static final List<String> NON_COMPLIANT_PACKAGE_PREFIXES = 
      Arrays.asList("com.rabbitmq.", "org.apache.activemq.", "com.ibm.mq.", "com.ibm.jms.", "org.exolab.jms.", "javax.jms.", "org.springframework.jms."); 
    

  private static final String NON_COMPLIANT_INIT_MESSAGE = "Initializing this object likely indicates external dependency usage";
  private static final String NON_COMPLIANT_INVOCATION_MESSAGE = "This method invocation likely indicates external dependency usage";

  @Override
  protected void visitNode(NewClassTree tree) {
    String newClass  = tree.identifier().symbolType().fullyQualifiedName();
    if (!LogicalTypeUtils.isPackagePrefixCompliant(newClass, NON_COMPLIANT_PACKAGE_PREFIXES))
        {
            reportIssue(tree, NON_COMPLIANT_INIT_MESSAGE);
        }
  }
    
  /**
   * When the call is directly the operand of a cast, only the cast type is checked and the call's
   * own receiver is not. For example, msg.getText() cast to String is not reported even when msg
   * has a JMS type.
   */
  @Override
  protected void visitNode(MethodInvocationTree tree) {   
      // If the method invocation is contained within a cast tree, we treat the cast type as its return value for purposes of compliance.
      // This allows us to detect casting an external object into a Java-like class or from a Java-like class into an external object.
      Tree parent = tree.parent();
      if (parent != null && parent.is(Kind.TYPE_CAST)) {
          visitNode((TypeCastTree) parent);
          return;
      }
      MemberSelectExpressionTree methodSelect = TypeConversionUtils.getMethodSelectAsMemberSelectExpressionTree(tree);
      // Calls written without a receiver have no member select, so their type comes from the
      // resolved identifier instead.
      if ( methodSelect == null ) { 
          // Methods may not always have a member select tree describing what type contains them in their tree representation, if we can't directly identify
          // it from the tree, we should still be able to identify the type by resolving the return types from either indentifier or member select trees
          handleMethodIdentifiedTree(tree);              
          return;
      }
      String expressionClass = methodSelect.expression().symbolType().fullyQualifiedName();
      if (!LogicalTypeUtils.isPackagePrefixCompliant(expressionClass, NON_COMPLIANT_PACKAGE_PREFIXES)) {
          reportIssue(tree, NON_COMPLIANT_INVOCATION_MESSAGE);
      }
  }

  /**
   * For a bare method name, the return type of the resolved method decides. The issue is placed on
   * the identifier, not on the whole invocation.
   */
  private void handleMethodIdentifiedTree(MethodInvocationTree tree) {
      IdentifierTree identifier = TypeConversionUtils.getMethodSelectAsIdentifierTree(tree);
      // The method select is neither a member select nor an identifier, so there is nothing to
      // resolve.
      if ( identifier == null ) { return; }
      Symbol.TypeSymbol returnType = TypeConversionUtils.getIdentifierReturnType(identifier);
      if (returnType != null 
              && !LogicalTypeUtils.isPackagePrefixCompliant(returnType.type().fullyQualifiedName(), NON_COMPLIANT_PACKAGE_PREFIXES))
      {
          reportIssue(identifier, NON_COMPLIANT_INVOCATION_MESSAGE);
      }
  }
    
    /**
     * Private overload reached only from the cast branch above; the subscription never delivers
     * TypeCastTree nodes itself.
     */
    private void visitNode(TypeCastTree tree) {
        String castClass = tree.symbolType().fullyQualifiedName();
        if (!LogicalTypeUtils.isPackagePrefixCompliant(castClass, NON_COMPLIANT_PACKAGE_PREFIXES)) {
            reportIssue(tree, NON_COMPLIANT_INVOCATION_MESSAGE);
        }
    }
    
    @Override
    protected void visitNode(VariableTree variable) {
        String variableType = variable.type().symbolType().fullyQualifiedName();
        // Only fields are reported, meaning variables whose parent is a class; locals and
        // parameters are skipped.
        if (variable.parent().is(Kind.CLASS) && !LogicalTypeUtils.isPackagePrefixCompliant(variableType, NON_COMPLIANT_PACKAGE_PREFIXES)) {
            reportIssue(variable, NON_COMPLIANT_INIT_MESSAGE);
        } 
    }
}
