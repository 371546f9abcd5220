/*
 * Reports object creations and qualified method calls whose type LogicalTypeUtils finds
 * non-compliant against several RMI and XML-RPC package prefixes. Constructor calls have one
 * exception. When an argument is itself a new expression of such a type, the outer creation is not
 * reported, and the inner creation is reported when it is visited on its own.
 */
package com.wellatix.aurelius.checks;

import com.wellatix.aurelius.checks.util.LogicalTypeUtils;
import com.wellatix.aurelius.checks.util.TypeConversionUtils;

import java.util.Arrays;
import java.util.List;

import org.sonar.check.Rule;
import org.sonar.plugins.java.api.tree.ExpressionTree;
import org.sonar.plugins.java.api.tree.MemberSelectExpressionTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.NewClassTree;
import org.sonar.plugins.java.api.tree.Tree.Kind;

/**
 * CTPJAVA005 Possible RPC / RMI Code Detection
 * 
 * Checks to see whether code that is likely implementing RPC / RMI calls is being made.
 */
@Rule(key = "CTPJAVA005")
public class DetectRpcRmiCheck extends BaseCheckTemplate {

  private static final String NON_COMPLIANT_INIT_MESSAGE = "Initializing this object likely indicates RPC / RMI usage";
  private static final String NON_COMPLIANT_INVOCATION_MESSAGE = "This method invocation likely indicates RPC / RMI usage";
  
    private final List<String> nonCompliantPackagePrefixes = 
        Arrays.asList("java.rmi",  "sun.rmi.server","redstone.xmlrpc", "javax.xml.rpc", "org.apache.xmlrpc", "de.dfki.util.xmlrpc");
    
    
    @Override
    protected void visitNode(NewClassTree constructor) {
        String qualifiedName = constructor.identifier().symbolType().fullyQualifiedName();
        // For new Wrapper(new java.rmi.server.UID()), if the helper flags UID, the inner argument
        // is a matching new expression, so only the inner creation yields an issue. A matching
        // argument that is a variable or a call does not suppress the outer report.
        for (ExpressionTree argument : constructor.arguments()) {
            if (argument == null) { continue; }
            if (!LogicalTypeUtils.isPackagePrefixCompliant(argument.symbolType().fullyQualifiedName(), nonCompliantPackagePrefixes)) {
                if (argument.kind().equals(Kind.NEW_CLASS)) {
                    return;
                }
            }
        }
        if (!LogicalTypeUtils.isPackagePrefixCompliant(qualifiedName, nonCompliantPackagePrefixes)) {
            reportIssue(constructor, NON_COMPLIANT_INIT_MESSAGE);
        } 
    }
    
        
    @Override
    protected void visitNode(MethodInvocationTree methodInvocation) {
        // Only calls written with a receiver, such as registry.lookup(name), are checked;
        // unqualified calls give no member select and are skipped.
        MemberSelectExpressionTree methodSelect = TypeConversionUtils.getMethodSelectAsMemberSelectExpressionTree(methodInvocation);
        // TODO: Look for uncompiled source where method invocation is just identified.
        if( methodSelect != null ) 
        {
            String expressionClass = methodSelect.expression().symbolType().fullyQualifiedName();
            if (!LogicalTypeUtils.isPackagePrefixCompliant(expressionClass, nonCompliantPackagePrefixes)) {
                reportIssue(methodInvocation, NON_COMPLIANT_INVOCATION_MESSAGE);
            }
        }
    }
}
