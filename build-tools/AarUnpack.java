/*
 * Copies the classes of Android library archives into the main and test class folders. It also
 * generates, writes and compiles one R class for each library package, so that code built against
 * those libraries finds its resource ids. run lists the archives and builds a stamp for each side.
 * When both stamps match those stored in the output folders, run returns early. Otherwise parseR
 * loads the app's values and every archive's R.txt into the instance maps, and assignValues
 * numbers every name across main and test together. Only the stale side is then unpacked, gets its
 * R classes compiled and receives a new stamp. assignValues must run after all parsing and before
 * any R source is written.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Puts Android libraries (AARs) where kotlinc, javac and surefire can see them.
 *
 * <p>Usage: {@code java AarUnpack.java <target dir>}. Reads {@code <target>/aars/main/*.aar},
 * {@code <target>/aars/test/*.aar} (those also in main are skipped) and the app's {@code <target>/r/R.txt}.
 * Each AAR's classes.jar and libs/*.jar go into {@code <target>/classes} (test AARs: {@code test-classes}).
 * The AARs carry no R classes, so one R class per AAR package is written from its R.txt (under
 * {@code <target>/generated-sources/aar-r} or {@code generated-test-sources/aar-r}) and compiled into the same
 * folder. Every (type, name) gets one value shared by all packages; the app's own R.txt values win, so that
 * e.g. R.id.view_tree_lifecycle_owner is the same number in the app and in the lifecycle library. Other values
 * are synthetic (0x7f, type byte 0x40 and up, in no resource table). Styleable arrays keep framework attr ids,
 * sorted ascending, with their indices renumbered.
 */
