import org.apache.tomcat.jni.Library;

class DetectJNICheck {
  void load() throws Exception {
    System.loadLibrary("native"); // Noncompliant {{Usage of JNI (Java Native Interface)}}
    System.getProperty("java.version");
    Library.initialize(null); // Noncompliant
    org.apache.tomcat.jni.Library.versionString(); // Noncompliant
    Other.initialize(null);
  }
}
