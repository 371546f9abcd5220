/*
 * Sample for the S3 encryption check, covering put requests and encryption clients. A
 * PutObjectRequest counts as encrypted when an SSE setter runs on its variable in an earlier
 * statement or an SSE with-method is chained on its constructor. An encryption client counts as
 * configured when its builder is given encryption materials, either chained or through the builder
 * variable.
 */
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Encryption;
import com.amazonaws.services.s3.AmazonS3EncryptionClientBuilder;
import com.amazonaws.services.s3.model.EncryptionMaterials;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;
import com.amazonaws.services.s3.model.StaticEncryptionMaterialsProvider;
import java.io.File;
import java.io.InputStream;

class AWSUnencryptedReadWriteS3Check {
  void s3(AmazonS3 s3, File file, EncryptionMaterials materials) {
    InputStream in = s3.getObject(new GetObjectRequest("bucket", "key")).getObjectContent();
    // The put that takes bucket, key and string content has no request object that could carry
    // encryption, so it is reported.
    s3.putObject("bucket", "key", "content"); // Noncompliant {{This method invocation indicates no encryption of data in S3}}
    PutObjectRequest req = new PutObjectRequest("bucket", "key", file);
    req.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
    s3.putObject(req);
    PutObjectRequest plain = new PutObjectRequest("bucket", "key", file);
    s3.putObject(plain); // Noncompliant
    s3.putObject(new PutObjectRequest("bucket", "key", file).withSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams()));
    s3.putObject(new PutObjectRequest("bucket", "key", file)); // Noncompliant
    // A client built without materials is reported even when it is only passed as an argument.
    log(AmazonS3EncryptionClientBuilder.standard().build()); // Noncompliant
    // Passing null metadata is reported even on a request that was already given an SSE algorithm.
    req.setMetadata(null); // Noncompliant
    AmazonS3Encryption enc = AmazonS3EncryptionClientBuilder.standard()
        .withEncryptionMaterials(new StaticEncryptionMaterialsProvider(materials)).build();
    AmazonS3EncryptionClientBuilder builder = AmazonS3EncryptionClientBuilder.standard();
    builder.setEncryptionMaterials(new StaticEncryptionMaterialsProvider(materials));
    // Materials set on the builder variable in an earlier statement are enough, so this build is
    // not reported.
    AmazonS3Encryption built = builder.build();
  }

  PutObjectRequest unencrypted(File file) {
    // An unencrypted request is reported where it is returned, not only where it is put.
    return new PutObjectRequest("bucket", "key", file); // Noncompliant {{Returning PutObjectRequest without setting any encryption key parameters}}
  }

  PutObjectRequest encrypted(File file) {
    PutObjectRequest r = new PutObjectRequest("bucket", "key", file);
    r.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
    return r;
  }

  void assignedLater(AmazonS3 s3, File file) {
    PutObjectRequest later;
    // A creation in a later assignment counts the same as one in the declaration, so the put below
    // is still reported.
    later = new PutObjectRequest("bucket", "key", file);
    s3.putObject(later); // Noncompliant
  }

  void log(Object o) {
  }
}
