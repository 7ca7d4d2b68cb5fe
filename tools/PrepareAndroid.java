// Build step (run by Maven in generate-sources): unpacks the Android AARs that Maven resolved,
// puts their classes on the class paths and compiles the app's resources with Debian's aapt.
// Usage: java tools/PrepareAndroid.java <local repo> <main aars> <all aars> <aapt> <framework-res.apk>
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * For each AAR path given, main unpacks it under target/aar and extracts its jars into
 * target/classes if it is in the main list, or into target/test-classes otherwise. It also
 * collects the res directory and manifest package of each main AAR. Once every AAR is processed,
 * aapt runs a single time over the app's resources plus all collected ones. The generated R
 * sources then go to target/generated-sources/r.
 */
public class PrepareAndroid {
    /**
     * This is relative, so every output, like the src/main paths passed to aapt, resolves against
     * the working directory.
     */
    static final Path TARGET = Paths.get("target");

    public static void main(String[] args) throws Exception {
        Path repo = Paths.get(args[0]).toAbsolutePath();
        Set<String> main = split(args[1]);
        Set<String> all = split(args[2]);
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (String aar : all) {
            Path rel = repo.relativize(Paths.get(aar).toAbsolutePath());
            // <group dirs>/<artifact>/<version>/<file>: two artifacts may share a file name
            int n = rel.getNameCount();
            // Example: androidx/core/core/1.0.0/core-1.0.0.aar has n = 5, giving "androidx.core" +
            // "." + "core" = "androidx.core.core".
            String name = rel.subpath(0, n - 3).toString().replace('/', '.') + "." + rel.getName(n - 3);
            Path dir = TARGET.resolve("aar").resolve(name);
            unzip(Paths.get(aar), dir, false);
            // Compared as raw strings, so an AAR must be spelled the same way in both lists to
            // count as main.
            boolean isMain = main.contains(aar);
            Path classes = TARGET.resolve(isMain ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            // An AAR may lack classes.jar, hence the existence check before unzipping.
            jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                if (Files.exists(jar)) {
                    // All jars share one output directory, so a later jar, in argument order,
                    // overwrites same-named classes from an earlier one.
                    unzip(jar, classes, true);
                }
            }
            Path res = dir.resolve("res");
            if (isMain && Files.isDirectory(res)) {
                resDirs.add(res.toString());
                // Only the first package attribute is taken; if none matches, the res directory is
                // still compiled but adds no extra package.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8"));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        aapt(args[3], args[4], resDirs, packages);
    }

    /**
     * Splits on the platform path separator, trims, drops blanks and duplicates, and keeps
     * first-seen order; an empty argument gives an empty set.
     */
    static Set<String> split(String list) {
        Set<String> set = new LinkedHashSet<>();
        for (String s : list.split(java.io.File.pathSeparator)) {
            if (!s.trim().isEmpty()) {
                set.add(s.trim());
            }
        }
        return set;
    }

    static void unzip(Path zip, Path dir, boolean classesOnly) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                // Jar metadata is left out of the class directories, where many jars would pile it
                // into one place.
                if (e.isDirectory() || (classesOnly && e.getName().startsWith("META-INF/"))) {
                    continue;
                }
                Path out = dir.resolve(e.getName()).normalize();
                // An entry such as ../x normalizes to a path outside dir and is skipped.
                if (!out.startsWith(dir)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // On a ZipInputStream this copies only the current entry's bytes.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                // entry times are kept, so the compiler sees nothing new on the next run
                Files.setLastModifiedTime(out, FileTime.fromMillis(e.getTime()));
            }
        }
    }

    static void aapt(String aapt, String frameworkRes, List<String> resDirs, List<String> packages)
            throws Exception {
        Path gen = TARGET.resolve("r-gen");
        Path src = TARGET.resolve("generated-sources").resolve("r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(Arrays.asList(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes,
                "-J", gen.toString(), "-F", TARGET.resolve("resources.ap_").toString(), "-S", "src/main/res"));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // Joined as aapt expects, e.g. "a.b:c.d", so an R class is also generated for each
            // library package.
            cmd.add(String.join(":", packages));
        }
        // aapt's output shows in the build log, and a non-zero exit stops the build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // copy R.java only when it changed, or every build recompiles everything
        try (Stream<Path> s = Files.walk(gen)) {
            // A plain loop instead of forEach lets the checked IOException from reading and
            // copying propagate.
            for (Path r : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                Path out = src.resolve(gen.relativize(r));
                if (!Files.exists(out) || !Arrays.equals(Files.readAllBytes(out), Files.readAllBytes(r))) {
                    Files.createDirectories(out.getParent());
                    Files.copy(r, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
