import java.nio.file.Path; // Noncompliant {{Class(es) configured for detection: java.nio.file.*}}
import java.nio.file.attribute.FileTime;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile; // Noncompliant {{Class(es) configured for detection: java.util.zip.ZipFile}}
import javax.swing.text.PlainDocument; // Noncompliant {{Class(es) configured for detection: javax.swing.**}}

class DetectTechnologyCheck {
  void use(String name) throws Exception {
    // Noncompliant@+1
    ZipFile zip = new ZipFile(name); // Noncompliant
    int mode = ZipFile.OPEN_READ; // Noncompliant
    // Noncompliant@+1
    Objects.hash(zip, ZipFile.OPEN_READ); // Noncompliant
    Objects.hash(name);
  }
}
