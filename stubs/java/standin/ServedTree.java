package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;

/**
 * Stand-in tooling, not part of the loader: makes the tree that the stand-in download server
 * (stubs/serve.py) serves for one module, from that module's build output, and the launcher JAR
 * that points at it. Nothing it makes is committed.
 * <ul>
 * <li>{@code served/aris/...}: the committed text files of stubs/served, then
 * {@code lib/y-aris-client-loader.jar} (the module's jar), {@code lib/client.zip} (the webstart
 * jar and, for 002/003, one {@code .jar.pack.gz} entry), {@code lib/jre.zip} and
 * {@code lib/jre_linux.zip} (the private-JRE stand-in of stubs/jre), {@code config/cacerts} (an
 * empty trust store, password changeit) and the profile jar that the profile list names;</li>
 * <li>{@code webstart.jar}: the module's classes and resources plus the client container
 * stand-in, the class path of the in-process start;</li>
 * <li>{@code launcher.jar}: the module's jar plus {@code META-INF/loader.properties} naming the
 * server.</li>
 * </ul>
 * Usage: {@code ServedTree <module dir> <output dir> <server base URL, e.g. http://127.0.0.1:8765/aris/>}
 */
public final class ServedTree
{
    private static final String CONTAINER = "com/obredor/modeling/client/container/";
    private static final String UNPACK200 = "standin/Unpack200.class";

    private ServedTree()
    {
    }

    public static void main(String[] args) throws Exception
    {
        make(Paths.get(args[0]), Paths.get(args[1]), args[2]);
    }

    /**
     * Makes the served tree, webstart.jar and launcher.jar in the output dir.
     * 
     * @return the document root of the stand-in server
     */
    public static Path make(Path module, Path outDir, String baseUrl) throws Exception
    {
        Path moduleDir = module.toAbsolutePath().normalize();
        Path stubs = moduleDir.getParent().resolve("stubs");
        Path moduleJar;
        try (Stream<Path> jars = Files.list(moduleDir.resolve("target")))
        {
            moduleJar = jars.filter(p -> p.getFileName().toString().matches("loader-\\d+-[\\d.]+\\.jar")).findFirst()
                .orElseThrow(() -> new IOException("no module jar in " + moduleDir + "/target"));
        }
        Path classes = moduleDir.resolve("target/test-classes");
        String generation = moduleDir.getFileName().toString();
        boolean packed = !generation.startsWith("001");

        Path root = outDir.resolve("served");
        Path aris = root.resolve("aris");
        copyTree(stubs.resolve("served"), root);
        Path lib = Files.createDirectories(aris.resolve("lib"));
        Files.copy(moduleJar, lib.resolve("y-aris-client-loader.jar"), StandardCopyOption.REPLACE_EXISTING);

        byte[] webstart = jar(moduleJar, classes, CONTAINER);
        Files.write(outDir.resolve("webstart.jar"), webstart);
        // Pack200 knows no class files of current Java versions, so the packed jar holds a text
        ByteArrayOutputStream packedBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(packedBytes))
        {
            put(zip, "standin/packed.txt", "packed by the stand-in tooling\n".getBytes(StandardCharsets.UTF_8));
        }
        byte[] packedJar = packedBytes.toByteArray();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(lib.resolve("client.zip"))))
        {
            put(zip, "y-aris-client-webstart.jar", webstart);
            if (packed)
            {
                put(zip, "y-standin-packed.jar.pack.gz", pack(packedJar));
            }
        }
        Files.write(aris.resolve("profiles/BO/bo-standin.jar"), packedJar);

        ByteArrayOutputStream jre = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(jre))
        {
            byte[] java = Files.readAllBytes(stubs.resolve("jre/bin/java"));
            put(zip, "bin/java", java);
            put(zip, "bin/javaw.exe", java);
            put(zip, "bin/unpack200", Files.readAllBytes(stubs.resolve("jre/bin/unpack200")));
            put(zip, "lib/loader.jar", Files.readAllBytes(moduleJar));
            put(zip, "lib/" + UNPACK200, Files.readAllBytes(classes.resolve(UNPACK200)));
        }
        Files.write(lib.resolve("jre.zip"), jre.toByteArray());
        Files.write(lib.resolve("jre_linux.zip"), jre.toByteArray());

        KeyStore cacerts = KeyStore.getInstance("JKS");
        cacerts.load(null, null);
        try (OutputStream out = Files.newOutputStream(aris.resolve("config/cacerts")))
        {
            cacerts.store(out, "changeit".toCharArray());
        }

        Properties loaderProperties = new Properties();
        if (generation.startsWith("002"))
        {
            loaderProperties.setProperty("codebase", baseUrl + "loader/");
        }
        else
        {
            loaderProperties.setProperty("remotebasedir", baseUrl);
            loaderProperties.setProperty("configsubpath", "config");
            loaderProperties.setProperty("libsubpath", "lib");
            loaderProperties.setProperty("isCheckForARISClientFilesNeeded", "true");
            loaderProperties.setProperty("isShouldAddARISParams", "true");
        }
        ByteArrayOutputStream properties = new ByteArrayOutputStream();
        loaderProperties.store(properties, "stand-in download server");
        ByteArrayOutputStream launcher = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(launcher))
        {
            copyEntries(moduleJar, zip);
            put(zip, "META-INF/loader.properties", properties.toByteArray());
        }
        Files.write(outDir.resolve("launcher.jar"), launcher.toByteArray());
        return root;
    }

    /**
     * A jar of the entries of the given jar and of the class files under the given folder of the
     * classes dir.
     */
    private static byte[] jar(Path baseJar, Path classes, String folder) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(classes.resolve(folder)))
        {
            copyEntries(baseJar, zip);
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
            {
                put(zip, classes.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] pack(byte[] jar) throws IOException
    {
        Path file = Files.createTempFile("standin", ".jar");
        try (JarFile jarFile = new JarFile(Files.write(file, jar).toFile()))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (OutputStream out = new GZIPOutputStream(bytes))
            {
                Pack200.newPacker().pack(jarFile, out);
            }
            return bytes.toByteArray();
        }
        finally
        {
            Files.delete(file);
        }
    }

    private static void copyEntries(Path jar, ZipOutputStream zip) throws IOException
    {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar)))
        {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
            {
                if (!entry.isDirectory())
                {
                    put(zip, entry.getName(), in.readAllBytes());
                }
            }
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException
    {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static void copyTree(Path from, Path to) throws IOException
    {
        try (Stream<Path> files = Files.walk(from))
        {
            for (Path file : (Iterable<Path>) files::iterator)
            {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file))
                {
                    Files.createDirectories(target);
                }
                else
                {
                    try (InputStream in = Files.newInputStream(file))
                    {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
