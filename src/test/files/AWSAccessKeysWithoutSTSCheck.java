/*
 * Pairs each construction the check must report with a near variant that must stay quiet: basic
 * against session credentials, a static provider over each, and profile paths given as literals
 * against paths given another way.
 */
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.auth.profile.ProfilesConfigFile;
import java.io.File;

class AWSAccessKeysWithoutSTSCheck {
  void credentials(String accessKey, File file, AWSCredentials param) {
    BasicAWSCredentials creds = new BasicAWSCredentials(accessKey, "secret"); // Noncompliant
    BasicSessionCredentials session = new BasicSessionCredentials(accessKey, "secret", "token");
    new AWSStaticCredentialsProvider(creds); // Noncompliant
    // Session credentials and an interface-typed parameter, on the next line, both stay unreported
    // when wrapped in a provider.
    new AWSStaticCredentialsProvider(session);
    new AWSStaticCredentialsProvider(param);
    new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, "secret")); // Noncompliant
    new ProfilesConfigFile(file); // Noncompliant
    // A literal path stays quiet, while a File or a path computed by a call, as on the last line,
    // is reported.
    new ProfilesConfigFile("path");
    new ProfileCredentialsProvider("default");
    new ProfileCredentialsProvider(new ProfilesConfigFile("path"), "default");
    new ProfileCredentialsProvider(file.getPath(), "default"); // Noncompliant
  }
}
