/*
 * Keeps the single list of check classes that both halves of the plugin read. The registrar passes
 * it to the Java analyzer under the repository key, and CtpRulesDefinition copies it to build the
 * rule metadata, so a class added here is both declared as a rule and run during analysis.
 */
package com.wellatix.aurelius;

import com.wellatix.aurelius.checks.AWSAccessKeysCheck;
import com.wellatix.aurelius.checks.AWSAccessKeysWithoutSTSCheck;
import com.wellatix.aurelius.checks.AWSEnvironmentVariableCheck;
import com.wellatix.aurelius.checks.AWSUnencryptedReadWriteS3Check;
import com.wellatix.aurelius.checks.DetectJDBCCheck;
import com.wellatix.aurelius.checks.DetectJMSCheck;
import com.wellatix.aurelius.checks.DetectJNICheck;
import com.wellatix.aurelius.checks.DetectRpcRmiCheck;
import com.wellatix.aurelius.checks.DetectTechnologyCheck;
import com.wellatix.aurelius.checks.FileSystemAccessCheck;
import com.wellatix.aurelius.checks.StatefulWebAppCheck;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.sonar.plugins.java.api.CheckRegistrar;
import org.sonar.plugins.java.api.JavaCheck;

/**
 * Hands the CTP checks to the Java analyzer, which runs those that the quality profile activates.
 */
public class CtpCheckRegistrar implements CheckRegistrar {
    /**
     * The eleven checks, CTPJAVA002 to CTPJAVA012; the rules definition declares the same list.
     */
    static final List<Class<? extends JavaCheck>> CHECK_CLASSES = Arrays.asList(
            FileSystemAccessCheck.class,
            StatefulWebAppCheck.class,
            DetectJNICheck.class,
            DetectRpcRmiCheck.class,
            AWSAccessKeysWithoutSTSCheck.class,
            AWSAccessKeysCheck.class,
            DetectJMSCheck.class,
            DetectJDBCCheck.class,
            AWSEnvironmentVariableCheck.class,
            DetectTechnologyCheck.class,
            AWSUnencryptedReadWriteS3Check.class);

    /**
     * The analyzer calls this once while collecting checks from every registrar.
     */
    @Override
    public void register(RegistrarContext registrarContext) {
        // The empty third argument is the list of checks for test sources, so none of these rules
        // run on test code. The key must equal the one CtpRulesDefinition used to create the
        // repository, or the analyzer cannot match these classes to active rules.
        registrarContext.registerClassesForRepository(CtpSonarConstants.REPOSITORY_KEY, CHECK_CLASSES, Collections.emptyList());
    }
}
