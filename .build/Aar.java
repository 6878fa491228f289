/*
 * Turns the AAR dependencies into class folders and linked resources for the build and tests. main
 * unpacks each sorted main AAR under target/aapt/lib, copies its jar classes into target/classes
 * and compiles its res folder to a zip; test-only AARs contribute classes to target/test-classes.
 * That unpacking runs only while the libs.done stamp is absent; later runs reuse the earlier
 * folders to rebuild the overlay and package lists. The app's own resources are compiled on every
 * run, linked with the library zips, and the outputs' locations are written to a properties file.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (antrun, generate-sources): puts the classes of the AARs that
 * dependency:copy-dependencies left in target/aars on the class paths, links the app's and the
 * AARs' resources with aapt2 into target/resources.ap_ and R classes, and writes the file through
 * which Robolectric finds them. Argument: Android's framework-res.apk.
 */
public class Aar {
    static final Path TARGET = Paths.get("target");
    /**
     * Scratch folder for unpacked AARs, compiled resource zips and the stamp.
     */
    static final Path WORK = TARGET.resolve("aapt");

    public static void main(String[] args) throws Exception {
        Files.createDirectories(WORK);
        List<Path> main = list(TARGET.resolve("aars/main"));
        // Lets the test loop skip an AAR whose file also appears among the main dependencies,
        // because its classes already went to target/classes.
        Set<String> mainNames = main.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<String> overlays = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Once this exists, AARs are neither unpacked nor compiled again; deleting it makes the
        // next run redo that work, e.g. after dependencies change.
        Path stamp = WORK.resolve("libs.done");
        boolean libsDone = Files.exists(stamp);
        for (Path aar : main) {
            // foo-1.0.aar unpacks to target/aapt/lib/foo-1.0 and compiles to
            // target/aapt/foo-1.0.zip.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = WORK.resolve("lib").resolve(name);
            if (!libsDone) {
                unzip(aar, dir);
                unpackClasses(dir, TARGET.resolve("classes"));
            }
            Path res = dir.resolve("res");
            Path zip = WORK.resolve(name + ".zip");
            // An absent or empty res folder adds no overlay. With the stamp present the zip is
            // listed without compiling, so it must remain from the earlier run.
            if (Files.isDirectory(res) && list(res).size() > 0) {
                if (!libsDone)
                    run("aapt2", "compile", "--dir", res.toString(), "-o", zip.toString());
                overlays.add(zip.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // Only libraries with a non-empty R.txt get a package entry: the first package
            // attribute in their manifest, each name once.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1)))
                    packages.add(m.group(1));
            }
        }
        if (!libsDone) {
            for (Path aar : list(TARGET.resolve("aars/test"))) {
                if (mainNames.contains(aar.getFileName().toString())) continue;
                // Test AARs keep the .aar suffix in their folder name and add classes only, no
                // resources.
                Path dir = WORK.resolve("test").resolve(aar.getFileName().toString());
                unzip(aar, dir);
                unpackClasses(dir, TARGET.resolve("test-classes"));
            }
            // Written after both loops, so a failing step leaves no stamp and the next run starts
            // over.
            Files.writeString(stamp, "");
        }

        Path appZip = WORK.resolve("app.zip");
        Files.deleteIfExists(appZip);
        // Compiled on every run, whatever the stamp says; the old archive is removed first.
        run("aapt2", "compile", "--dir", "src/main/res", "-o", appZip.toString());
        // Added last because aapt2 gives later -R overlays precedence, so app resources override
        // same-named library ones; --auto-add-overlay lets overlays add resources the base lacks.
        overlays.add(appZip.toString());
        // The framework APK from the only argument is the -I include for android: references.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "--auto-add-overlay", "-I", args[0],
                "--manifest", "src/main/AndroidManifest.xml", "-A", "src/main/assets",
                "--java", TARGET.resolve("generated-sources/r").toString(),
                "-o", TARGET.resolve("resources.ap_").toString()));
        for (String overlay : overlays) {
            link.add("-R");
            link.add(overlay);
        }
        if (!packages.isEmpty()) {
            // aapt2 also writes an R class into each library package, so library code compiles
            // against the merged ids.
            link.add("--extra-packages");
            link.add(String.join(":", packages));
        }
        run(link.toArray(new String[0]));

        // Under test-classes so the file is on the test class path; absolute paths keep it valid
        // whatever the tests' working directory.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + TARGET.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_custom_package=com.syronix.te\n");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder gives an empty list instead of an exception; sorting fixes the unpack
        // and overlay order.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    static void run(String... cmd) throws Exception {
        // inheritIO sends the tool's output to the build log; a non-zero exit throws, ending main
        // and the build step.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Normalized entry paths that would land outside dir, such as names with ../, are
                // skipped; directory entries are skipped since parents are created per file.
                Path out = dir.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Unpacks classes.jar and libs/*.jar into dest; class files newer than Java 17 are marked 17. */
    static void unpackClasses(Path aarDir, Path dest) throws IOException {
        // classes.jar first, then libs jars in sorted order, so a later jar's copy of a class
        // overwrites an earlier one.
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        jars.addAll(list(aarDir.resolve("libs")));
        for (Path jar : jars) {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                    byte[] data = in.readAllBytes();
                    // Bytes 6 and 7 of a class file hold the big-endian major version; above 61 it
                    // is rewritten to 61, e.g. 0x00 0x41 (65) becomes 0x00 0x3D. Files of 8 bytes
                    // or fewer are copied unchanged.
                    if (data.length > 8 && ((data[6] & 0xff) << 8 | (data[7] & 0xff)) > 61) {
                        data[6] = 0;
                        data[7] = 61;
                    }
                    // Entries keep their jar path, so each class lands in its package folder under
                    // dest.
                    Path out = dest.resolve(e.getName());
                    Files.createDirectories(out.getParent());
                    Files.write(out, data);
                }
            }
        }
    }
}
