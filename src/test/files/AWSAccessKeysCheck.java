import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;

class AWSAccessKeysCheck {
  void credentials(String accessKey) {
    new BasicAWSCredentials("AKIAEXAMPLE", "secret"); // Noncompliant {{Initializing this object likely indicates explicit use of AWS keys}}
    BasicAWSCredentials creds = new BasicAWSCredentials(accessKey, "secret");
    new AnonymousAWSCredentials();
    new AWSStaticCredentialsProvider(creds); // Noncompliant {{Passing this object likely indicates explicit use of AWS keys}}
    new AWSStaticCredentialsProvider(new AnonymousAWSCredentials());
  }
}
