package standin;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.java.util.jar.Pack200;

/**
 * Stand-in for the unpack200 tool of a private JRE (stubs/jre/bin/unpack200 runs it):
 * {@code unpack200 <file.jar.pack.gz> <file.jar>} unpacks with commons-compress's Pack200.
 */
public final class Unpack200
{
    private Unpack200()
    {
    }

    public static void main(String[] args) throws Exception
    {
        try (InputStream in = new GZIPInputStream(new FileInputStream(args[0]));
            JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1])))
        {
            // a stream of bytes, which commons-compress does not look into by reflection as it
            // does into a filter stream (refused on Java 9 and later)
            Pack200.newUnpacker().unpack(new ByteArrayInputStream(in.readAllBytes()), out);
        }
    }
}