public class AarUnpack {
    /**
     * Captures the quoted package attribute. Because [^>] cannot cross the end of the manifest
     * start tag, a package attribute on a later element is never taken.
     */
    private static final Pattern PACKAGE = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);

    /** Resource names of one R class: type to names, plus styleables. */
    static final class RSymbols {
        /**
         * Maps a resource type such as "id" to its names. The sorted map and sets keep the
         * generated R source in a fixed order from run to run.
         */
        final Map<String, Set<String>> plain = new TreeMap<>();
        /** styleable name to its attrs in original order; each attr is a framework id or a library attr name. */
        final Map<String, List<Object>> styleables = new TreeMap<>();
    }

    /**
     * Keys are "type/name". Values come from the app's own R.txt and are filled only when parseR
     * runs with isApp.
     */
    private final Map<String, Integer> appValues = new HashMap<>();
    /**
     * Keys are "type/name". Each key holds the number written into every generated R class that
     * declares it; assignValues fills this map and rSource reads it.
     */
    private final Map<String, Integer> sharedValues = new HashMap<>();
    private final Map<String, Integer> nextPerType = new TreeMap<>();
    /**
     * Maps a package name to its symbols. Two archives that declare the same package merge into
     * one RSymbols through computeIfAbsent.
     */
    private final Map<String, RSymbols> mainR = new TreeMap<>();
    private final Map<String, RSymbols> testR = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java AarUnpack.java <target dir>");
            // Exit status 2 means the argument count was wrong; nothing has been read at that
            // point.
            System.exit(2);
        }
        new AarUnpack().run(Path.of(args[0]));
    }

    void run(Path target) throws Exception {
        Path appRTxt = target.resolve("r/R.txt");
        List<Path> mainAars = listAars(target.resolve("aars/main"));
        Set<String> mainNames = new HashSet<>();
        for (Path p : mainAars) mainNames.add(p.getFileName().toString());
        List<Path> testAars = new ArrayList<>();
        for (Path p : listAars(target.resolve("aars/test"))) {
            // Test archives are matched against main ones by file name only, so a test archive is
            // dropped whenever a main archive has the same file name.
            if (!mainNames.contains(p.getFileName().toString())) testAars.add(p);
        }

        // A missing app R.txt counts as empty text. parseR then records no app values, and every
        // number is synthetic.
        String appR = Files.exists(appRTxt) ? Files.readString(appRTxt) : "";
        String mainStamp = fingerprint(mainAars) + "\n--\n" + appR;
        // The test stamp contains the main stamp. A change to a main archive or to the app's R.txt
        // therefore makes both sides stale, while a change to test archives leaves main fresh.
        String testStamp = mainStamp + "\n--\n" + fingerprint(testAars);
        Path mainOut = target.resolve("classes");
        Path testOut = target.resolve("test-classes");
        boolean mainFresh = stampMatches(mainOut, mainStamp);
        boolean testFresh = stampMatches(testOut, testStamp);
        if (mainFresh && testFresh) {
            System.out.println("AarUnpack: up to date");
            return;
        }

        // Passing null symbols is allowed here, since the isApp branch of parseR only writes
        // appValues and returns before styleables are touched.
        parseR(appR, null, true);
        for (Path aar : mainAars) readR(aar, mainR);
        for (Path aar : testAars) readR(aar, testR);
        // Both sides are parsed and numbered even when one is fresh, because values are drawn from
        // the names of main and test combined.
        assignValues();

        if (!mainFresh) {
            unpackAll(mainAars, mainOut);
            writeAndCompile(mainR, target.resolve("generated-sources/aar-r"), mainOut);
            // The stamp is written last. If unpacking or compiling throws, the old stamp stays
            // unmatched and the next run redoes this side.
            writeStamp(mainOut, mainStamp);
        }
        if (!testFresh) {
            unpackAll(testAars, testOut);
            writeAndCompile(testR, target.resolve("generated-test-sources/aar-r"), testOut);
            writeStamp(testOut, testStamp);
        }
        System.out.println("AarUnpack: " + mainAars.size() + " main and " + testAars.size() + " test AARs, "
                + (mainR.size() + testR.size()) + " R classes");
    }

    /**
     * A missing directory gives an empty list. Sorting by path keeps the fingerprint order stable.
     */
    private static List<Path> listAars(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (var s = Files.list(dir)) {
            s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(out::add);
        }
        return out;
    }

    private static String fingerprint(List<Path> aars) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Each line is "file size", for example "core.aar 10240". Only names and byte sizes feed
        // the stamp.
        for (Path p : aars) sb.append(p.getFileName()).append(' ').append(Files.size(p)).append('\n');
        return sb.toString();
    }

    private static Path stampFile(Path out) {
        // The stamp lives inside the output folder, so deleting that folder also forces a full
        // rerun.
        return out.resolve("META-INF/aar-unpack.stamp");
    }

    private static boolean stampMatches(Path out, String stamp) throws IOException {
        Path f = stampFile(out);
        return Files.exists(f) && Files.readString(f).equals(stamp);
    }

    private static void writeStamp(Path out, String stamp) throws IOException {
        Files.createDirectories(stampFile(out).getParent());
        Files.writeString(stampFile(out), stamp);
    }

    // ---- R symbols ----

    private void readR(Path aar, Map<String, RSymbols> into) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry rTxt = zip.getEntry("R.txt");
            ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
            // An archive without R.txt or a manifest, or with a blank R.txt, adds no R class. A
            // manifest with no package attribute throws instead.
            if (rTxt == null || manifest == null) return;
            String text = new String(zip.getInputStream(rTxt).readAllBytes(), StandardCharsets.UTF_8);
            if (text.isBlank()) return;
            Matcher m = PACKAGE.matcher(new String(zip.getInputStream(manifest).readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IOException("no package in manifest of " + aar);
            parseR(text, into.computeIfAbsent(m.group(1), k -> new RSymbols()), false);
        }
    }

    /** Parses R.txt; for the app (isApp) records its values, otherwise the names into symbols. */
    private void parseR(String text, RSymbols symbols, boolean isApp) {
        // arrays maps a styleable name to its raw ids. indexNames maps a styleable name to index
        // and attr suffix.
        Map<String, int[]> arrays = new HashMap<>();
        Map<String, Map<Integer, String>> indexNames = new HashMap<>();
        // Index lines are held until every array line has been read, so an index line works even
        // if it appears before its array.
        List<String[]> indexLines = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("int[] styleable ")) {
                String rest = line.substring("int[] styleable ".length());
                String name = rest.substring(0, rest.indexOf(' '));
                // The body is the text between the first '{' and the last '}'. Empty braces give a
                // zero-length array.
                String body = rest.substring(rest.indexOf('{') + 1, rest.lastIndexOf('}')).trim();
                int[] vals = body.isEmpty() ? new int[0]
                        : Arrays.stream(body.split(",")).mapToInt(s -> parseInt(s.trim())).toArray();
                arrays.put(name, vals);
                continue;
            }
            String[] parts = line.split("\\s+");
            // Other lines must have exactly four tokens, "int type name value". Anything else is
            // skipped.
            if (parts.length != 4 || !parts[0].equals("int")) continue;
            if (parts[1].equals("styleable")) {
                indexLines.add(parts);
            } else if (isApp) {
                appValues.put(parts[1] + "/" + parts[2], parseInt(parts[3]));
            } else {
                symbols.plain.computeIfAbsent(parts[1], k -> new TreeSet<>()).add(parts[2]);
            }
        }
        // For the app only plain values are kept; its styleables are not needed.
        if (isApp) return;
        for (String[] parts : indexLines) {
            String field = parts[2];
            String owner = null;
            for (String s : arrays.keySet()) {
                // The owner is the longest array name that prefixes the field and is followed by
                // "_". With arrays Foo and Foo_Bar, the field Foo_Bar_size goes to Foo_Bar with
                // attr "size".
                if (field.startsWith(s + "_") && (owner == null || s.length() > owner.length())) owner = s;
            }
            // An index line that no array owns is dropped.
            if (owner == null) continue;
            indexNames.computeIfAbsent(owner, k -> new HashMap<>()).put(parseInt(parts[3]), field.substring(owner.length() + 1));
        }
        for (Map.Entry<String, int[]> e : arrays.entrySet()) {
            int[] vals = e.getValue();
            Map<Integer, String> names = indexNames.getOrDefault(e.getKey(), Map.of());
            List<Object> attrs = new ArrayList<>();
            for (int i = 0; i < vals.length; i++) {
                String n = names.get(i);
                // Framework ids have 0x01 as their top byte and are kept as {id, name} pairs. An
                // entry with no index name is kept the same way with its raw value. Any other
                // entry is a library attr: it is stored by name and added to the attr type so that
                // assignValues numbers it.
                if ((vals[i] >>> 24) == 0x01 || n == null) {
                    attrs.add(new Object[] {vals[i], n});
                } else {
                    attrs.add(n);
                    symbols.plain.computeIfAbsent("attr", k -> new TreeSet<>()).add(n);
                }
            }
            symbols.styleables.put(e.getKey(), attrs);
        }
    }

    private static int parseInt(String s) {
        // Hex is parsed as a long and then cast, so values with the top bit set still fit. For
        // example, 0x80000000 becomes Integer.MIN_VALUE instead of failing.
        return s.startsWith("0x") || s.startsWith("0X") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    private void assignValues() {
        // Builds the union of names per type across every package on both sides, so one name gets
        // one value wherever it appears.
        Map<String, Set<String>> all = new TreeMap<>();
        for (Map<String, RSymbols> m : List.of(mainR, testR)) {
            for (RSymbols r : m.values()) {
                r.plain.forEach((type, names) -> all.computeIfAbsent(type, k -> new TreeSet<>()).addAll(names));
            }
        }
        // Types are visited in alphabetical order, and each gets the next type byte whether or not
        // the app supplies its values. With types attr and id, the first id name lacking an app
        // value gets 0x7f410000 and the next one 0x7f410001.
        int typeByte = 0x40;
        for (Map.Entry<String, Set<String>> e : all.entrySet()) {
            int next = 0;
            for (String name : e.getValue()) {
                String key = e.getKey() + "/" + name;
                Integer app = appValues.get(key);
                // The app's value wins, and next only advances for names that receive a synthetic
                // value.
                sharedValues.put(key, app != null ? app : 0x7f000000 | (typeByte << 16) | next++);
            }
            typeByte++;
        }
    }

    // ---- writing R classes ----

    private void writeAndCompile(Map<String, RSymbols> packages, Path srcDir, Path out) throws IOException {
        // With no packages, no source is written and javac is not started.
        if (packages.isEmpty()) return;
        List<String> files = new ArrayList<>();
        for (Map.Entry<String, RSymbols> e : packages.entrySet()) {
            Path file = srcDir.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, rSource(e.getKey(), e.getValue()));
            files.add(file.toString());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // The R classes reference nothing else, so no classpath is passed. They compile straight
        // into the folder that holds the unpacked library classes.
        List<String> args = new ArrayList<>(List.of("--release", "17", "-nowarn", "-encoding", "UTF-8", "-d", out.toString()));
        args.addAll(files);
        // Null streams make javac use System.in, System.out and System.err, so its errors show in
        // the tool's own output.
        int rc = javac.run(null, null, null, args.toArray(new String[0]));
        if (rc != 0) throw new IOException("compiling library R classes failed");
    }

    private String rSource(String pkg, RSymbols r) {
        StringBuilder sb = new StringBuilder();
        sb.append("package ").append(pkg).append(";\n\n// Generated by build-tools/AarUnpack.java.\npublic final class R {\n");
        for (Map.Entry<String, Set<String>> e : r.plain.entrySet()) {
            sb.append("  public static final class ").append(e.getKey()).append(" {\n");
            for (String name : e.getValue()) {
                // These fields are not final, so they are not compile-time constants; code
                // compiled against them reads the value at run time.
                sb.append("    public static int ").append(name).append(" = 0x")
                        .append(Integer.toHexString(sharedValues.get(e.getKey() + "/" + name))).append(";\n");
            }
            sb.append("  }\n");
        }
        if (!r.styleables.isEmpty()) {
            sb.append("  public static final class styleable {\n");
            for (Map.Entry<String, List<Object>> e : r.styleables.entrySet()) {
                // Each entry records a value and the entry's index into names, so an attr's name
                // can be found again after sorting.
                List<long[]> entries = new ArrayList<>(); // {value, original position}
                List<String> names = new ArrayList<>();
                for (Object a : e.getValue()) {
                    if (a instanceof String) {
                        // Library attrs were added to the attr type in parseR, so their shared
                        // value is present here.
                        entries.add(new long[] {sharedValues.get("attr/" + a), names.size()});
                        names.add((String) a);
                    } else {
                        Object[] fw = (Object[]) a;
                        entries.add(new long[] {(Integer) fw[0], names.size()});
                        names.add((String) fw[1]);
                    }
                }
                // Entries are compared as unsigned values, so 0x01 framework ids always sort
                // before 0x7f ids. For example, {0x7f410003, 0x010100d4} becomes {0x010100d4,
                // 0x7f410003}; the framework attr gets index 0 and the library attr gets index 1.
                entries.sort((x, y) -> Long.compare(x[0] & 0xffffffffL, y[0] & 0xffffffffL));
                sb.append("    public static int[] ").append(e.getKey()).append(" = {");
                for (int i = 0; i < entries.size(); i++) {
                    sb.append(i == 0 ? " " : ", ").append("0x").append(Integer.toHexString((int) entries.get(i)[0]));
                }
                sb.append(" };\n");
                for (int i = 0; i < entries.size(); i++) {
                    String n = names.get((int) entries.get(i)[1]);
                    // Each index constant is the entry's position after sorting. Entries without a
                    // name get no constant.
                    if (n != null) sb.append("    public static int ").append(e.getKey()).append('_').append(n).append(" = ").append(i).append(";\n");
                }
            }
            sb.append("  }\n");
        }
        return sb.append("}\n").toString();
    }

    // ---- unpacking classes ----

    private static void unpackAll(List<Path> aars, Path out) throws IOException {
        Files.createDirectories(out);
        // Maps each entry name to the file name of the archive that first wrote it. The map is
        // shared across all archives in one call, so duplicates between jars are detected.
        Map<String, String> written = new HashMap<>();
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                var entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String n = e.getName();
                    // Only classes.jar and jars under libs/ are extracted; resources and other
                    // archive content are ignored.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            extractJar(in, out, aar.getFileName().toString(), written);
                        }
                    }
                }
            }
        }
    }

    private static void extractJar(InputStream jar, Path out, String from, Map<String, String> written) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Directory entries, module-info classes, the jar manifest and signature files are
            // never copied.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) {
                continue;
            }
            byte[] data = readAll(zin);
            // Apart from the two cases below, a later copy of the same name overwrites the earlier
            // file, so the last archive in sorted order wins.
            String previous = written.put(n, from);
            if (previous != null && n.startsWith("META-INF/services/")) {
                Path p = out.resolve(n);
                // A repeated service file is appended after a newline, so the provider lines from
                // both jars are kept.
                Files.write(p, ("\n" + new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                continue;
            }
            // A repeated name gets the archive file name added, with characters other than
            // letters, digits, dots and hyphens turned into underscores. For example,
            // META-INF/core.kotlin_module from "my lib.aar" becomes
            // META-INF/core-my_lib.aar.kotlin_module.
            if (previous != null && n.endsWith(".kotlin_module")) {
                // Two libraries with one Kotlin module name: keep both, kotlinc reads every *.kotlin_module.
                n = n.substring(0, n.length() - ".kotlin_module".length()) + "-" + from.replaceAll("[^A-Za-z0-9.-]", "_") + ".kotlin_module";
            }
            Path p = out.resolve(n);
            Files.createDirectories(p.getParent());
            Files.write(p, data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads only up to the end of the current zip entry, since ZipInputStream reports end of
        // stream at each entry boundary.
        in.transferTo(bos);
        return bos.toByteArray();
    }
}
