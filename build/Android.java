/*
 * The Android steps that Maven lacks, run from the pom as `java build/Android.java REPOSITORY`:
 * copies the libraries of build/libraries.txt, explodes them onto the class path of their scope,
 * then packages the app's res/ with theirs through Debian's aapt into the resource APK that
 * Robolectric loads, writing the R classes that the AARs' classes.jar lack. The two R.java files
 * that the project keeps are not generated again.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Android {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        copy(args[0]);
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--non-constant-id", "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-I", lStar(),
            "-S", "src/main/res", "-J", "target/generated-sources/r", "-F", "target/resources.ap_"));
        List<String> packages = new ArrayList<>();
        for (String scope : List.of("main", "test")) {
            Path classes = Path.of(scope.equals("main") ? "target/classes" : "target/test-classes");
            for (Path library : files(Path.of("target/libs", scope), "")) {
                if (library.toString().endsWith(".jar")) {
                    explode(library, classes);
                    continue;
                }
                Path aar = Path.of("target/aars", library.getFileName().toString());
                explode(library, aar);
                // classes.jar and libs/*.jar
                for (Path jar : files(aar, ".jar")) explode(jar, classes);
                Path res = aar.resolve("res");
                if (Files.isDirectory(res)) {
                    // aapt 10 cannot parse <id name="x"/> in values, which newer libraries use.
                    for (Path xml : files(res, ".xml")) {
                        Files.writeString(xml, Files.readString(xml).replace("<id name=", "<item type=\"id\" name="));
                    }
                    aapt.addAll(List.of("-S", res.toString()));
                }
                // Only a library with resource fields of its own needs an R class.
                Path symbols = aar.resolve("R.txt");
                if (Files.exists(symbols) && Files.size(symbols) > 0) {
                    Matcher manifest = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(aar.resolve("AndroidManifest.xml")));
                    if (manifest.find() && !manifest.group(1).equals("androidx.compose.material3")) {
                        packages.add(manifest.group(1));
                    }
                }
            }
        }
        aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
        Files.createDirectories(Path.of("target/generated-sources/r"));
        run(aapt);
        Files.delete(Path.of("target/generated-sources/r/jp/co/tallevex/chkmemo/R.java"));

        // Robolectric reads where the app's manifest and resources are from the test class path.
        Path config = Path.of("target/test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.createDirectories(Path.of("target/assets"));
        Path base = Path.of("").toAbsolutePath();
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
            + "\nandroid_merged_assets=" + base.resolve("target/assets")
            + "\nandroid_resource_apk=" + base.resolve("target/resources.ap_")
            + "\nandroid_custom_package=jp.co.tallevex.chkmemo\n");
    }

    /**
     * The Compose POMs name their -android siblings without type aar and pin exact ranges, so Maven
     * cannot resolve them transitively: the listed closure is copied by dependency:copy of a
     * generated POM instead.
     */
    static void copy(String repository) throws Exception {
        StringBuilder items = new StringBuilder();
        Path into = null;
        for (String line : Files.readAllLines(Path.of("build/libraries.txt"))) {
            if (line.startsWith("[")) {
                into = Path.of("target/libs", line.substring(1, line.length() - 1)).toAbsolutePath();
            } else if (!line.isBlank() && !line.startsWith("#")) {
                String[] id = (line + ":aar").split(":");
                items.append("<artifactItem><groupId>" + id[0] + "</groupId><artifactId>" + id[1]
                    + "</artifactId><version>" + id[2] + "</version><type>" + id[3]
                    + "</type><outputDirectory>" + into + "</outputDirectory></artifactItem>\n");
            }
        }
        Files.createDirectories(Path.of("target"));
        Files.writeString(Path.of("target/libraries.xml"), "<project><modelVersion>4.0.0</modelVersion>"
            + "<groupId>local</groupId><artifactId>libraries</artifactId><version>1</version><build><plugins>"
            + "<plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration>"
            + "<artifactItems>\n" + items + "</artifactItems></configuration></plugin></plugins></build></project>\n");
        run(List.of("mvn", "-B", "-q", "-f", "target/libraries.xml", "-Dmaven.repo.local=" + repository,
            "dependency:copy"));
    }

    /**
     * Debian's framework-res is API 29 and lacks android:lStar, which androidx.core reads: a tiny
     * package named "android" declares it at its real id, as a second include.
     */
    static String lStar() throws Exception {
        Path values = Path.of("target/lstar/res/values");
        Files.createDirectories(values);
        Files.writeString(Path.of("target/lstar/AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
        Files.writeString(values.resolve("attrs.xml"), "<resources><attr name=\"lStar\" format=\"float\"/>"
            + "<public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/></resources>\n");
        run(List.of("aapt", "package", "-f", "-x", "-M", "target/lstar/AndroidManifest.xml",
            "-S", "target/lstar/res", "-I", FRAMEWORK, "-F", "target/lstar.apk"));
        return "target/lstar.apk";
    }

    static List<Path> files(Path folder, String suffix) throws Exception {
        return Files.walk(folder).filter(f -> Files.isRegularFile(f) && f.toString().endsWith(suffix)).toList();
    }

    static void explode(Path zip, Path into) throws Exception {
        try (ZipInputStream input = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                // A module descriptor would make the class folder a named module.
                if (entry.isDirectory() || entry.getName().endsWith("module-info.class")) continue;
                Path target = into.resolve(entry.getName());
                Files.createDirectories(target.getParent());
                Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void run(List<String> command) throws Exception {
        int status = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (status != 0) throw new IllegalStateException(command.get(0) + " exited with " + status);
    }
}
