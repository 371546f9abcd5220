/*
 * Reports code that looks like JDBC use. It flags calls that open connections or create
 * statements, and any call whose receiver is java.sql.Statement, one of its subtypes, or a type
 * from the Spring JDBC package. It also flags fields and constructor calls of Spring JDBC types.
 * The helpers return false to mean a match, and the visitor turns that into a reported issue.
 */
package com.wellatix.aurelius.checks;

import com.wellatix.aurelius.checks.util.TypeConversionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.check.Rule;
import org.sonar.plugins.java.api.semantic.Type;
import org.sonar.plugins.java.api.tree.MemberSelectExpressionTree;
import org.sonar.plugins.java.api.tree.MethodInvocationTree;
import org.sonar.plugins.java.api.tree.NewClassTree;
import org.sonar.plugins.java.api.tree.Tree.Kind;
import org.sonar.plugins.java.api.tree.VariableTree;

/**
 * CTPJAVA009 Possible JDBC Code Detection Check
 * 
 * Checks to see whether a method is calling a method to create a statement or call a stored procedure or calls methods in a data source
 */

@Rule(key = "CTPJAVA009")
public class DetectJDBCCheck extends BaseCheckTemplate {

  /**
   * Matched with startsWith and no trailing dot, so any type name that begins with these
   * characters counts.
   */
  private static final String NON_COMPLIANT_PREFIX = "org.springframework.jdbc";
  private static final String NON_COMPLIANT_TYPE = "java.sql.Statement";
  private static final String NON_COMPLIANT_OBJECT_MESSAGE = "Usage of this object indicates use of JDBC";
  private static final String NON_COMPLIANT_INVOCATION_MESSAGE = "This method invocation indicates use of JDBC";
  /**
   * Maps a fully qualified owner type to the method names whose calls count as JDBC.
   */
  private static final Map<String, List<String>> nonCompliantMethodsInThePackage = new HashMap<>();
  
  /**
   * Filled once when the class loads; after that the map is only read.
   */
  static
  {
	  nonCompliantMethodsInThePackage.put("java.sql.DriverManager", Arrays.asList("getConnection"));
	  nonCompliantMethodsInThePackage.put("java.sql.Connection", Arrays.asList("createStatement", "prepareStatement", "prepareCall"));
  }
    
  @Override
  protected void visitNode(MethodInvocationTree methodInvocation) {
      MemberSelectExpressionTree methodSelect = TypeConversionUtils.getMethodSelectAsMemberSelectExpressionTree(methodInvocation);
      // TODO: Look for uncompiled source where method invocation is just identified.
      if( methodSelect != null ) {
          // For conn.prepareStatement(sql) with conn declared as java.sql.Connection, this gives
          // the name prepareStatement and the receiver type java.sql.Connection. The table lookup
          // below rejects that pair, so the call is reported.
          String methodSymbolName = methodSelect.identifier().symbol().name();
          Type receiverType = methodSelect.expression().symbolType();
          if ( !isMethodInThePackageCompliant(receiverType.fullyQualifiedName(), methodSymbolName) )
    	  {
    	  	  reportIssue(methodInvocation, NON_COMPLIANT_INVOCATION_MESSAGE);
              // Returning here stops the type test below from reporting the same invocation a
              // second time.
              return;
    	  }
          
     	  if (  receiverType.fullyQualifiedName().startsWith(NON_COMPLIANT_PREFIX)
            || !isTypeOrSubtypeCompliant(receiverType) )
          {
    		  reportIssue(methodInvocation, NON_COMPLIANT_INVOCATION_MESSAGE);
          }
      
      }
  }

  /**
   * Returns false when the type is java.sql.Statement itself or any subtype such as
   * PreparedStatement; a null type counts as compliant.
   */
  private boolean isTypeOrSubtypeCompliant(Type type) {
      if ( type != null) {
          String typeName = type.fullyQualifiedName();
          if (typeName.equals(NON_COMPLIANT_TYPE) || type.isSubtypeOf(NON_COMPLIANT_TYPE)) { return false; }
      }
      return true;
  }
  
  private boolean isMethodInThePackageCompliant(String typeName, String methodSymbolName) {
	  
	  // Owner names must equal a key exactly, so a receiver declared as a concrete class rather
	  // than the java.sql type is not found here.
	  for (Map.Entry<String, List<String>> entry : nonCompliantMethodsInThePackage.entrySet()) {
		  if (entry.getKey().equals(typeName)) {
			  List<String> nonCompliantMethodNames = entry.getValue();
			  for (String nonCompliantMethod : nonCompliantMethodNames)
			  {
				  if (nonCompliantMethod.equals(methodSymbolName)) 
				  { return false; }
			  }
		  }
	  }
	  
	  return true;
  }

    @Override
    protected void visitNode(VariableTree variable) {
    	// Only variables whose parent is a class body, that is fields, are checked; locals and
    	// parameters are skipped.
    	Type symbolType = variable.type().symbolType();
    	if ( variable.parent().is(Kind.CLASS) && symbolType.fullyQualifiedName().startsWith(NON_COMPLIANT_PREFIX)) {
    		reportIssue(variable, NON_COMPLIANT_OBJECT_MESSAGE);
    	}
    }

    @Override
    protected void visitNode(NewClassTree constructor) {
    	Type symbolType = constructor.identifier().symbolType();
    	if (symbolType.fullyQualifiedName().startsWith(NON_COMPLIANT_PREFIX)) {
    		reportIssue(constructor, NON_COMPLIANT_OBJECT_MESSAGE);
    	}
    }
}
