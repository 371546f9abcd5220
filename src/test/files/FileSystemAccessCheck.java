import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.commons.io.FileUtils;

class FileSystemAccessCheck {
  void io(File f, Path p, InputStream param) throws IOException {
    FileInputStream in = new FileInputStream(f); // Noncompliant {{Initializing this object likely indicates local filesystem access}}
    in.read(); // Noncompliant {{This method invocation accesses the local filesystem}}
    param.read();
    File tmp = new File("x.txt");
    tmp.delete(); // Noncompliant
    tmp.exists();
    Files.readAllLines(p); // Noncompliant
    Files.exists(p);
    FileUtils.readFileToString(f, "UTF-8"); // Noncompliant
    Files.newInputStream(p); // Noncompliant {{Initializing this object likely indicates local filesystem access}}
    FileChannel ch = in.getChannel();
    ch.read(ByteBuffer.allocate(8)); // Noncompliant
    Reader r = new InputStreamReader(new FileInputStream(f)); // Noncompliant
    r.read(); // Noncompliant
    process(in); // Noncompliant {{This method invocation passes an object that will likely access the local filesystem}}
    keep(tmp);
  }

  void process(InputStream s) {
  }

  void keep(File f) {
  }
}
