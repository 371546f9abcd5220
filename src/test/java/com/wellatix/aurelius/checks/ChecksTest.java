package com.wellatix.aurelius.checks;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.sonar.java.checks.verifier.CheckVerifier;
import org.sonar.java.checks.verifier.FilesUtils;
import org.sonar.plugins.java.api.JavaFileScanner;

/**
 * Each rule on its sample file in src/test/files, analysed with the libraries that the build copies
 * to target/test-jars; the sample marks every line the rule must report with "// Noncompliant".
 */
class ChecksTest {

    private static CheckVerifier verifier(JavaFileScanner check) {
        return CheckVerifier.newVerifier()
                .onFile("src/test/files/" + check.getClass().getSimpleName() + ".java")
                .withCheck(check)
                .withClassPath(FilesUtils.getClassPath("target/test-jars"));
    }

    private static void verify(JavaFileScanner check) {
        verifier(check).verifyIssues();
    }

    @Test
    void file_system_access() {
        verify(new FileSystemAccessCheck());
    }

    @Test
    void stateful_web_app() {
        verify(new StatefulWebAppCheck());
    }

    /** org.apache.tomcat.jni.Library is left off the classpath, so its calls take the unknown-symbol path. */
    @Test
    void jni() {
        verify(new DetectJNICheck());
    }

    @Test
    void rpc_rmi() {
        verify(new DetectRpcRmiCheck());
    }

    @Test
    void aws_access_keys_without_sts() {
        verify(new AWSAccessKeysWithoutSTSCheck());
    }

    @Test
    void aws_access_keys() {
        verify(new AWSAccessKeysCheck());
    }

    @Test
    void jms() {
        verify(new DetectJMSCheck());
    }

    @Test
    void jdbc() {
        verify(new DetectJDBCCheck());
    }

    @Test
    void aws_environment_variable() {
        verify(new AWSEnvironmentVariableCheck());
    }

    private static DetectTechnologyCheck technologyCheck(String classesToDetect) throws Exception {
        DetectTechnologyCheck check = new DetectTechnologyCheck();
        Field property = DetectTechnologyCheck.class.getDeclaredField("nonCompliantEntities");
        property.setAccessible(true);
        property.set(check, classesToDetect);
        return check;
    }

    /** A second instance, as in another quality profile, detects its own list, not the first one's. */
    @Test
    void technology() throws Exception {
        verify(technologyCheck("java.util.zip.ZipFile, java.nio.file.*, javax.swing.**"));
        verifier(technologyCheck("java.sql.Connection")).verifyNoIssues();
    }

    @Test
    void aws_unencrypted_read_write_s3() {
        verify(new AWSUnencryptedReadWriteS3Check());
    }
}
