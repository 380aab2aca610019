package standin;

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
            Pack200.newUnpacker().unpack(in, out);
        }
    }
}
