import static com.amazonaws.SDKGlobalConfiguration.ACCESS_KEY_ENV_VAR;
import static com.amazonaws.SDKGlobalConfiguration.isCborDisabled;

import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import java.util.Map;

class AWSEnvironmentVariableCheck {
  void environment(Map<String, String> map) {
    System.getenv(ACCESS_KEY_ENV_VAR);
    System.getenv("AWS_SECRET_ACCESS_KEY"); // Noncompliant {{This method call indicates use of AWS environment variable}}
    System.getenv("HOME");
    String key = "AWS_REGION";
    map.get(key); // Noncompliant
    String other = System.getProperty("name");
    System.getenv(other);
    isCborDisabled(); // Noncompliant
    DefaultAWSCredentialsProviderChain.getInstance(); // Noncompliant
    new DefaultAWSCredentialsProviderChain(); // Noncompliant {{Initializing this object indicates use of AWS environment variables}}
  }
}
